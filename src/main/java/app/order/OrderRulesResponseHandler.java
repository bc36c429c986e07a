/*
 * Turns one order rules reply into an OrderRulesResponse for a ResultCallback, or passes on error
 * text. The listener is dropped after the first delivery.
 */
package app.order;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;

public class OrderRulesResponseHandler extends AbstractFixHandler {
    private ResultCallback listener;

    public OrderRulesResponseHandler(ResultCallback listener) { this.listener = listener; }

    @Override
    protected void handleMessage(MessageProxy messageProxy) {
        // listener can be used only once
        OrderRulesResponse response = OrderRulesResponse.fromMessage(messageProxy);
        listener.onResult(response);
        listener = null;
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
        listener = null;
    }
}
