/*
 * Builds a "G" message carrying a text field and a host basename, with its id assigned after both
 * fields are added.
 */
package app.dispatch;

import static messages.core.FixTags.hbHostBasename;
import static messages.core.FixTags.text;

import com.connection.connect.FixMessage;
import messages.Message2;

public class LogonMessage extends Message2 implements FixMessage {
	private LogonMessage() {
		super("G");
	}

	public static LogonMessage create(String errorMessage, String host) {
		LogonMessage msg = new LogonMessage();
		msg.add(text.create(errorMessage));
		msg.add(hbHostBasename.create(host));
		msg.assignId();
		return msg;
	}
}
