/*
 * Adapts the command-listener interface: each incoming message is parsed into disclaimer accounts
 * by DisclaimerMessage.parseAccounts and the result is passed to the handler given at
 * construction.
 */
package commands;

import app.ObjectVector;
import app.handlers.CommandListener;
import messages.MessageProxy;

public class CustomStringCommand implements CommandListener {
	public CustomStringCommand(final CommandHandler processor) {
		handler = processor;
	}
	@Override
	public void process(MessageProxy message) {
		final ObjectVector items = DisclaimerMessage.parseAccounts(message);
		handler.handle(items);
	}

	@Override
	public String toString() {
		return "CustomStringCommand[" + hashCode() + ", m_processor=" + handler + "]";
	}
	private final CommandHandler handler;
}
