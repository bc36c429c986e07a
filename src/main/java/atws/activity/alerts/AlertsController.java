package atws.activity.alerts;

import atws.shared.activity.alerts.AlertConditionController;
import atws.shared.activity.alerts.AlertsListModel;
import atws.shared.activity.alerts.OrderRulesCallbacks;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

/**
 * Subscription of the alerts list: keeps the list model subscribed while the screen is, and
 * carries out activation and deletion of the listed alerts.
 */
public class AlertsController extends AlertPresenterBase<AlertsListActivity> implements OrderRulesCallbacks {
    private AlertsListModel listModel;

    public AlertsController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected AlertConditionController createPresenter(StatefulActivityBinder<?> host) {
        return new AlertConditionController(host);
    }

    public AlertsListModel getListModel() {
        return listModel;
    }

    /**
     * Replaces the list model; the new one is subscribed at once when the list is.
     */
    public void setListModel(AlertsListModel model) {
        if (listModel != model) {
            if (listModel != null && isSubscribed()) {
                listModel.onHide();
            }
            listModel = model;
            if (listModel != null && isSubscribed()) {
                listModel.onShow();
            }
        }
    }

    @Override
    public void applyUpdate(Long alertId, boolean active, boolean finish) {
        getPresenter().setAlertActive(alertId, active, finish);
    }

    @Override
    public AlertConditionController.DeleteAction getRuleModel() {
        return getPresenter().getDeleteAction();
    }

    @Override
    public StatefulActivityBinder.MessageState getErrorHandler() {
        return getPresenter().getMessageBox();
    }

    @Override
    protected void subscribe() {
        if (listModel != null) {
            listModel.onShow();
        }
    }

    @Override
    protected void unsubscribe() {
        if (listModel != null) {
            listModel.onHide();
        }
    }
}
