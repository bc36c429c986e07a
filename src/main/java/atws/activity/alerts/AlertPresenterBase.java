package atws.activity.alerts;

import android.app.Activity;

import atws.shared.activity.alerts.AlertConditionController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

/**
 * Base of the alert screens' subscriptions: owns the alert presenter (created on first use, with
 * this binder as its host), the action pending until a save completes, and alert deletion.
 */
public abstract class AlertPresenterBase<T extends Activity> extends StatefulActivityBinder<T> {
    private AlertConditionController presenter;
    private Runnable pendingAction;

    protected AlertPresenterBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    protected abstract AlertConditionController createPresenter(StatefulActivityBinder<?> host);

    public AlertConditionController getPresenter() {
        if (presenter == null) {
            presenter = createPresenter(this);
        }
        return presenter;
    }

    /**
     * @return whether the screen offers deleting the alert.
     */
    protected boolean isDeleteVisible() {
        return true;
    }

    /**
     * Asks for confirmation and deletes the alert; does nothing where deleting is not offered.
     */
    public void deleteAlert(Long alertId, boolean finishOnSuccess) {
        if (isDeleteVisible() && alertId != null) {
            getPresenter().getDeleteAction().startDelete(alertId, finishOnSuccess);
        }
    }

    public Runnable getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }
}
