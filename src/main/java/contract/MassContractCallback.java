/*
 * Routes a mass contract reply. A message carrying a conid or a company name becomes a
 * TypeGroupSection passed to onResponse; one carrying only text calls onFail with that text;
 * anything else is only logged verbosely.
 */
package contract;

import app.LogUtils;
import app.StringUtils;
import app.handlers.CommandListener;
import messages.MessageProxy;
import messages.core.FixTags;

public class MassContractCallback implements CommandListener {

	private final MessageSender sender;

	public MassContractCallback(MessageSender sender) {
		this.sender = sender;
	}


	@Override
	public void onMessage(MessageProxy msg) {

		if (LogUtils.isRecording()) {
			LogUtils.logMessage(StringUtils.concat("MassContractCommand: ", msg));
		}
		// Success is checked first, so a message with both a conid and a text field counts as a
		// response.
		if (FixTags.conid.isPresent(msg.getFields()) || FixTags.companyName.isPresent(msg.getFields())) {

			TypeGroupSection response = new TypeGroupSection(msg);

			sender.onResponse(response);

		} else if (FixTags.text.isPresent(msg.getFields())) {
			sender.onFail(FixTags.text.getValue(msg.getFields()));
		} else {
			LogUtils.logVerbose("can't recognize response [" + msg + "]");
		}
	}

}
