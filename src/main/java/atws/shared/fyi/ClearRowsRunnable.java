/*
 * Posted when the subscription reports a change: drops the trailing load-more row and notifies the
 * view, leaving every other row in place.
 */
package atws.shared.fyi;

class ClearRowsRunnable implements Runnable {
    final SubscriptionListener listener;
    ClearRowsRunnable(SubscriptionListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.model.removeLoadMoreRow();
        listener.model.notifyAdded();
    }
}
