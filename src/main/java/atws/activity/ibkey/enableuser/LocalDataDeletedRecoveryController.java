/*
 * Recovery controller that gives the base RecoveryController the key model for its transaction id
 * and a start screen with the IBKEY_RECOVERY_LOCAL_DATA_DELETED message. It starts
 * IbKeyRecoveryActivity when a fallback is requested. Leaving by back or by dismiss records in the
 * preferences that the recovery dialog was declined.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModel;
import atws.ibkey.model.ResetCodeModel;
import atws.shared.persistent.AppPreferences;

class LocalDataDeletedRecoveryController extends RecoveryController implements IbKeyEnableUserInfoFragment.InfoListener {

    @Override
    protected BaseIbKeyModel hasValue() {
        return showInfoFragment();
    }

    @Override
    protected String getValue() {
        return ResetCodeModel.key;
    }

    /**
     * Returns the key model for this transaction id; it shows no fragment.
     */
    protected IbKeyModel showInfoFragment() {
        return getStrings().getIbKeyModel(getTransactionId());
    }

    LocalDataDeletedRecoveryController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
    }

    @Override
    protected IbKeyStartRecoveryFragment createStartFragment() {
        return IbKeyStartRecoveryFragment.newInstance(atws.app.R.string.IBKEY_RECOVERY_LOCAL_DATA_DELETED);
    }

    @Override
    protected void setFallback(boolean fallback) {
        // Starts IbKeyRecoveryActivity with the given fallback flag.
        IbKeyRecoveryActivity.start(getActivity(), fallback);
    }

    @Override
    public IbKeyFragmentController.BackPressResult handleBackPressed() {
        IbKeyFragmentController.BackPressResult res = super.handleBackPressed();
        // Back presses the base leaves unhandled record the decline and become HANDLED_AND_BACK,
        // so the screen is left.
        if (!res.handled) {
            AppPreferences.instance.setIbKeyRecoveryDialogDeclined(true);
            res = IbKeyFragmentController.BackPressResult.HANDLED_AND_BACK;
        }
        return res;
    }

    @Override
    public void onDismissClicked() {
        // The decline is recorded before the base dismissal runs.
        AppPreferences.instance.setIbKeyRecoveryDialogDeclined(true);
        super.onDismissClicked();
    }
}
