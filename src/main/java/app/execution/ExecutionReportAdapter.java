/*
 * Turns each incoming message into an ExecutionReport for the listener and passes text to onError;
 * parsing runs inside handleMessage, so the listener receives a fully built report.
 */
package app.execution;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;

import messages.MessageProxy;

public class ExecutionReportAdapter extends AbstractFixHandler implements JsonResponseHandler {

    private final ExecutionReportListener listener;

    public ExecutionReportAdapter(ExecutionReportListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        listener.onReport(new ExecutionReport(msg));
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }

}
