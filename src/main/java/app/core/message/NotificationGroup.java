/*
 * Parses a batch of notifications. The constructor reads the header fields: session, error, badge
 * count and the MO flag. Each entry passed to handleArrayProperty becomes a Notification and is
 * kept in arrival order. getNotifications builds a new list of FyiNotification from those items on
 * every call.
 */
package app.core.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypes;

public class NotificationGroup extends JsonMessage {

	private static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[]{MessageTypes.SESSION_TYPE, MessageTypes.ERROR_TYPE, MessageTypes.BATCH_NOTIFICATION_TYPE, MessageTypes.MO_TYPE};
	
	private List<Notification> items = new ArrayList<Notification>();
	
	protected NotificationGroup(int version, JSONObject params, MessageTypeRegistry.MessageType type) {
		super(type, version);
		writeProperties(params, FIELDS);
	}	
	
	public Integer getBadgeCount(){
		return getInt(MessageTypes.BATCH_NOTIFICATION_TYPE);
	}

	
	

	@Override
	public TypedKey getType() {
		return getType2();
	}
	public Callbacks.Category getGroupType(){
		// The MO flag picks the category. When the flag is absent, the default of false gives
		// SUBSCRIPTION.
		return getBoolean(MessageTypes.MO_TYPE, false) ? Callbacks.Category.MORE : Callbacks.Category.SUBSCRIPTION;
	}	
	

	NotificationGroup(int version, JSONObject params) {
		this(version, params, MessageTypeRegistry.MessageType.NOTIFICATION);
	}


	/**
	 * Each entry becomes a NOTIFICATION-typed Notification stamped with this group's version,
	 * whatever the group's own type is.
	 */
	@Override
	public void handleArrayProperty(JsonProperty.ArrayProperty property, JSONObject entry) {
		Notification i = new Notification(getVersion(), entry);
		items.add(i);
	}

	public List<FyiNotification> getNotifications() {
		List<FyiNotification> build = new ArrayList<>(items.size());
		for (Notification n: items){
			build.add(n.build());
		}
		return build;
	}
	
	public static class BadgeNumberGroup extends NotificationGroup {
		

		/**
		 * Parses the same way as the parent, but tags the group BADGE_NUMBER.
		 */
		BadgeNumberGroup(int version, JSONObject params) {
			super(version, params, MessageTypeRegistry.MessageType.BADGE_NUMBER);
		}

	}

}
