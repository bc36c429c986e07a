package atws.activity.alerts;

import alerts.AlertInfo;

import atws.shared.activity.alerts.AlertConditionController;
import atws.shared.activity.alerts.AlertFormPanel;
import atws.shared.activity.alerts.AlertSaveController;
import atws.shared.activity.alerts.OrderRulesHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

import java.util.List;

/**
 * Subscription of the alert edit screen: keeps the alert being edited (through an
 * AlertSaveController) across activity recreation and carries out the screen's save, activation
 * and delete requests.
 */
public class AlertModel extends AlertPresenterBase<AlertEditActivity> implements OrderRulesHost {
    private AlertFormPanel form;

    public AlertModel(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected AlertConditionController createPresenter(StatefulActivityBinder<?> host) {
        return new AlertSaveController(host);
    }

    private AlertSaveController saver() {
        return (AlertSaveController) getPresenter();
    }

    public void setAlertId(Long alertId) {
        saver().setAlertId(alertId);
    }

    /**
     * @return the alert as loaded or last saved, or null before it is loaded.
     */
    public AlertInfo getInfo() {
        return saver().getAlertModel();
    }

    @Override
    public void setListener(AlertFormPanel listener) {
        form = listener;
    }

    @Override
    public AlertInfo getDefaultRules() {
        return saver().getPendingAlert();
    }

    @Override
    public boolean[] getSelection() {
        return saver().getActiveFlags();
    }

    @Override
    public List<Integer> getIds() {
        return saver().getConditionIndices();
    }

    @Override
    public AlertInfo getCurrentRules() {
        return saver().getAlertModel();
    }

    @Override
    public void refresh() {
        saver().loadAlert();
    }

    /**
     * Activates (or deactivates) the alert.
     */
    @Override
    public void applyUpdate(Long alertId, boolean active, boolean finish) {
        saver().setAlertActive(alertId, active, finish);
    }

    @Override
    public void showMessage(String msg) {
        saver().setLogicBinding(msg);
    }

    /**
     * Sends the alert; the form's state is kept first, so it survives a recreation while saving.
     */
    @Override
    public void applyRules(boolean isNew, AlertInfo alert, boolean showEditor, Boolean newState, Runnable callback) {
        if (form != null) {
            saver().copyFromForm(form);
        }
        saver().changeAlertState(isNew, alert, showEditor, newState, callback);
    }

    @Override
    public void showError(String mess) {
        getPresenter().showError(mess);
    }

    @Override
    public AlertConditionController.DeleteAction getController() {
        return getPresenter().getDeleteAction();
    }

    @Override
    protected void subscribe() {
        saver().loadAlert();
    }

    @Override
    protected void unsubscribe() {
        saver().cancelEdit();
    }
}
