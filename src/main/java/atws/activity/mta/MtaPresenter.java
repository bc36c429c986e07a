/*
 * Presenter for the MTA screen that registers itself with AppRegistry and forwards alert loading,
 * editing, flags, contract selection and saving to an MtaAlertPresenter. subscribe loads the
 * alert, unsubscribe cancels the edit, and resubscribe passes the previous state to the controller
 * so it can react to the change.
 */
package atws.activity.mta;

import android.app.Dialog;

import alerts.AlertInfo;

import atws.activity.alerts.AlertPresenterBase;
import atws.app.AppRegistry;
import atws.shared.activity.alerts.AlertConditionController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.mta.MtaAlertHolder;
import atws.shared.activity.mta.MtaAlertPresenter;
import atws.shared.activity.options.ContractSelection;

public class MtaPresenter extends AlertPresenterBase<MtaActivity> implements MtaAlertHolder {

    private final MtaAlertPresenter mtaController;

    public MtaPresenter(BaseSubscription.SubscriptionKey state) {
        super(state);

        AppRegistry.addSubscription(this);
        // The cast relies on createPresenter below returning an MtaAlertPresenter.
        mtaController = (MtaAlertPresenter) getPresenter();
    }

    @Override
    protected AlertConditionController createPresenter(StatefulActivityBinder<?> host) {
        return new MtaAlertPresenter(host, getHost());
    }

    /**
     * @return the alert as loaded or last saved, to compare the edited one with.
     */
    @Override
    public AlertInfo getAlert() {
        return mtaController.getPendingAlert();
    }

    /**
     * Returns the controller's current alert through getOrCreateAlert, unlike getAlert, which
     * returns the pending one.
     */
    @Override
    public AlertInfo getMtaAlert() {
        return mtaController.getOrCreateAlert();
    }

    @Override
    protected boolean isDeleteVisible() {
        // The MTA screen offers no delete action.
        return false;
    }

    @Override
    protected void subscribe() {
        mtaController.loadAlert();
    }


    @Override
    protected void unsubscribe() {
        mtaController.cancelEdit();
    }

    @Override
    public void resubscribe() {
        // The state is captured before super.resubscribe replaces it, so the controller receives
        // the one that was active.
        StatefulActivityBinder<MtaActivity>.BaseState previousState = getCurrentState();
        super.resubscribe();
        mtaController.onStateChanged(previousState);
    }

    @Override
    public Boolean getFlag(int flag) {
        return mtaController.getFlag(flag);
    }

    @Override
    public void setFlag(int flag, Boolean val) {
        mtaController.setFlag(flag, val);
    }

    @Override
    public void applyContract(ContractSelection contractSelection) {
        mtaController.addContractAlert(contractSelection);
    }

    @Override
    public void saveAlert(boolean needCloseAfterSave, Runnable onResult) {
        mtaController.saveAlert(needCloseAfterSave, onResult);
    }

    @Override
    public void reset() {
        // Resetting only refreshes the future roll data in the controller.
        mtaController.refreshFutureRoll();
    }

    @Override
    public Dialog getDialog() {
        return mtaController.getFutureRollDialog();
    }
}
