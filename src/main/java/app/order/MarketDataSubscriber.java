/*
 * Market data callback, identified by a subscription id, that also receives order status records.
 */
package app.order;

import java.util.Hashtable;

public interface MarketDataSubscriber {
    Long getSubscriptionId();

    void onData(Hashtable table, Long HashtableId, Long valueTimestamp);

    void onError(String message);

    void onStart();

    void onUpdate(OrderStatusRecord orderStatusRecord);
}
