/*
 * Sorts each time-series reply by its FIX fields and passes it to a ResponseHandler. A reply with
 * an ok flag and no error goes to onBarResponse with its text, request id, server id and secondary
 * version. Otherwise a request id makes it a study message, a server id makes it a summary
 * message, and any other reply is only logged.
 */
package timeseries;

import app.LogUtils;
import app.handlers.CommandListener;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;

import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

public class TimeSeriesCommand implements CommandListener, JsonResponseHandler, NamedCapability {
	
	private final ResponseHandler processor;

	/**
	 * Konstruktor.
	 * 
	 * @param processor Valamilyen timeserie proceszor
	 */
    public TimeSeriesCommand(ResponseHandler processor) {
    	this.processor = processor;
    }
    
    /**
     * Passes a bar response, a study message or a summary message to the processor.
     * 
     * @param message
     */
	@Override
    public void onResponse(MessageProxy message) {
        FixFieldMap fixTSEData = message.getFields();
        // The order of checks matters: a reply that carries both an ok flag without error and a
        // request id is taken as a bar response and is not parsed as a study.
        if (FixTags.isOk.matches(fixTSEData) && !FixTags.isOk.hasError(fixTSEData)) {
            processor.onBarResponse(
            		FixTags.text.read(fixTSEData),
            		FixTags.requestId.read(fixTSEData), 
            		FixTags.serverId.read(fixTSEData),
            		FixTags.versionSecondary.read(fixTSEData));
        } else if (LogUtils.isNotEmpty(FixTags.requestId.read(fixTSEData))) {
            // A reply with a request id is parsed by StudyInfo.fromMessage; only a reply without
            // one reaches the summary parser through its server id.
            StudyInfo info = StudyInfo.fromMessage(message);
            processor.onMessage(info);
        } else if (LogUtils.isNotEmpty(FixTags.serverId.read(fixTSEData))) {
            StudyInfo info = StudyInfo.fromSummaryMessage(message);
			processor.onMessage(info);
        } else {
            LogUtils.logVerbose("TimeSeriesCommand can't recognize response [" + message + "]");
        }
	}
	
	@Override
	public String toString() {
		return "TimeSeriesCommand[" + hashCode() + ", m_processor=" + processor + "]";
	}

	@Override
	public String getName() {
		return "time.series";
	}
}
