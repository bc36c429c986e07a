package app.order;

import app.handlers.AbstractFixHandler;
import messages.MessageProxy;

/**
 * Message handler wrapping an OrderRequestCallback. Notifies the callback with either a parsed
 * OrderRequest or an error message.
 */
public class ForwardingCallback extends AbstractFixHandler {
    private final OrderRequestCallback callback;

    public ForwardingCallback(OrderRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void handleMessage(MessageProxy proxy) {
        // Builds the request from the proxy's fields before handing it on, so the callback only
        // ever sees the copied tag values.
        OrderRequest request = new OrderRequest(proxy);
        this.callback.onRequest(request);
    }

    @Override
    protected void handleText(String response) {
        // A text response is treated as an error and passed to the callback unchanged.
        this.callback.onError(response);
    }
}
