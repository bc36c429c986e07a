/*
 * Sets the selected flag of each notification row already in the model from the first
 * configuration whose key matches the row's type, then redraws the view.
 */
package atws.shared.fyi;

import java.util.List;

import app.LogUtils;
import app.config.FyiConfiguration;
import app.core.message.InternedKey;

class ApplyStatesRunnable implements Runnable {

    final SubscriptionListener listener;
    final List configs;

    ApplyStatesRunnable(SubscriptionListener listener, List configs) {
        this.listener = listener;
        this.configs = configs;
    }

    @Override
    public void run() {
        // The load-more row is taken off first, so the loop visits only notification rows; it is
        // put back before the view is notified.
        listener.model.removeLoadMoreRow();
        for (FyiItem row : (Iterable<FyiItem>) listener.model.getRowList()) {
            InternedKey type = row.getData2().getType();
            for (FyiConfiguration config : (List<FyiConfiguration>)configs) {
                if (LogUtils.matches(type, config.getInternedKey())) {
                    row.getData2().setSelected(config.getEnabled());
                    // Only the first matching configuration counts, and a row with no match keeps
                    // its current selection.
                    break;
                }
            }
        }
        listener.model.addLoadMoreRow();
        listener.model.notifyAdded();
    }
}
