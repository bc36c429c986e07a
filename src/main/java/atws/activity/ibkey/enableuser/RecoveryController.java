/*
 * Recovery flow built on BaseEnableUserController, moving from a start screen to an info screen,
 * then to the login and activation forms inherited from the base. On first creation the start
 * fragment is added under the tag "start"; after a restore, the start and info fragments are found
 * by tag and rewired. The "fallback" extra decides whether dismissing opens the enable-user
 * activity and is passed to setFallback. Alerts use action codes 3, 4 and 5, which the error
 * handlers here map to finishing the activity.
 */
package atws.activity.ibkey.enableuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyMigration;
import atws.ibkey.model.IbKeyModel;
import atws.shared.lang.ResourceLookup;

abstract class RecoveryController extends BaseEnableUserController<IbKeyModel> implements IbKeyEnableUserInfoFragment.InfoListener, IbKeyStartRecoveryFragment.RecoveryListener {

    private IbKeyStartRecoveryFragment startFragment;
    private IbKeyEnableUserInfoFragment infoFragment;

    @Override
    protected int regenerateTransactionId() {
        // Returns a title resource; the base class passes it as the first argument when building
        // the login fragment.
        return R.string.IBKEY_RECOVERY_TITLE;
    }

    @Override
    protected String getLoginTitle() {
        return ResourceLookup.getStringWithArg(R.string.IBKEY_RECOVERY_LOGIN_TITLE, "${companyName}");
    }

    @Override
    protected int onNamePlateClick() {
        return R.string.IBKEY_RECOVERY_INITIALIZE;
    }

    /**
     * Hook called after the success alert; empty by default.
     */
    protected void onRecoveryDone() {
    }

    @Override
    protected IbKeyEnableUserActivationFragment onReadOnlyClicked() {
        IbKeyEnableUserActivationFragment frag = new IbKeyEnableUserActivationFragment();
        frag.setArguments(IbKeyEnableUserActivationFragment.createArguments(R.string.IBKEY_RECOVERY_TITLE, true, R.string.SUBMIT,
                R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER));
        return frag;
    }

    /**
     * The stored flag is read back through getExtras().getBoolean("fallback") in onDismissClicked
     * and onError.
     */
    public static Bundle createFallbackArguments(boolean fallback) {
        final Bundle args = new Bundle();
        args.putBoolean("fallback", fallback);
        return args;
    }

    RecoveryController(final Bundle bundle, final IbKeyBaseActivity activity, final int containerId, final Bundle extras) {
        super(bundle, activity, containerId, extras);

        // A null bundle means a fresh start, so the start fragment is added and committed;
        // otherwise the existing fragments are looked up. In both paths the start fragment's
        // listener is set below.
        if (bundle == null) {
            startFragment = createStartFragment();
            getFragmentManager().beginTransaction()
                    .add(containerId, startFragment, "start").commit();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            startFragment = (IbKeyStartRecoveryFragment) fragmentManager.findFragmentByTag("start");

            infoFragment = (IbKeyEnableUserInfoFragment) fragmentManager.findFragmentByTag("info");
            if (infoFragment != null) {
                infoFragment.setListener(this);
            }
        }
        if (startFragment != null) {
            startFragment.lookupModel(this);
        }
    }

    private void showInfoFragment() {
        // The info fragment is created once and reused; its title depends on whether this recovery
        // is a migration.
        if (infoFragment == null) {
            infoFragment = new IbKeyEnableUserInfoFragment();

            Bundle data = IbKeyEnableUserInfoFragment.createArguments(
                    IbKeyMigration.isRecoveryFromStandalone() ? R.string.IBKEY_MIGRATE : R.string.IBKEY_RECOVERY_TITLE,
                    R.string.IBKEY_RECOVERY_INSTRUCTIONS_SIMPLIFIED);

            infoFragment.setArguments(data);

            infoFragment.setListener(this);
        }
        replaceFragmentWithoutBackStack(infoFragment, "info");
    }

    @Override
    public void onRecover() {
        showInfoFragment();
    }

    @Override
    public void onDismissClicked() {
        // With fallback set, the enable-user activity is opened before this activity finishes;
        // without it, the activity just finishes.
        if (getExtras().getBoolean("fallback")) {
            Intent intent = new Intent(getActivity(), IbKeyEnableUserActivity.class);
            getActivity().startActivity(intent);
        }
        getActivity().finish();
    }

    @Override
    public void onContinue() {
        showLoginFragment();
    }

    @Override
    public void onError(int action) {
        // Code 5 records the fallback flag and then falls through to finish, as codes 3 and 4 do;
        // any other code goes to the base handler.
        switch (action) {
            case 5:
				setFallback(getExtras().getBoolean("fallback"));
            case 3:
            case 4:
                getActivity().finish();
                break;
            default:
                super.onError(action);
                break;
        }
    }

    @Override
    public void onErrorAction(int action) {
        switch (action) {
            // Code 5, used by the activation-failure alert, finishes the activity.
            case 5:
                getActivity().finish();
                break;
            default:
                super.onErrorAction(action);
                break;
        }
    }

    @Override
    protected void onLoginOk() {
        log.logValue("loginOK", true);

        dismissProgress();

        showActivationFragment();
    }

    /**
     * Separate from the base's private method of the same name: this one handles activation
     * failures from onActivationResult with code 5 and Try Again and Cancel buttons.
     */
    private void onErrorSelected(IbKeyErrorInfo errorInfo) {
        log.logRecord("activationFailed - " + errorInfo);

        handleError(errorInfo, 5, ResourceLookup.getString(R.string.IBKEY_RECOVERY_FAILED), R.string.TRY_AGAIN, R.string.IBKEY_RECOVERY_CANCEL);
    }

    private void onActivationSucceeded() {
        // Success alert with code 4, which onError maps to finishing the activity.
        showAlert(4, ResourceLookup.getStringWithArg(R.string.IBKEY_RECOVERY_SUCCESS_TITLE_2, "${keyApp}"), ResourceLookup.getStringWithArg(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_CONTENT_2, "${companyName}"),
                IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, 0);
        onRecoveryDone();
    }

    @Override
    public void onActivationResult(BaseIbKeyModel.ActionResult result) {
        // As in the base's onActionResult, a null result leaves the progress screen up.
        if (result != null) {
            dismissProgress();

            if (result.hasValue()) {
                onErrorSelected(result.getValue());
            } else {
                onActivationSucceeded();
            }
        }
    }

    /**
     * Get intro fragment for recovery
     */
    protected abstract IbKeyStartRecoveryFragment createStartFragment();

    protected abstract void setFallback(boolean fallback);
}
