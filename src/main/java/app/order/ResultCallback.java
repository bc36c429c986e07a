package app.order;

/**
 * Receives either an order rules response or an error message.
 */
public interface ResultCallback {
    /**
     * Called with the order rules response.
     */
    void onResult(OrderRulesResponse response);

    /**
     * Called with the error text instead of a result.
     */
    void onError(String errorMessage);
}
