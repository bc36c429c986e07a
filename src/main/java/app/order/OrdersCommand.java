/*
 * Handler that turns each incoming message into an OrdersResponse for its ResponseListener and
 * passes notification text to that listener's onError. It also records the account it was created
 * for.
 */
package app.order;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import messages.MessageProxy;

public class OrdersCommand extends AbstractFixHandler implements JsonResponseHandler {

    /**
     * Next command request Id.
     */
    private static int nextCommandId = 0;

    private final ResponseListener processor;
    private final String account;

    public String getAccount() {
        return account;
    }

    /**
     * Return current callback processor.
     */
    protected ResponseListener getProcessor() {
        return processor;
    }

    public OrdersCommand(final ResponseListener processor, final String account) {
        this.processor = processor;
        this.account = account;
    }

    @Override
    protected void handleMessage(final MessageProxy messageProxy) {
        // Every message builds a new OrdersResponse and delivers it straight to the processor.
        processor.onResponse(new OrdersResponse(messageProxy));
    }

    /**
     * Notification handler.<BR>
     * Subclasses may override.
     */
    @Override
    protected void handleText(final String message) {
        processor.onError(message);
    }

    @Override
    public String toString() {
        return "OrdersCommandLight" + "[" + this.hashCode() + ", processor=" + processor + "]";
    }

    /**
     * Returns the counter as decimal text and then increments it: the first call gives "0", the
     * next gives "1". The counter is shared by all instances.
     */
    public static String nextCommandId() {
        return Integer.toString(nextCommandId++);
    }

}
