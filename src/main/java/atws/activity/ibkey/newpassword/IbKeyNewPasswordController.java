/*
 * Runs the new-password flow against a ChallengeModel in three asynchronous steps: request a
 * challenge session for the session id, submit the PIN together with the returned challenge, then
 * request the password with the resulting passcode and show it in a fragment. Each step shows a
 * progress view before calling the model, and the model's listener callbacks dismiss it. If a
 * progress view is already present, a repeated tap is ignored. The challenge is kept in the saved
 * state across recreation, and the password fragment is found again by its "newPassword" tag.
 */
package atws.activity.ibkey.newpassword;

import AlvoVik.ErrorCode;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.ChallengeModel;
import atws.ibkey.model.seamless.PasscodeAction;
import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.StringParcelable;

/**
 * Requests a challenge session, asks for the PIN and shows the new password.
 */
class IbKeyNewPasswordController extends IbKeyFragmentController implements ChallengeModel.ChallengeListener {

    private static final String key = ChallengeModel.key;

    private IbKeyNewPasswordFragment passwordFragment;
    private String sessionId;

    /**
     * Session id returned by onChallengeRequested and passed with the PIN to submitChallenge; it
     * stays null until the first challenge arrives.
     */
    private String challenge;

    @Override
    protected BaseIbKeyModel hasValue() {
        // Returns the ChallengeModel that getStrings() holds for the current transaction id.
        return regenerateTransactionId();
    }

    @Override
    protected String getValue() {
        return key;
    }

    protected ChallengeModel regenerateTransactionId() {
        return getStrings().getChallengeModel(getTransactionId());
    }

    @Override
    protected void registerListener() {
        // The cast relies on getModel returning the ChallengeModel that hasValue supplies.
        ChallengeModel model = (ChallengeModel) getModel();
        model.setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ChallengeModel model = (ChallengeModel) getModel();
        // Clearing the listener stops model callbacks from reaching this controller.
        model.setListener(null);
    }

    IbKeyNewPasswordController(Bundle savedInstanceState, IbKeyBaseActivity activity, int viewId, String sessionsId) {
        super(savedInstanceState, activity, viewId);
        sessionId = sessionsId;

        // Only a fresh start requests a session. After recreation the earlier fragment and
        // challenge are restored, so the request is not sent again.
        if (savedInstanceState == null) {
            showProgress();
            ChallengeModel model = (ChallengeModel) getModel();
            model.requestChallengeSession(sessionId);
        } else {
            passwordFragment = (IbKeyNewPasswordFragment) getFragmentManager().findFragmentByTag("newPassword");

            challenge = savedInstanceState.getString("IbKeyNewPasswordController.challenge");
        }

    }

    @Override
    protected FingerprintAuthManager createFingerprintAuth(FragmentManager fragmenManager, AuthCallback authCallback) {
        return new IbKeyChallengeActivitySingleInstance.ChallengeFingerprintAuthManager(fragmenManager, authCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before a challenge exists, nothing is written, and the constructor then reads back null.
        if (challenge != null) {
            outState.putString("IbKeyNewPasswordController.challenge", challenge);
        }
    }

    private void showPasswordFragment(StringParcelable password) {
        passwordFragment = IbKeyNewPasswordFragment.newInstance(password);
        // Uses the same tag that the constructor looks up after recreation.
        replaceFragmentWithoutBackStack(passwordFragment, "newPassword");
    }

    @Override
    protected void onPinSucceeded(int resultOk, int requestPassword, String pin) {
        // A false result means a progress view is already shown, so a second PIN submit is dropped
        // rather than sent twice.
        if (showProgress()) {
            ChallengeModel model = (ChallengeModel) getModel();
            model.submitChallenge(pin, challenge);
        } else {
            log.logMessage("IbKeyNewPasswordController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Request code 10 belongs to the no-network alert raised in onChallengeRequested; its
        // positive button retries the session request.
        if (requestCode == 10) {
            if (showProgress()) {
                ChallengeModel model = (ChallengeModel) getModel();
                model.requestChallengeSession(sessionId);
            } else {
                log.logMessage("IbKeyNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveButtonClicked(requestCode);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Cancelling the no-network alert closes the whole activity.
        if (requestCode == 10) {
            getActivity().finish();
        } else {
            super.onNegativeButtonClicked(requestCode);
        }
    }

    @Override
    public void onStartMigrateClicked() {
        getActivity().finish();
    }

    @Override
    public void onChallengeRequested(ChallengeModel.ChallengeResult result) {
        // A null result is ignored and the progress view stays up.
        if (result != null) {
            dismissProgress();
            if (result.hasValue()) {
                // Only a no-connectivity error gets the retry/cancel alert. Every other error goes
                // to onErrorSelected.
                if (ErrorCode.NO_NETWORK_CONNECTIVITY == result.getValue().getError()) {
                    showAlert(10, ResourceLookup.getString(R.string.ERROR), result.getValue().getMessage(), IbKeyAlertFragment.getWarningIcon(), R.string.TRY_AGAIN, R.string.CANCEL);
                } else {
                    onErrorSelected(result.getValue());
                }
            } else {
                // The result's session id becomes the challenge that onPinSucceeded submits with
                // the PIN.
                challenge = result.getSessionId();
                int title = R.string.IBKEY_NEW_PASSWORD_PIN_TITLE;
                requestPin(3, true, 0, title, R.string.SUBMIT);
            }
        }
    }

    @Override
    public void onChallengeResult(PasscodeAction.PasscodeResult result) {
        if (result != null) {
            // On success the progress view stays shown, because requestPassword continues the
            // chain and onPasswordRequested dismisses it.
            if (result.hasValue()) {
                dismissProgress();
                onErrorSelected(result.getValue());
            } else {
                ChallengeModel model = (ChallengeModel) getModel();
                model.requestPassword(result.getPasscode());
            }
        }
    }

    /**
     * Shows a failed step; with no back stack entry, closing the alert leaves the screen.
     */
    private void onErrorSelected(IbKeyErrorInfo errorInfo) {
        log.logRecord("IbKeyNewPasswordController failed - " + errorInfo);
        // Uses request code 11 with a single DONE button, so neither the retry nor the cancel
        // branch for code 10 handles it.
        handleError(errorInfo, 11, ResourceLookup.getString(R.string.ERROR), R.string.DONE, 0);
    }

    @Override
    public void onPasswordRequested(ChallengeModel.PasswordResult result) {
        if (result != null) {
            dismissProgress();
            // Either shows the failure, or shows the password in a new fragment that replaces the
            // current one.
            if (result.hasValue()) {
                onErrorSelected(result.getValue());
            } else {
                showPasswordFragment(result.getPassword());
            }
        }
    }
}
