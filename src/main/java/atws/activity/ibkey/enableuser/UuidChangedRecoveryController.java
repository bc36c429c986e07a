/*
 * Recovery controller that gives the base RecoveryController the uuid-changed model for its
 * transaction id and a start screen with the IBKEY_RECOVERY_UUID_CHANGED message. It starts
 * IbKeyUuidRecoveryActivity when a fallback is requested. Leaving by back or by dismiss records
 * that the uuid recovery was declined, and a finished recovery clears the uuid-changed flag.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModel;
import atws.ibkey.model.UrcModel;
import atws.shared.persistent.AppPreferences;

class UuidChangedRecoveryController extends RecoveryController {

    @Override
    protected BaseIbKeyModel hasValue() {
        return showInfoFragment();
    }

    @Override
    protected String getValue() {
        return UrcModel.modelType;
    }

    protected IbKeyModel showInfoFragment() {
        return getStrings().getUuidChangedModel(getTransactionId());
    }

    UuidChangedRecoveryController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
    }

    @Override
    protected IbKeyStartRecoveryFragment createStartFragment() {
        return IbKeyStartRecoveryFragment.newInstance(atws.app.R.string.IBKEY_RECOVERY_UUID_CHANGED);
    }

    @Override
    protected void onRecoveryDone() {
        // Clears the same flag that a successful enable-user activation clears.
        AppPreferences.instance.setUuidChanged(false);
    }

    @Override
    protected void setFallback(boolean fallback) {
        IbKeyUuidRecoveryActivity.start(getActivity(), fallback);
    }

    @Override
    public IbKeyFragmentController.BackPressResult handleBackPressed() {
        IbKeyFragmentController.BackPressResult res = super.handleBackPressed();
        // Back presses the base leaves unhandled record the decline and become HANDLED_AND_BACK,
        // so the screen is left.
        if (!res.handled) {
            AppPreferences.instance.setIbKeyUuidRecoveryDeclined(true);
            res = IbKeyFragmentController.BackPressResult.HANDLED_AND_BACK;
        }
        return res;
    }

    @Override
    public void onDismissClicked() {
        // The decline is recorded before the base dismissal runs.
        AppPreferences.instance.setIbKeyUuidRecoveryDeclined(true);
        super.onDismissClicked();
    }
}
