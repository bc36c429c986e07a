package app.order;

/**
 * Receives either the parsed order request or an error message.
 */
public interface OrderRequestCallback {
    /**
     * Called with the request built from the message.
     */
    void onRequest(OrderRequest request);

    /**
     * Called with the error text instead of a request.
     */
    void onError(String errorMessage);
}
