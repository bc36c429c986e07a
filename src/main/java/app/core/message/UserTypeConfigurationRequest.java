/*
 * Parses in the same way as ConfigurationListMessage, as a distinct type for user type
 * configuration replies.
 */
package app.core.message;

import org.json.JSONObject;

public class UserTypeConfigurationRequest extends ConfigurationListMessage {

	public UserTypeConfigurationRequest(int version, JSONObject entry) {
		super(version, entry);
	}

}
