/*
 * Reads one notification entry through SubscribeRequestBase, using the fields listed here, and
 * exposes it as a NotificationMessage. The key, topic and source are derived lazily from those raw
 * fields on first use and then cached. While the fields they need are missing, they stay null and
 * are computed again on the next call.
 */
package app.core.message;

import org.json.JSONObject;

import app.config.PropertyBounds;
import app.config.PropertyType;
import app.core.model.JsonProperty;
import app.core.protocol.MessageTypes;

class NotificationPayload extends SubscribeRequestBase implements
		NotificationMessage {

	private static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[] { MessageTypes.FILE_CONTENT_TYPE,
			MessageTypes.FILE_NAME_TYPE, MessageTypes.FILE_DATA_TYPE, MessageTypes.PC_TYPE,
			MessageTypes.PN_TYPE, MessageTypes.PB_TYPE, MessageTypes.MT_TYPE, MessageTypes.SS_TYPE };

	private InternedKey key;
	private PropertyType topic;
	private PropertyBounds source;

	@Override
	protected JsonProperty<?>[] getFields() {
		return FIELDS;
	}

	@Override
	public boolean isRead() {
		return MessageTypes.ALT_ACK_TYPE.getValue(this);
	}

	@Override
	public boolean isArchived() {
		
		// No field is read for the archived state, so this never reports true.
		return false;
	}


	@Override
	public boolean isVisible() {
		return MessageTypes.HEADER_TYPE.getValue(this);
	}

	@Override
	public boolean isDeleted() {
		return MessageTypes.MT_TYPE.getValue(this);
	}

	@Override
	public String getText() {
		return MessageTypes.SS_TYPE.getValue(this);
	}

	NotificationPayload(int version, JSONObject params) {
		super(version, params);
	}

	@Override
	public InternedKey getKey() {
		if (key == null) {
			String kref = MessageTypes.FILE_CONTENT_TYPE.getValue(this);
			String kname = MessageTypes.FILE_NAME_TYPE.getValue(this);
			String kcat = MessageTypes.FILE_DATA_TYPE.getValue(this);
			// A key needs both the code and the name. The category may be null and is passed
			// through to intern as it is.
			if (kref != null && kname != null) {
				key = InternedKey.intern(kref, kname, kcat);
			}
		}
		return key;
	}

	@Override
	public PropertyType getTopic() {
		if (topic == null) {
			String a_alias = MessageTypes.PC_TYPE.getValue(this);
			String a_name = MessageTypes.PN_TYPE.getValue(this);
			// The topic is built only when both the alias and the name are present. Otherwise it
			// stays null.
			if (a_alias != null && a_name != null) {
				topic = PropertyType.getOrCreate(a_alias, a_name);
			}
		}
		return topic;
	}

	@Override
	public PropertyBounds getSource() {
		if (source == null) {
			String b_alias = MessageTypes.PB_TYPE.getValue(this);
			if (b_alias != null) {
				// The source bounds are parsed from a single alias string, and nothing is cached
				// while that string is absent.
				source = PropertyBounds.parse(b_alias);
			}
		}
		return source;
	}

}
