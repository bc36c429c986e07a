package app.order;

public interface ResponseListener {
    /**
     * The onResponse() method is called with the parsed orders response.
     */
    void onResponse(OrdersResponse response);

    /**
     * The onError() method is called with an error message.
     */
    void onError(String error);
}
