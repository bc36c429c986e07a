/*
 * Runs a two-step enable flow, a login form followed by an activation form, placing each as a
 * fragment in one container and acting as the listener for both fragments and for model results.
 * After a restore, the fragments are found again by their "login" and "activation" tags so that
 * their listeners point back to this controller. Input from each form is first validated through
 * the model's settings. Failures are shown as field statuses on the fragment, while passing input
 * shows progress and is handed to the model. The model's action result then dismisses progress and
 * routes either to error handling or to the subclass's onLoginOk, and subclasses supply the
 * titles, resource ids and activation fragment.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModel;
import atws.ibkey.model.auth.AuthFlowStateListener;
import atws.shared.lang.ResourceLookup;

import com.connection.util.Mapper;

abstract class BaseEnableUserController<M extends IbKeyModel> extends IbKeyFragmentController<M>
        implements IbKeyEnableUserActivationFragment.ActivationListener, IbKeyEnableUserLoginFragment.LoginListener, AuthFlowStateListener {

    private IbKeyEnableUserLoginFragment loginFragment;
    private IbKeyEnableUserActivationFragment activationFragment;

    /**
     * Latest validation outcomes written by validateLogin: loginResult holds the username check
     * and activationResult holds the password check; onLogin reads both to show per-field
     * statuses.
     */
    private IbKeyPinError loginResult;
    private IbKeyPinError activationResult;

    IbKeyEnableUserActivationFragment getActivationFragment() {
        return activationFragment;
    }

    BaseEnableUserController(Bundle savedState, IbKeyBaseActivity activity, int containerId) {
        this(savedState, activity, containerId, null);
    }

    BaseEnableUserController(final Bundle bundle, final IbKeyBaseActivity activity,
                                    final int containerId, final Bundle extras) {
        super(bundle, activity, containerId, extras);
        // Restoring here, in the constructor, rewires restored fragments to this controller before
        // any of their callbacks can fire.
        restoreFragments(bundle);
    }

    /**
     * Runs only with saved state; on a fresh start both fields stay null until showLoginFragment
     * or showActivationFragment creates them.
     */
    private void restoreFragments(Bundle savedState) {
        if (savedState != null) {
            FragmentManager fragmentManager = getFragmentManager();

            loginFragment = (IbKeyEnableUserLoginFragment) fragmentManager.findFragmentByTag("login");
            if (loginFragment != null) {
                loginFragment.setListener(this);
            }

            activationFragment = (IbKeyEnableUserActivationFragment) fragmentManager.findFragmentByTag("activation");
            if (activationFragment != null) {
                activationFragment.setListener(this);
            }
        }
    }

    @Override
    protected void registerListener() {
        // Makes this controller the model's result handler; unregisterListener passes null so that
        // the model stops calling back into it.
        getModel().handleResult(this);
    }

    @Override
    protected void unregisterListener() {
        getModel().handleResult(null);
    }

    /**
     * The login fragment is created only once and then reused; its arguments come from the
     * subclass hooks regenerateTransactionId, getLoginTitle and onNamePlateClick. The replace call
     * adds no back-stack entry.
     */
    void showLoginFragment() {
        if (loginFragment == null) {
            loginFragment = new IbKeyEnableUserLoginFragment();

            loginFragment.setArguments(IbKeyEnableUserLoginFragment.createArguments(
                    regenerateTransactionId(),
                    getLoginTitle(),
                    onNamePlateClick()));

            loginFragment.setListener(this);
        }

        replaceFragmentWithoutBackStack(loginFragment, "login");
    }

    void showActivationFragment() {
        // Unlike the login fragment, a new activation fragment is requested from the subclass on
        // every call.
        activationFragment = onReadOnlyClicked();
        activationFragment.setListener(this);

        replaceFragmentWithoutBackStack(activationFragment, "activation");
    }

    /**
     * Both checks always run, so both fields receive a status; the method returns true only when
     * username and password are both SUCCEED.
     */
    private boolean validateLogin(String username, String password) {
        this.loginResult = getModel().getSettings().validateUsername(username);
        this.activationResult = getModel().getSettings().validatePassword(password);

        return loginResult == IbKeyPinError.SUCCEED && activationResult == IbKeyPinError.SUCCEED;
    }

    @Override
    public void onLogin(final String username, final String password) {
        if (validateLogin(username, password)) {
            // showProgress returning false means a progress screen is already up, so a repeated
            // tap is logged and dropped.
            if (showProgress()) {

                // refreshModelIfNeeded may return a different model; the mapper registers this
                // controller on it before storeValue, so the login result still reaches
                // onActionResult.
                setModel(refreshModelIfNeeded(getModel(), new Mapper<M, Boolean>() {
                    @Override
                    public Boolean apply(M model) {
                        model.handleResult(BaseEnableUserController.this);
                        return true;
                    }
                }));

                getModel().storeValue(username, password);
            } else {
                log.logMessage("IbKeyBaseEnableUserController.login() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            loginFragment.showUsernameStatus(this.loginResult);
            loginFragment.showPasswordStatus(this.activationResult);
        }
    }

    /**
     * Protected, so subclasses can change what counts as an acceptable activation code and PIN
     * pair.
     */
    protected boolean isSucceeded(IbKeyPinError activationCode, IbKeyPinError pin) {
        return activationCode == IbKeyPinError.SUCCEED &&
                pin == IbKeyPinError.SUCCEED;
    }

    @Override
    public void onSubmit(String activationCode, String pin) {
        final IbKeyPinError activationCodeResult = getModel().getSettings().validateActivationCode(activationCode);
        final IbKeyPinError pinResult = getModel().getSettings().validatePin(pin);

        // Same flow as onLogin: both fields are validated, statuses are shown on failure, and the
        // values go to the model only if no progress screen is showing.
        if (isSucceeded(activationCodeResult, pinResult)) {
            if (showProgress()) {
                getModel().updateValue(activationCode, pin);
            } else {
                log.logMessage("IbKeyBaseEnableUserController.onActivateClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            activationFragment.showActivationCodeStatus(activationCodeResult);
            activationFragment.showPinStatus(pinResult);
        }
    }

    private void onErrorSelected(IbKeyErrorInfo errorInfo) {
        log.logRecord("loginFailed msgCode - " + errorInfo);
        // Reports the failure with action code 3, the auth-error title and a Done button;
        // RecoveryController.onError finishes the activity for code 3.
        handleError(errorInfo, 3, ResourceLookup.getString(R.string.AUTH_ERROR), R.string.DONE, 0);
    }

    @Override
    public void onActionResult(BaseIbKeyModel.ActionResult result) {
        // A null result is ignored entirely, which leaves the progress screen showing.
        if (result != null) {
            dismissProgress();

            if (result.hasValue()) {
                onErrorSelected(result.getValue());
            } else {
                onLoginOk();
            }
        }
    }

    protected abstract void onLoginOk();

    protected abstract int regenerateTransactionId();

    protected abstract String getLoginTitle();

    protected abstract int onNamePlateClick();

    protected abstract IbKeyEnableUserActivationFragment onReadOnlyClicked();
}
