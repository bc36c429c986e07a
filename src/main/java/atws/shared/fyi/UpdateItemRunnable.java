/*
 * Applies a notification's new pages to the row that holds an equal notification, passing whether
 * its type is enabled in the configurations, then restores the load-more row and notifies the
 * view.
 */
package atws.shared.fyi;

import java.util.List;

import app.core.message.FyiNotification;
import app.core.message.InternedKey;

class UpdateItemRunnable implements Runnable {
    final SubscriptionListener listener;
    final FyiNotification notification; 
    final List configs;
    UpdateItemRunnable(SubscriptionListener listener,FyiNotification notification,List configs) {
        this.listener = listener;
        this.notification = notification;
        this.configs = configs;
    }
    @Override
    public void run() {
        listener.model.removeLoadMoreRow();
        for (FyiItem row : (Iterable<FyiItem>) listener.model.getRowList()) {
            FyiNotification notification = row.getData2().getItem();
            InternedKey type = notification.getKey();
            // The key check narrows the rows to the same type, and isExpanded runs for each of
            // them; only a row whose notification equals the received one is updated.
            if (type.equals(this.notification.getKey())) {
                boolean expanded = listener.isExpanded(type, configs);
                if (notification.equals(this.notification)) {
                    row.update(this.notification, expanded);
                }
            }
        }
        listener.model.addLoadMoreRow();
        listener.model.notifyAdded();
    }
}
