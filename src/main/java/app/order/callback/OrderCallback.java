/*
 * Receives the outcome of an order preview: the parsed details, an error text or a warning text.
 */
package app.order.callback;

public interface OrderCallback {

    void onPreview(OrderPreviewMessage.OrderPreviewDetails details);

    void onError(String errText);

    void onWarning(String warning);
}
