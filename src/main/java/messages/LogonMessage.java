/*
 * Builds logon messages of type "z": the constructor stores the given version as the subType
 * field. The factories add a text field and a boolean reconnect flag, and createDefault uses "ccp"
 * with reconnect set to true.
 */
package messages;

import messages.core.FixTags;

public class LogonMessage extends Message2 {
	public LogonMessage(String version) {
		super("z");
		
		addField(FixTags.subType.createTag(version));
	}

	public static LogonMessage create(String sub, boolean reconnect) {
		LogonMessage logon = new LogonMessage("D");
		logon.addField(FixTags.text.createTag(sub));
		logon.addField(FixTags.reconnect.createBooleanTag(reconnect));
		return logon;
	}

	public static LogonMessage createDefault() {
		return LogonMessage.create("ccp", true);
	}
}
