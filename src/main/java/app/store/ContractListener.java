/*
 * Callback notified each time an order detail applies an update.
 */
package app.store;

public interface ContractListener {
    void onContract(OrderDetail detail);
}
