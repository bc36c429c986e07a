/*
 * Stores each id in the comma-separated body of a "SPRDIDS" user message as a key with an empty
 * value in the user's suppressed messages map, saving the settings and logging after each id.
 */
package atws.app;

import app.LogUtils;
import app.fixmsg.UserMessage;
import app.fixmsg.UserMessageListener;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

public class SuppressedMessageHandler implements UserMessageListener {
	SuppressedMessageHandler() {
	}

	@Override
	public void onUserMessage(UserMessage msg) {
		if (msg.getType().equals("SPRDIDS")) {
			// Settings are fetched once per id. An empty body still yields one empty id, and when
			// no settings are loaded that id is dropped without a log line.
			for (String hash : msg.getBody().split(",")) {
				PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
				if (settings != null) {
					settings.getSuppressedMessages().put(hash, "");
					settings.save();
					LogUtils.logValue("suppressed message for id=" + hash, true);
				}
			}
		}
	}
}
