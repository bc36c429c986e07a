/*
 * Turns one notification JSON entry into a message of type NOTIFICATION, or of a type the caller
 * gives, by copying every property listed in FIELDS. build then reads those values back to create
 * a FyiNotification. The key is resolved lazily and cached: an interned key already stored for the
 * content code is preferred, and otherwise a new one is interned from the name and category.
 * UpdateNotification parses in the same way under the UPDATE type.
 */
package app.core.message;

import java.util.Date;

import org.json.JSONObject;

import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.MessageTypes;

public class Notification extends JsonMessage {

	public static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[] { MessageTypes.ID_TYPE, MessageTypes.DATA_TYPE,
			MessageTypes.FILE_CONTENT_TYPE, MessageTypes.FILE_NAME_TYPE, MessageTypes.FILE_DATA_TYPE,
			MessageTypes.MS_TYPE, MessageTypes.MD_TYPE, MessageTypes.CHAT_TYPE, MessageTypes.REQUEST_TYPE,
			MessageTypes.INFO_TYPE, MessageTypes.BATCH_NOTIFICATION_TYPE, MessageTypes.HT_TYPE };

	private InternedKey key;

	@Override
	public TypedKey getType() {
		return getType2();
	}

	Notification(int version, JSONObject params) {
		super(MessageType.NOTIFICATION, version);
		apply(this, params);
	}

	public Notification(int version, MessageType type, JSONObject params) {
		super(type, version);
		apply(this, params);
	}

	
	/**
	 * Once key is set it is returned without any lookup. While it stays null, each call repeats
	 * the lookup. Interning needs both the name and the category to be non-empty.
	 */
	public InternedKey resolveKey() {
		if (key == null) {
			String kref = MessageTypes.FILE_CONTENT_TYPE.getValue(this);
			if (kref != null){
				key = InternedKey.find(kref);
			}
			if (key==null){
				String kname = getString(MessageTypes.FILE_NAME_TYPE);
				String kcat = getString(MessageTypes.FILE_DATA_TYPE);
				if (kname != null && !kname.isEmpty() && kcat!=null && !kcat.isEmpty()) {
					key = InternedKey.intern(kref, kname, kcat);
				}
			}
		}
		return key;
	}



	public Integer getBadge() {
		return MessageTypes.BATCH_NOTIFICATION_TYPE.getValue(this);
	}
	
	protected FyiNotification build() {
		InternedKey ik = resolveKey();
		
		String k = MessageTypes.FILE_CONTENT_TYPE.getValue(this);

		
		// With no interned key, the reference keeps the raw code, and KeyRef can still find it
		// later if it gets interned.
		KeyRef ref = ik != null ? new KeyRef(ik) : new KeyRef(k);

		// Example: a date of 1000 seconds becomes 1,000,000 ms. The cast to long comes before the
		// multiplication, so large second counts do not overflow int.
		Integer unixdate = MessageTypes.DATA_TYPE.getValue(this);
		
		// seconds to milliseconds
		Date date = unixdate!=null ? new Date(((long)unixdate) * 1000) : null;
		String subject = MessageTypes.MS_TYPE.getValue(this);
		String message = MessageTypes.MD_TYPE.getValue(this);
		Boolean request = MessageTypes.REQUEST_TYPE.getValue(this);
		
		// A missing request value counts as false, just like an explicit false.
		boolean needsAck = request==Boolean.TRUE;
		
		
		
		String itemId = MessageTypes.ID_TYPE.getValue(this);
		String chat = MessageTypes.CHAT_TYPE.getValue(this);
		String extra = MessageTypes.INFO_TYPE.getValue(this);
		Boolean htBoolean = MessageTypes.HT_TYPE.getValue(this);
		boolean justHeader = htBoolean==Boolean.TRUE;
		
		return new FyiNotification(getVersion(), ref, itemId, date, subject, message, needsAck, extra, justHeader);
		
	}

	

	/**
	 * Reads each property in FIELDS from params into dst, so any JsonMessage passed in gets the
	 * same fields as a Notification.
	 */
	static void apply(JsonMessage dst, JSONObject params) {
		for (JsonProperty<?> property : Notification.FIELDS) {
			property.readFrom(dst,params);
		}
	}

	public static class UpdateNotification extends Notification {

		UpdateNotification(int version, JSONObject params) {
			super(version, MessageType.UPDATE, params);
		}

	}

}
