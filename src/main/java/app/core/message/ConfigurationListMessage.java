/*
 * Parses a configuration list reply. The base class reads the session and error fields, and
 * getFields supplies those two. Each list entry is turned into a ConfigurationRequest that carries
 * this message's version.
 */
package app.core.message;

import org.json.JSONObject;

import app.core.model.JsonProperty;
import app.core.protocol.MessageTypes;

public class ConfigurationListMessage extends ItemListRequest {

	
	
	private static final JsonProperty<?>[] FIELDS = new JsonProperty<?>[] { MessageTypes.SESSION_TYPE, MessageTypes.ERROR_TYPE };

	@Override
	protected JsonProperty<?>[] getFields() {
		return FIELDS;
	}

	@Override
	protected NotificationMessage parseItem(JSONObject entry) {
		return new ConfigurationRequest(getVersion(),entry);
	}
	

	public ConfigurationListMessage(int version, JSONObject entry) {
		super(version, entry);
	}

}
