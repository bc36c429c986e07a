/*
 * Drives the IB Key challenge screen. It picks a ChallengeMode from IbKeyChallengeParams, adds or
 * reattaches IbKeyChallengeFragment, and turns the fragment's clicks into calls on
 * SeamlessChallengeModel. Results come back through the ChallengeCallback methods, which hide
 * progress and then show an error, show the passcode, pass it to AdsaManager or close the
 * activity. Outside PIN_AND_CHALLENGE, a PIN kept encrypted in the "encryptedAccess" preference
 * can be unlocked by fingerprint and fed into the same onGenerate path as a typed PIN. The mode is
 * fixed in the constructor before the fragment is set up, because the fragment's arguments and its
 * first action depend on it.
 */
package atws.activity.ibkey.challenge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.connection.util.BaseUtils;
import app.ThresholdTrigger;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.changepin.IbKeyChangePinActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.app.SessionClient;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.IbKeyStringCipher;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.seamless.ChallengeCallback;
import atws.ibkey.model.seamless.PasscodeAction;
import atws.ibkey.model.seamless.SeamlessChallengeModel;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.AdsaManager;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.persistent.AppPreferences;

import com.connection.util.Mapper;

import pricing.TradingControl;

class IbKeyChallengeController extends IbKeyFragmentController implements IbKeyChallengeFragment.ChallengeListener, ChallengeCallback, AdsaManager.SdsaCallback {

    /**
     * Id passed to handleError for each challenge error shown through onChallengeError.
     */
    private static final int CHALLENGE_ERROR_ID = 1;

    /**
     * Set once in the constructor; every later branch of the controller reads it.
     */
    private final ChallengeMode challengeMode;
    private IbKeyChallengeParams params;
    private IbKeyChallengeFragment challengeFragment;

    /**
     * Written by checkResults on each generate attempt, together with loginResult, and read back
     * so both fields can show their errors when the check fails.
     */
    private IbKeyPinError passcodeResult;
    private IbKeyPinError loginResult;
    /**
     * Counts name plate taps from onNamePlateClick; the runnable fires once the threshold of 5 is
     * reached.
     */
    private ThresholdTrigger tapCounter = new ThresholdTrigger(5, new Runnable() {
        @Override
        public void run() {
            //  open login options after 5 taps
            getActivity().startActivity(new Intent(getActivity(), LoginOptionsActivity.class));
        }
    }, 2000L);

    /**
     * Created only in the fingerprint modes on devices where fingerprint auth is available; it
     * stays null otherwise, which makes tryFingerprintLogin do nothing.
     */
    private FingerprintAuthManager fingerprintToken;
    /**
     * Kept in a field so a fingerprint dialog restored after recreation can be given the callback
     * again.
     */
    private AuthCallback fingerprintCallback;

    @Override
    protected String getFragmentTag() {
        return SeamlessChallengeModel.TAG;
    }

    @Override
    protected BaseIbKeyModel hasValue() {
        return regenerateTransactionId();
    }

    protected SeamlessChallengeModel regenerateTransactionId() {
        // Returns the SeamlessChallengeModel kept for the current transaction id; hasValue hands
        // it over as this controller's model, which the rest of the class casts back.
        return getStrings().getSeamlessChallengeModel(getTransactionId());
    }

    IbKeyChallengeController(Bundle b, IbKeyBaseActivity a, int containerId, IbKeyChallengeParams iParams) {
        super(b, a, containerId);
        params = iParams;
        // defineChallengeMode may already read the model, and both the fingerprint setup below and
        // setupChallenge depend on the mode, so it must be set first.
        challengeMode = defineChallengeMode();

        // Every mode except PIN_AND_CHALLENGE gets fingerprint login.
        if (challengeMode == ChallengeMode.PIN || challengeMode == ChallengeMode.PIN_SEAMLESS || challengeMode == ChallengeMode.CONTACT_US_PIN) {

            if (FingerprintAuthManager.isFingerprintAuthAvailable()) {
                fingerprintCallback = new FingerprintAuthCallbackImpl();
                fingerprintToken = createFingerprintAuth(getFragmentManager(), fingerprintCallback);
            } else {
                log.info("Fingerprint not Available");
            }
        }
        setupChallenge(b, containerId);
    }

    private void setupChallenge(Bundle bundle, int containerId) {
        // A null bundle means a first start: the fragment is built from the mode and params and
        // the first action runs. Otherwise the restored fragments are found by tag and only get
        // their listener and callback back.
        if (bundle == null) {
            challengeFragment = new IbKeyChallengeFragment();
            Bundle args = IbKeyChallengeFragment.createArguments(challengeMode, params.getIgnoreSeamless(), params.getPinMode());
            challengeFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(containerId, challengeFragment, "ChallengeTag").commit();
            challengeFragment.setListener(this);
            // PIN_SEAMLESS starts seamless auth at once, and fingerprint login follows only when
            // onSeamlessChallenge reports success; the other modes try fingerprint straight away.
            if (challengeMode != ChallengeMode.PIN_SEAMLESS) {
                tryFingerprintLogin();
            } else {
                onReadOnlyClicked();
            }
        } else {
            FragmentManager manager = getFragmentManager();
            challengeFragment = (IbKeyChallengeFragment) manager.findFragmentByTag("ChallengeTag");
            if (challengeFragment != null) {
                challengeFragment.setListener(this);
            }
            // The dialog fragment is restored by the fragment manager but its callback is not, so
            // it is pointed at the callback created in this constructor.
            FingerprintAuthDialogFragment af = (FingerprintAuthDialogFragment) manager.findFragmentByTag("fingerprint_auth_fragment");
            if (af != null) {
                af.setCallback(fingerprintCallback);
            }
        }
    }

    /* -------------------------- login with saved AT -------------------------- */

    private void tryFingerprintLogin() {
        if (fingerprintToken != null) {
            String encryptedString = ((SeamlessChallengeModel) getModel()).getConfig().getPref("encryptedAccess");
            // The fingerprint prompt is shown only when the stored value decrypts to a non-empty
            // PIN. An undecryptable value is cleared so it is not offered again.
            if (BaseUtils.isNotEmpty(encryptedString)) {
                //check success decrypt
                String decryptedString = IbKeyStringCipher.decryptString(encryptedString);
                if (BaseUtils.isNotEmpty(decryptedString)) {
                    fingerprintToken.startAuthentication();
                } else {
                    log.err("can not decrypt - remove key");
                    ((SeamlessChallengeModel) getModel()).getConfig().clearEncryptedAccess();
                }
            } else {
                log.debug("no Encrypted");
            }

        }
    }

    /**
     * Picks the challenge mode from the params.
     */
    private ChallengeMode defineChallengeMode() {
        ChallengeMode mode;
        // Contact-us wins over every other input. Otherwise the mode defaults to
        // PIN_AND_CHALLENGE; a non-empty seamless URL gives PIN_SEAMLESS; a primary and secondary
        // challenge that the model verifies give PIN. Example: empty URL, primary "abc" and empty
        // secondary stay PIN_AND_CHALLENGE.
        if (params.getContactUs()) {
            mode = ChallengeMode.CONTACT_US_PIN;
        } else {
            mode = ChallengeMode.PIN_AND_CHALLENGE;

            String seamlessUrl = params.getSeamlessUrl();
            log.info("defineChallengeMode() m_params=" + params + " seamlessAuthUrl=" + seamlessUrl);
            if (BaseUtils.isNotEmpty(seamlessUrl)) {
                mode = ChallengeMode.PIN_SEAMLESS;
            } else if (!params.isPrimaryChallengeEmpty() && !params.getPrimaryChallenge().isEmpty()) {
                String challenge = params.getPrimaryChallenge();
                String serverName = params.getSecondaryChallenge();
                if (BaseUtils.isNotEmpty(challenge) && BaseUtils.isNotEmpty(serverName) && ((SeamlessChallengeModel) getModel()).verifyChallenge(challenge, serverName)) {
                    mode = ChallengeMode.PIN;
                }
            }
            log.info("challengeMode=" + mode);
        }
        return mode;
    }

    @Override
    protected void registerCallback() {
        ((SeamlessChallengeModel) getModel()).setChallengeCallback(this);
    }

    @Override
    protected void unregisterCallback() {
        ((SeamlessChallengeModel) getModel()).setChallengeCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (challengeFragment != null) {
            boolean isFirstUser = ((SeamlessChallengeModel) getModel()).isFirstUser();
            challengeFragment.setFirstUser(isFirstUser);
        }
    }

    /**
     * Override default handling to support back button pressed.
     */
    @Override
    public BackPressResult handleBackPressed() {
        BackPressResult result = super.handleBackPressed();
        // In PIN mode an unhandled back press dismisses the pending auth and is reported as
        // handled, with back navigation.
        if (!result.handled && challengeMode == ChallengeMode.PIN) {
            AuthLogic.dismissAuth(true);
            result = BackPressResult.HANDLED_AND_BACK;
        }
        return result;
    }

    /**
     * Opens the IB Key help screen.
     */
    void onStartMigrateClicked() {
        // The fragment is reset and the PIN cleared so the field is not still filled when the user
        // comes back from help.
        if (challengeFragment != null) {
            challengeFragment.reset();
            challengeFragment.clearPin();
        }

        Context context = getActivity();
        context.startActivity(new Intent(context, IbKeyHelpActivity.class));
    }

    private boolean checkResults(String pin, String challenge) {
        passcodeResult = ((SeamlessChallengeModel) getModel()).getSettings().validatePin(pin);
        loginResult = ((SeamlessChallengeModel) getModel()).getSettings().validateChallenge(challenge);
        // Both validations run so that both fields can show errors. Only PIN_AND_CHALLENGE needs
        // the entered challenge to pass; CONTACT_US_PIN and the modes with useAuthChallenge (PIN,
        // PIN_SEAMLESS) ignore loginResult. Example: a valid PIN with an empty challenge returns
        // true in PIN mode and false in PIN_AND_CHALLENGE.
        return passcodeResult == IbKeyPinError.SUCCEED && (challengeMode == ChallengeMode.CONTACT_US_PIN || challengeMode.getUseAuthChallenge() || loginResult == IbKeyPinError.SUCCEED);
    }

    @Override
    public void onPasscodeChallenge(PasscodeAction.PasscodeResult result) {
        log.info("onChallengeResult challengeMode=" + challengeMode + "; result=" + result);
        // A null result is ignored and leaves any progress showing.
        if (result != null) {
            dismissProgress();
            if (challengeMode.getFinishOnResult()) {
                // In seamless mode the generated passcode finishes seamless and an error is shown.
                // The other finishing mode passes the result to AdsaManager, with null text on
                // error, and closes the screen.
                if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                    if (result.hasValue()) {
                        onChallengeError(result.getValue());
                    } else {
                        finishSeamless(result.getPasscodeText());
                    }
                } else {
                    if (result.hasValue()) {
                        AdsaManager.handlePasscode(false, null, this);
                    } else {
                        AdsaManager.handlePasscode(false, result.getPasscodeText(), this);
                    }
                    getActivity().finish();
                }
            } else {
                // In the remaining modes the error or the generated passcode is shown in the
                // fragment for the user to read.
                if (result.hasValue()) {
                    onChallengeError(result.getValue());
                } else {
                    challengeFragment.showPasscode(result.getPasscodeText());
                }
            }
        }
    }

    @Override
    public void onSeamlessChallenge(SeamlessChallengeModel.SeamlessChallengeResult result) {
        log.info("onStartSeamlessResult result=" + result);
        if (result != null) {
            dismissProgress();
            boolean ignoreSeamless = result.isIgnored();

            // An ignored result closes the screen and an error is shown; a started seamless
            // authentication goes on with fingerprint login.
            if (ignoreSeamless) { // we should close activity
                log.warning("onStartSeamlessResult ignoreSeamless=" + ignoreSeamless + "; closing challenge screen");
                getActivity().finish();
            } else if (result.hasValue()) {
                onChallengeError(result.getValue());
            } else {
                tryFingerprintLogin();
            }
        }
    }

    @Override
    public void onActionResult(BaseIbKeyModel.ActionResult value) {
        log.info("onFinishSeamlessResult result=" + value);
        if (value != null) {
            dismissProgress();
            // A successful finish closes the challenge activity; an error keeps it open behind the
            // error.
            if (value.hasValue()) {
                onChallengeError(value.getValue());
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Shows the error of a failed passcode, seamless or finishing step over the challenge screen;
     * closing it returns to the challenge.
     */
    private void onChallengeError(IbKeyErrorInfo error) {
        handleError(error, CHALLENGE_ERROR_ID, true);
    }

    /**
     * Sends the entered passcode to the model to finish Seamless authentication.
     */
    private void finishSeamless(String passcode) {
        log.info("finishSeamless");
        // The progress shown here is dismissed when onActionResult receives the model's answer.
        showProgress();
        ((SeamlessChallengeModel) getModel()).finishSeamless(passcode);
    }

    /* ---------- CALL BACKS ------------------- */

    @Override
    public void onNamePlateClick() {
        tapCounter.hit();
        log.info("Challenge/namePlate is clicked. count = " + tapCounter.getCount());
    }

    public void onReadOnlyClicked() {
        log.info("IbKeyChallengeController.startSeamless() challengeMode=" + challengeMode);
        // Does nothing outside PIN_SEAMLESS. The progress is dismissed by onSeamlessChallenge, and
        // attachAuthModel makes sure the model that runs startSeamless reports to this controller.
        if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
            String seamlessUrl = params.getSeamlessUrl();
            long arrivalTime = params.getSeamlessArrivalTime();

            log.info(" seamlessAuthUrl=" + seamlessUrl + "; seamlessArrivalTime=" + arrivalTime);

            showProgress();

            SeamlessChallengeModel model = attachAuthModel();
            model.startSeamless(seamlessUrl, arrivalTime);
        }
    }

    @Override
    public void onGenerate(String passcode, String challenge) {
        if (checkResults(passcode, challenge)) {
            if (ChallengeMode.CONTACT_US_PIN == challengeMode) {
                // CONTACT_US_PIN requests no passcode from the model: the checked PIN goes to the
                // contact-us handler and the screen closes.
                storeAccessToken(passcode);
                getActivity().finish();
            } else {
                // showProgress returns false when a progress fragment already exists, so a
                // repeated click is dropped instead of generating twice.
                if (showProgress()) {
                    SeamlessChallengeModel model = attachAuthModel();
                    // The challenge sent for generation is the model's active challenge in
                    // PIN_SEAMLESS, the params' primary challenge in PIN, and the entered one only
                    // in PIN_AND_CHALLENGE. This is why fingerprint login can pass an empty
                    // challenge.
                    if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                        challenge = model.getActiveChallenge();
                    } else if (challengeMode.getUseAuthChallenge()) {
                        challenge = params.getPrimaryChallenge();
                    }
                    if (AppPreferences.instance.isDebug()) {
                        log.info("IbKeyChallengeController.onPasscodeOrLoginClicked() challengeMode=" + challengeMode + "; challengeForAuth=" + challenge);
                    }
                    model.generatePasscode(passcode, challenge);
                } else {
                    log.warning("IbKeyChallengeController.onPasscodeOrLoginClicked() ignored - progressFragment exist. fast clicks?");
                }
            }
        } else {
            // Both results from checkResults are handed to the fragment, so each field shows its
            // own state.
            challengeFragment.showPasscodeError(passcodeResult);
            challengeFragment.showChallengeError(loginResult);
        }
    }

    private SeamlessChallengeModel attachAuthModel() {
        // refreshModelIfNeeded may return a different model. The mapper registers this controller
        // as its callback, and setModel keeps it, so later getModel calls and unregisterCallback
        // reach the same model.
        SeamlessChallengeModel model = (SeamlessChallengeModel) refreshModelIfNeeded(getModel(), new Mapper<SeamlessChallengeModel, Boolean>() {
            @Override
            public Boolean apply(SeamlessChallengeModel model) {
                model.setChallengeCallback(IbKeyChallengeController.this);
                return true;
            }
        });
        setModel(model);
        return model;
    }

    private void storeAccessToken(String token) {
        // The generated PIN is handed to the top screen's contact-us handler, which opens Contact Us with it.
        ComponentLocator.getAppHost().getTopActivity().getDialogHelper().onContactRequested(token);
    }

    @Override
    public void onEnableUser() {
        challengeFragment.reset();
        challengeFragment.clearPin();

        Context context = getActivity();
        context.startActivity(new Intent(context, IbKeyEnableUserActivity.class));
    }

    @Override
    public void onChangePin() {
        challengeFragment.reset();
        challengeFragment.clearPin();

        IbKeyChangePinActivity.start(getActivity());
    }

    @Override
    public void onChangeDevice() {
        // Reports a device change to AdsaManager with no passcode, then closes the screen.
        AdsaManager.handlePasscode(true, null, this);
        getActivity().finish();
    }

    @Override
    public void onReadOnly() {
        // Read-only entry is handled only in PIN mode: the screen closes, the login subscription
        // is switched to read-only and the upgrade starts. In any other mode a failure is logged
        // instead.
        if (challengeMode == ChallengeMode.PIN) {
            getActivity().finish();
            SessionClient.getInstance().getLoginSubscription().onB2fRo();
            SessionClient.getInstance().startUpgrade();
        } else {
            BaseUtils.logFailure("IbKeyChallengeController.onEnterReadOnlyClicked(), but m_challengeMode is not PIN. Something is wrong, because it should not happened.");
        }
    }

    @Override
    public void onCancel(int type) {
        // Cancelling the challenge error behaves like a back press.
        getActivity().onBackPressed();
    }

    @Override
    public void onDismiss(int type) {
    }

    @Override
    public void onChangeDeviceClicked() {
        TradingControl.getInstance().changeDevice();
    }

    @Override
    public void onPasscodeReceived(String pin) {
        // A PIN delivered through the AdsaManager callback is sent as the login subscription's
        // auth response.
        SessionClient.getInstance().getLoginSubscription().sendAuthResponse(pin);
    }

    private class FingerprintAuthCallbackImpl implements AuthCallback {

        /**
         * The creation time is returned as the user id by getUserId.
         */
        private long createdAt = System.currentTimeMillis();

        @Override
        public void onAuthSuccess(long uid) {
            log.info("IFingerprintAuthCallback.authSucceedWithFingerprint() uid=" + uid);
            String encrypted = ((SeamlessChallengeModel) getModel()).getConfig().getPref("encryptedAccess");
            // Reads the same preference as tryFingerprintLogin. A value that decrypts is treated
            // as a typed PIN with an empty challenge, which checkResults accepts in the
            // fingerprint modes. A value that fails to decrypt is cleared.
            if (encrypted != null) {
                String decryptedString = IbKeyStringCipher.decryptString(encrypted);
                if (BaseUtils.isNotEmpty(decryptedString)) {
                    log.debug("proceed with decrypted", true);
                    onGenerate(decryptedString, "");
                } else {
                    log.err("unable to decrypt");
                    ((SeamlessChallengeModel) getModel()).getConfig().clearEncryptedAccess();
                }
            } else {
                log.info("no encrypted");
            }
        }

        @Override
        public void onAuthFallback(long uid) {
            log.err("IFingerprintAuthCallback.authSucceedWithPin() uid=" + uid);
            // no impl for ib key
        }

        @Override
        public void showAuthError(String errMsg, long uid, boolean tryAuthWithNoneFingerTokens) {
            log.err("IFingerprintAuthCallback.authFailed() errorMsg=" + errMsg + "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + tryAuthWithNoneFingerTokens);
        }

        @Override
        public long getUserId() {
            return createdAt;
        }
    }
}
