/*
 * Adds a row for each notification not yet in the model, with the configurations setting each
 * row's flags. It then resets the adapter's last-size count and puts the load-more row back before
 * notifying the view once.
 */
package atws.shared.fyi;

import java.util.List;

import app.core.message.FyiNotification;
import atws.shared.ui.table.TableView;

class ReloadRowsRunnable implements Runnable {
    final SubscriptionListener listener;
    final List notifications;
    final String logId;
    final int index;
    final List configs;

    ReloadRowsRunnable(SubscriptionListener listener, List notifications,
                              String logId, int index, List configs) {
        this.listener = listener;
        this.notifications = notifications;
        this.logId = logId;
        this.index = index;
        this.configs = configs;
    }

    @Override
    public void run() {
        listener.model.removeLoadMoreRow();
        for (int i = 0; i < notifications.size(); i++) {
            FyiNotification item = (FyiNotification) notifications.get(i);
            // Notifications already shown are skipped, so reloading the same batch adds no
            // duplicate rows.
            if (!listener.containsRow(item)) {
                // Only the notification at index gets logId as its summary detail; reloadRows
                // passes -1 and a null logId, so there every row gets null. For example, with
                // index 2 and a disclaimer id, only row 2 shows that text.
                if (logId == null || i != index) {
                    listener.addRow(item, false, configs, null);
                } else {
                    listener.addRow(item, false, configs, logId);
                }
            }
        }
        TableView table = listener.model.getListener();
        if (table instanceof FyiListAdapter) {
            ((FyiListAdapter) table).resetLastSize();
        }
        // addRow is called with notify false, so the view is notified once here, after the
        // load-more row is back.
        listener.model.addLoadMoreRow();
        listener.model.notifyAdded();
    }
}
