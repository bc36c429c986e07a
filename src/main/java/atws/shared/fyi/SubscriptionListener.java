/*
 * Receives FYI service callbacks for one FyiListModel and turns each into a runnable posted to
 * that model. A non-empty batch first fetches configurations through ItemsCallback, which then
 * calls reloadRows, or reloadRowsAt by way of DisclaimerCallback. The runnables work on the shared
 * model through addRow, containsRow and isExpanded.
 */
package atws.shared.fyi;

import java.util.List;

import app.LogUtils;
import app.config.FyiConfiguration;
import app.core.message.FyiNotification;
import app.core.message.InternedKey;
import notify.FyiManager;
import notify.NotificationItem;
import notify.NotificationListener;

class SubscriptionListener implements NotificationListener {

    final FyiListModel model;

    SubscriptionListener(FyiListModel model) {
        this.model = model;
    }

    @Override
    public void onItems(final List<FyiNotification> notifications) {
        if (notifications != null && !notifications.isEmpty()) {
            FyiListModel.getSubscriptionService().requestConfigurations(new ItemsCallback(this, notifications));
        } else {
            model.post(new NoNotificationsRunnable(this));
        }
    }

    void reloadRows(List<FyiConfiguration> result, List<FyiNotification> notifications) {
        reloadRowsAt(result, notifications, -1, null);
    }

    void reloadRowsAt(final List<FyiConfiguration> result, final List<FyiNotification> notifications,
            final int itemIndex, final String currentId) {
        model.post(new ReloadRowsRunnable(this, notifications, currentId, itemIndex, result));
    }

    /**
     * Row flags come from the matching configuration. Without one, the row is not selectable but
     * counts as enabled and MTA enabled. With one, the enabled value is read only if the type can
     * be disabled; for example, canDisable false with enabled false gives selectable false and
     * enabled true.
     */
    void addRow(FyiNotification notification, boolean notify, List<FyiConfiguration> result, String expand) {
        FyiConfiguration config = FyiManager.findByType(result, notification.getKey().getValue());
        boolean found = config != null;
        boolean selectable = found ? config.getCanDisable() : false;
        boolean enabled = selectable ? config.getEnabled() : true;
        boolean mtaEnabled = found ? config.getMtaEnabled() : true;
        FyiItem item = new FyiItem(new NotificationItem(notification, enabled, mtaEnabled, selectable), found);
        if (expand != null)
            item.getData2().setSummaryDetail(expand);
        model.insertRow(item);
        if (notify) {
            model.notifyAdded();
        }
    }

    /**
     * Compares each row's notification with LogUtils.matches, so a reload costs rows times
     * notifications comparisons.
     */
    boolean containsRow(FyiNotification item) {
        for (FyiItem row : (Iterable<FyiItem>) model.getRowList()) {
            if (LogUtils.matches(row.getData2().getItem(), item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemPages(final FyiNotification item, final List<FyiConfiguration> result) {
        model.post(new UpdateItemRunnable(this, item, result));
    }

    /**
     * Uses the enabled flag of the first configuration with this key, and false when none has it.
     */
    boolean isExpanded(InternedKey type, List<FyiConfiguration> result) {
        for (FyiConfiguration configuration : result) {
            if (configuration.getInternedKey().equals(type)) {
                return configuration.getEnabled();
            }
        }
        return false;
    }

    @Override
    public void onChanged() {
        model.post(new ClearRowsRunnable(this));
    }

    @Override
    public void onUpdated(final List<FyiConfiguration> configs) {
        model.post(new ApplyStatesRunnable(this, configs));
    }

    @Override
    public void onCount(int count) {
        // do nothing
    }
}
