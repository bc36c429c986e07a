package reports;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import commands.Command;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Hands the report text to the callback. The callback may be null when the request asked for no
 * reply; an answer that still arrives is then only logged.
 */
public class ReportHandler extends AbstractFixHandler implements Command {
    private final ReportCallback callback;

    public ReportHandler(ReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(MessageProxy msg) {
        String report = FixTags.text.readStringIn(msg.getFields());
        if (callback != null) {
            callback.onReport(report);
        } else {
            LogUtils.logMessage("Report reply with no callback: " + msg.toSummary());
        }
    }

    @Override
    public void handleText(String errorMsg) {
        if (callback != null) {
            callback.onError(errorMsg);
        } else {
            LogUtils.logFailure("Report request failed: " + errorMsg);
        }
    }
}
