/*
 * Receives order details, the request being written, a completion notice and errors.
 */
package app.order;

public interface OrderListener {
    void onComplete();

    void onOrder(OrderDetails orderDetails);

    void onError(String message);

    void onWrite(ScanRequest request);
}
