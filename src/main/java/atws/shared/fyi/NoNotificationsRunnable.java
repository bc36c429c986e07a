/*
 * Posted when a batch arrives null or empty: switches the model to its no-notifications caption
 * and notifies the view.
 */
package atws.shared.fyi;

class NoNotificationsRunnable implements Runnable {
    final SubscriptionListener listener;

    NoNotificationsRunnable(SubscriptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.model.onLoadStateChanged(FyiListModel.LoadState.NO_NOTIFICATIONS);
        listener.model.notifyAdded();
    }
}
