package contract;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Forwards research data and text lines to the processor.
 */
public class ResearchCommand extends AbstractFixHandler {

	private final ChartTraderLine processor;


	public ResearchCommand(ChartTraderLine processor) {

		this.processor = processor;
	}


	@Override
	protected void handleMessage(MessageProxy msg) {

		processor.onData(new FieldReader(msg));
	}


	@Override
	protected void handleText(String msg) {

		processor.onText(msg);
	}


	@Override
	protected void dispatchText(String msg, MessageProxy proxy) {

		// The line comes from the line data field rather than from msg.
		String line = FixTags.lineData.getValue(proxy.getFields());
		processor.onText(line);
	}


	@Override
	public String toString() {

		return "ResearchCommand[" + hashCode() + ", m_processor=" + processor + "]";
	}

}
