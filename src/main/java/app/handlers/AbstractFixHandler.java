/*
 * Routes each received message to one of two subclass hooks: an error passes only its text field
 * through dispatchText to handleText, and any other message goes whole to handleMessage. onTimeout
 * does nothing unless overridden.
 */
package app.handlers;

import static messages.core.FixTags.errorCode;
import static messages.core.FixTags.isOk;
import static messages.core.FixTags.text;

import messages.MessageProxy;

public abstract class AbstractFixHandler implements CommandListener {
	public void onTimeout() {}

	@Override
	public void onMessage(MessageProxy msg) {
		// an error is a present but false ok flag, or any error code
		boolean errorMsg = false;
		if (isOk.isPresent(msg.getFields())) {
			if (!isOk.getValue(msg.getFields())) {
				errorMsg = true;
			}
		}
		// An error code marks an error even when the ok flag is true.
		errorMsg |= (errorCode.get(msg.getFields()) != null);
		if (errorMsg) {
			dispatchText(text.getValue(msg.getFields()), msg);
		} else {
			handleMessage(msg);
		}
	}

	protected void dispatchText(String errorMsg, MessageProxy msg) {
		handleText(errorMsg);
	}

	protected abstract void handleText(String errorMsg);

	protected abstract void handleMessage(MessageProxy msg);
}
