/*
 * Handles the configurations fetched for a batch of notifications. It chooses a log id to open:
 * TradingControl's pending id, or else the newest unread notification when the adapter allows
 * expanding. It records that id on the model. If the row with the model's log id belongs to a type
 * that needs a disclaimer, the disclaimer is requested through a DisclaimerCallback, which reloads
 * the rows afterwards; otherwise the rows reload right away.
 */
package atws.shared.fyi;

import java.util.Iterator;
import java.util.List;

import app.LogUtils;
import app.config.FyiConfiguration;
import app.config.ConfigurationObserver;
import app.core.message.AndroidIntroFyi;
import app.core.message.FyiNotification;
import app.core.message.InternedKey;
import notify.FyiManager;
import pricing.TradingControl;

class ItemsCallback implements ConfigurationObserver {
    final SubscriptionListener listener;
    final List notifications;
    ItemsCallback(SubscriptionListener listener, List notifications) {
        this.listener = listener;
        this.notifications = notifications;
    }
    @Override
    public void onIntValue(int val) {
        // NOOP
    }
    @Override
    public void onStringValue(String val) {
        LogUtils.logFailure(val);
    }
    @Override
    public void onConfigurationsReceived(int offset, List<FyiConfiguration> result) {
        String id = TradingControl.getInstance().getPendingLogId();
        // The pending id is used only once, because it is cleared here, so later batches do not
        // reopen it.
        if (id != null) {
            TradingControl.getInstance().setPendingLogId(null);
        } else if (listener.model.getListener() != null) {
            FyiListAdapter logic = (FyiListAdapter) listener.model.getListener();
            // Auto-expanding the newest unread item happens only once, since the adapter flag is
            // switched off after use.
            if (logic.isExpandingEnabled()) {
                id = findLatestLogId(notifications);
                logic.setExpandingEnabled(false);
            }
        }
        if (id != null) {
            listener.model.setLogId(id);
            listener.model.setExpandState(FyiItem.FyiItemState.OPENED);
        }
        // The expand state may still be OPENED from an earlier batch, so the model's log id is
        // searched for even when no new id was chosen in this call.
        if (listener.model.getExpandState().isOpened()) {
            // Searched from the end; a matching row whose type needs no disclaimer leaves the loop
            // and falls through to the plain reload below.
            int index = notifications.size() - 1;
            while (index >= 0) {
                FyiNotification notification = (FyiNotification) notifications.get(index);
                if (notification.getId().equals(listener.model.logId)) {
                    InternedKey type = notification.getKey();
                    FyiConfiguration config = FyiManager.findByType(result, type.getValue());
                    // A type without configuration counts as MTA enabled, as addRow takes it.
                    if (type == AndroidIntroFyi.introFyi.getValue() || config == null || config.getMtaEnabled()) {
                        break;
                    }
                    // The disclaimer request takes the place of the immediate reload;
                    // DisclaimerCallback later reloads with this index.
                    FyiListModel.getSubscriptionService().sendItemWithCallback(type,
                            new DisclaimerCallback(this, type, result, index));
                    return;
                }
                index--;
            }
        }
        listener.reloadRows(result, notifications);
    }
    /**
     * Returns the id of the unread notification with the latest date, or null when the list is
     * empty or every notification is read; with equal dates the earlier one in list order is kept,
     * since only a strictly later date replaces it.
     */
    private String findLatestLogId(List<FyiNotification> notifications) {
        String id = null;
        if (!notifications.isEmpty()) {
            FyiNotification n, target = null;
            for (Iterator<FyiNotification> i = notifications.iterator(); i.hasNext();) {
                n = i.next();
                if (!n.isRead()) {
                    if (target == null || n.getDate().after(target.getDate())) {
                        target = n;
                    }
                }
            }
            if (target != null) {
                id = target.getId();
            }
        }
        return id;
    }
}
