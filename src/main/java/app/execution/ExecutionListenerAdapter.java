/*
 * Bridges the handler base class to an ExecutionListener: each message becomes one freshly filled
 * Execution, and text is forwarded as an error.
 */
package app.execution;

import app.handlers.AbstractFixHandler;

import messages.MessageProxy;

public class ExecutionListenerAdapter extends AbstractFixHandler {

    private final ExecutionListener listener;

    public ExecutionListenerAdapter(ExecutionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy msg) {
        // A new Execution is made per message, so a listener can keep the instance without a later
        // message refilling it.
        Execution execution = new Execution();
        ExecutionFields.fillExecution(msg, execution);
        listener.onExecution(execution);
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }


}
