/*
 * Data messages are wrapped in a FieldReader and passed to onResearch. Plain text goes to
 * onFailure, and so does text that arrives with a message, but in that case the line data field of
 * the message is sent instead of the text passed in.
 */
package contract;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Forwards research data and failure lines to the listener.
 */
public class ResearchCommand extends AbstractFixHandler {

	private final ResearchListener processor;


	public ResearchCommand(ResearchListener processor) {

		this.processor = processor;
	}


	@Override
	protected void handleMessage(MessageProxy msg) {

		processor.onResearch(new FieldReader(msg));
	}


	@Override
	protected void handleText(String msg) {

		processor.onFailure(msg);
	}


	@Override
	protected void dispatchText(String msg, MessageProxy proxy) {

		String line = FixTags.lineData.getValue(proxy.getFields());
		processor.onFailure(line);
	}


	@Override
	public String toString() {

		return "ResearchCommand[" + hashCode() + ", m_processor=" + processor + "]";
	}

}
