package atws.activity.ibkey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.ThrottledLogger;

import atws.activity.ibkey.debitcard.IbKeyBasePinFragment;
import atws.activity.ibkey.debitcard.IbKeySimplePinFragment;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.IbKeyStringCipher;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;
import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.TwsToolbar;
import atws.ui.AlertDialogFragment;

import com.connection.util.Mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one IB Key flow inside an {@link IbKeyBaseActivity}: it owns the flow's model (looked up
 * through the model manager by a transaction id that survives recreation), swaps the flow's
 * fragments in the activity's container, shows PIN requests, alerts, confirm dialogs and the
 * progress indicator, and decides what a back press does.
 */
public abstract class IbKeyFragmentController<M extends BaseIbKeyModel> implements IbKeyAlertFragment.ActionListener, AlertDialogFragment.DialogListener {

    /**
     * Outcome of {@link #handleBackPressed()}: whether the controller consumed the press and
     * whether the activity should still run its default back action (pop or finish).
     */
    public enum BackPressResult {
        HANDLED_AND_BACK(true, true),
        HANDLED_AND_NOTBACK(true, false),
        NOTHANDLED_AND_BACK(false, true);

        public final boolean handled;
        public final boolean back;

        BackPressResult(boolean handled, boolean back) {
            this.handled = handled;
            this.back = back;
        }
    }

    protected static final ThrottledLogger LOG = new ThrottledLogger("IbKeyController: ");

    private static final String TRANSACTION_ID_KEY = "IbKeyFragmentController.transactionId";
    private static final String PIN_REQUEST_KEY = "IbKeyFragmentController.pinRequestId";
    private static final String PIN_BACKSTACK_KEY = "IbKeyFragmentController.pinBackStackId";
    private static final String ALERT_TAG = "alert";
    private static final String PIN_TAG = "pin";
    private static final String PROGRESS_TAG = "IbKeyFragmentController.progress";
    private static final String CONFIRM_TAG = "IbKeyFragmentController.confirm";
    private static final int CONFIRM_DIALOG_ID = 1;
    private static final String ENCRYPTED_PIN_KEY = "encryptedAccess";

    protected final ThrottledLogger log;

    private final IbKeyBaseActivity activity;
    private final int containerId;
    private final Bundle extras;
    private final String transactionId;
    private M model;

    protected IbKeyFragmentController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        this(savedInstanceState, activity, containerId, null);
    }

    protected IbKeyFragmentController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle extras) {
        this.activity = activity;
        this.containerId = containerId;
        this.extras = extras != null ? extras : new Bundle();
        log = new ThrottledLogger(getClass().getSimpleName() + ": ");
        init(activity);
        String savedId = savedInstanceState != null ? savedInstanceState.getString(TRANSACTION_ID_KEY) : null;
        transactionId = savedId != null ? savedId : getValue() + ":" + System.currentTimeMillis();
        model = lookupModel();
        if (savedInstanceState != null) {
            reattachTopFragment();
        }
    }

    /**
     * Makes sure the process-wide model manager exists before any model is looked up.
     */
    public static IbKeyModelManager init(IbKeyBaseActivity activity) {
        return IbKeyModelManager.getInstance(activity.getResources());
    }

    // ----- identity and model -----

    /**
     * Type tag of this flow; the transaction id starts with it and hosted fragments use it as tag.
     */
    protected String getValue() {
        return getFragmentTag();
    }

    protected String getFragmentTag() {
        return getClass().getSimpleName();
    }

    /**
     * Looks up (or creates) this flow's model for the current transaction id; null when the flow
     * has no model.
     */
    protected BaseIbKeyModel hasValue() {
        return getBaseModel();
    }

    protected BaseIbKeyModel getBaseModel() {
        return createModel();
    }

    protected BaseIbKeyModel createModel() {
        return null;
    }

    /**
     * This flow's model as the manager currently has it.
     */
    @SuppressWarnings("unchecked")
    private M lookupModel() {
        return (M) hasValue();
    }

    /**
     * Called by the activity once the controller is built, with the state it was built from.
     */
    protected void onCreated(Bundle savedInstanceState) {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public M getModel() {
        return model;
    }

    protected void setModel(M model) {
        this.model = model;
    }

    public IbKeyModelManager getStrings() {
        return init(activity);
    }

    public IbKeyModelManager getModels() {
        return getStrings();
    }

    public IbKeyModelManager getModelManager() {
        return getStrings();
    }

    public String getModelKey() {
        return transactionId;
    }

    /**
     * The models this controller can work with: the one it holds, or the one the manager gives for
     * its transaction id.
     */
    protected List<M> models() {
        List<M> result = new ArrayList<M>();
        M current = model != null ? model : lookupModel();
        if (current != null) {
            result.add(current);
        }
        return result;
    }

    protected M findModel(List<M> models, Mapper<M, Boolean> filter) {
        for (M m : models) {
            if (Boolean.TRUE.equals(filter.apply(m))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The manager replaces a model whose transaction is over, so the model is looked up again;
     * the registrar is then applied to the (possibly new) instance so its listener is in place.
     */
    protected M refreshModelIfNeeded(M current, Mapper<M, Boolean> registrar) {
        M fresh = lookupModel();
        M result = fresh != null ? fresh : current;
        if (result != null) {
            registrar.apply(result);
        }
        return result;
    }

    protected M updateModel(M current, Mapper<M, Boolean> registrar) {
        return refreshModelIfNeeded(current, registrar);
    }

    protected M map(M current, Mapper<M, Boolean> registrar) {
        return refreshModelIfNeeded(current, registrar);
    }

    // ----- host access -----

    public IbKeyBaseActivity getActivity() {
        return activity;
    }

    public FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    public int getContainerId() {
        return containerId;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Bundle getIntentBundle() {
        return extras;
    }

    public TwsToolbar getToolbar() {
        return activity.getToolbar();
    }

    protected Fragment getTopFragment() {
        return getFragmentManager().findFragmentById(containerId);
    }

    /**
     * Id of the alert on top of the container, or -1 when the top is not an alert.
     */
    protected int getAlertResult() {
        Fragment top = getTopFragment();
        return top instanceof IbKeyAlertFragment && top.getArguments() != null ? ((IbKeyAlertFragment) top).getAlertId() : -1;
    }

    /**
     * Alert id or PIN request id of the top fragment, or -1 for any other fragment.
     */
    protected int getTopFragmentType() {
        Fragment top = getTopFragment();
        if (top instanceof IbKeyBasePinFragment && top.getArguments() != null) {
            return top.getArguments().getInt(PIN_REQUEST_KEY, -1);
        }
        return getAlertResult();
    }

    // ----- lifecycle, called by the activity -----

    protected void onStart() {
        onActivated();
        registerListener();
        registerCallback();
        registerListeners();
        attachService();
        onShow();
    }

    protected void onStop() {
        onHide();
        detachService();
        unregisterListeners();
        unregisterCallback();
        unregisterListener();
        onDeactivated();
    }

    public void onResume() {
        if (model == null) {
            model = lookupModel();
        }
    }

    /** The confirmation dialog stays: its fragment is kept, and found again by its tag, over a rotation. */
    public void onPause() {
    }

    public void destroy(boolean finishingActivity) {
        if (finishingActivity && model != null) {
            model.flush();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(TRANSACTION_ID_KEY, transactionId);
    }

    protected void onActivated() {
    }

    protected void onDeactivated() {
    }

    protected void registerListener() {
    }

    protected void unregisterListener() {
    }

    protected void registerCallback() {
    }

    protected void unregisterCallback() {
    }

    protected void registerListeners() {
    }

    protected void unregisterListeners() {
    }

    protected void attachService() {
    }

    protected void detachService() {
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    /**
     * A back press on a PIN screen first goes to {@link #handlePinBack(int)}; while progress is
     * shown the press is swallowed. Anything else is left to the subclass or the activity.
     */
    public BackPressResult handleBackPressed() {
        Fragment top = getTopFragment();
        if (top instanceof IbKeyBasePinFragment && top.getArguments() != null
                && handlePinBack(top.getArguments().getInt(PIN_REQUEST_KEY, -1))) {
            return BackPressResult.HANDLED_AND_NOTBACK;
        }
        if (!noProgressFragment()) {
            return BackPressResult.HANDLED_AND_NOTBACK;
        }
        return BackPressResult.NOTHANDLED_AND_BACK;
    }

    protected boolean handlePinBack(int pinRequestId) {
        return false;
    }

    // ----- fragments -----

    protected int replaceFragment(Fragment fragment, String tag) {
        return replaceFragment(fragment, tag, true, tag);
    }

    protected int replaceFragmentWithoutBackStack(Fragment fragment, String tag) {
        return replaceFragment(fragment, tag, false, null);
    }

    protected int replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        return replaceFragment(fragment, tag, addToBackStack, tag);
    }

    /**
     * Puts the fragment in the container; returns the back stack entry id, or -1 when it was not
     * added to the back stack.
     */
    protected int replaceFragment(Fragment fragment, String tag, boolean addToBackStack, String backStackName) {
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(backStackName);
        }
        return transaction.commit();
    }

    private void reattachTopFragment() {
        FragmentManager fm = getFragmentManager();
        Fragment alert = fm.findFragmentByTag(ALERT_TAG);
        if (alert instanceof IbKeyAlertFragment) {
            ((IbKeyAlertFragment) alert).setActionListener(this);
        }
        Fragment pin = fm.findFragmentByTag(PIN_TAG);
        if (pin instanceof IbKeyBasePinFragment && pin.getArguments() != null) {
            attachPinCallback((IbKeyBasePinFragment) pin);
        }
        Fragment confirm = fm.findFragmentByTag(CONFIRM_TAG);
        if (confirm instanceof AlertDialogFragment) {
            ((AlertDialogFragment) confirm).setListener(this);
        }
    }

    // ----- PIN requests -----

    /**
     * Builds the PIN screen of a request; subclasses supply special screens per request id.
     */
    protected IbKeyBasePinFragment createPinFragment(int requestId, int titleRes, int topLabel, int button) {
        return IbKeySimplePinFragment.newInstanceWithTitleAndAction(titleRes, topLabel, button);
    }

    protected int requestPin(int requestId, boolean back, int titleRes, int topLabel, int button) {
        return requestPin(requestId, back, titleRes, topLabel, button, false, null);
    }

    protected int requestPinWithoutTitle(int requestId, boolean back, int topLabel, int button, boolean fingerprint, String backStackName) {
        return requestPin(requestId, back, 0, topLabel, button, fingerprint, backStackName);
    }

    protected int showPinRequest(int requestId, boolean back, int titleRes, int topLabel, int button, boolean fingerprint, String backStackName) {
        return requestPin(requestId, back, titleRes, topLabel, button, fingerprint, backStackName);
    }

    /**
     * Shows the PIN screen of a request. A valid PIN is passed to
     * {@link #onPinSucceeded(int, int, String)}; an invalid one is shown on the screen. With
     * fingerprint allowed, a PIN stored encrypted for fingerprint use (see
     * IbKeyPlatformAccessor) can be unlocked by fingerprint instead of typed. backStackName names
     * the back stack entry (null: the PIN screen's tag).
     */
    protected int requestPin(int requestId, boolean back, int titleRes, int topLabel, int button, boolean fingerprint, String backStackName) {
        IbKeyBasePinFragment fragment = createPinFragment(requestId, titleRes, topLabel, button);
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putInt(PIN_REQUEST_KEY, requestId);
        attachPinCallback(fragment);
        int backStackId = replaceFragment(fragment, PIN_TAG, back, backStackName != null ? backStackName : PIN_TAG);
        args.putInt(PIN_BACKSTACK_KEY, backStackId);
        if (fingerprint && model != null && FingerprintAuthManager.isFingerprintAuthAvailable()) {
            String encryptedPin = model.getConfig().getPref(ENCRYPTED_PIN_KEY);
            if (encryptedPin != null && !encryptedPin.isEmpty()) {
                createFingerprintAuth(getFragmentManager(), new PinFingerprintCallback(requestId, backStackId, encryptedPin)).startAuthentication();
            }
        }
        return backStackId;
    }

    /**
     * A fingerprint unlocks the stored PIN, which then answers the PIN request.
     */
    private class PinFingerprintCallback implements AuthCallback {
        private final int requestId;
        private final int backStackId;
        private final String encryptedPin;
        private final long createdAt = System.currentTimeMillis();

        PinFingerprintCallback(int requestId, int backStackId, String encryptedPin) {
            this.requestId = requestId;
            this.backStackId = backStackId;
            this.encryptedPin = encryptedPin;
        }

        @Override
        public void onAuthSuccess(long userId) {
            String pin = IbKeyStringCipher.decryptString(encryptedPin);
            if (pin != null && !pin.isEmpty()) {
                onPinSucceeded(requestId, backStackId, pin);
            } else {
                // A PIN that no longer decrypts is dropped; the PIN is typed from now on.
                log.warning("stored PIN can not be decrypted - removed");
                if (model != null) {
                    model.getConfig().clearEncryptedAccess();
                }
            }
        }

        @Override
        public void onAuthFallback(long userId) {
            // The PIN is typed on the PIN screen.
        }

        @Override
        public void showAuthError(String message, long userId, boolean allowFallback) {
            log.warning("fingerprint for PIN request " + requestId + " failed: " + message);
        }

        @Override
        public long getUserId() {
            return createdAt;
        }
    }

    protected FingerprintAuthManager createFingerprintAuth(FragmentManager fragmentManager, AuthCallback authCallback) {
        return new FingerprintAuthManager(fragmentManager, authCallback);
    }

    @SuppressWarnings("unchecked")
    private void attachPinCallback(final IbKeyBasePinFragment fragment) {
        fragment.setCallback(new IbKeyBasePinFragment.PinCallback() {
            @Override
            public void onPinEntered(String pin) {
                Bundle args = fragment.getArguments();
                IbKeyPinError error = validatePin(pin);
                if (error == IbKeyPinError.SUCCEED) {
                    onPinSucceeded(args.getInt(PIN_REQUEST_KEY), args.getInt(PIN_BACKSTACK_KEY, -1), pin);
                } else {
                    fragment.setState(error);
                }
            }
        });
    }

    private IbKeyPinError validatePin(String pin) {
        if (pin == null || pin.isEmpty()) {
            return IbKeyPinError.ERROR_MIN_LENGTH_FOUR;
        }
        return model != null ? model.getSettings().validatePin(pin) : IbKeyPinError.SUCCEED;
    }

    protected void onPinSucceeded(int requestId, int backStackId, String pin) {
        log.warning("PIN result for request " + requestId + " is not handled");
    }

    // ----- progress -----

    /**
     * Shows the progress indicator; false when it is already shown (a request is running).
     */
    protected boolean showProgress() {
        if (!noProgressFragment()) {
            return false;
        }
        android.support.v4.app.DialogFragment progress = new ProgressFragment();
        progress.setCancelable(false);
        progress.show(getFragmentManager(), PROGRESS_TAG);
        getFragmentManager().executePendingTransactions();
        return true;
    }

    protected void dismissProgress() {
        removeProgressFragment();
    }

    protected boolean noProgressFragment() {
        return getFragmentManager().findFragmentByTag(PROGRESS_TAG) == null;
    }

    protected void removeProgressFragment() {
        Fragment progress = getFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress instanceof android.support.v4.app.DialogFragment) {
            ((android.support.v4.app.DialogFragment) progress).dismissAllowingStateLoss();
        }
    }

    public static class ProgressFragment extends android.support.v4.app.DialogFragment {
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(ResourceLookup.getString(R.string.LOADING));
            return dialog;
        }
    }

    // ----- alerts -----

    protected int showAlert(int id, String title, String content, int iconRes, int positiveBtn, int negativeBtn) {
        return showAlert(id, false, title, content, iconRes, positiveBtn, negativeBtn);
    }

    protected int showAlert(int id, boolean back, String title, String content, int iconRes, int positiveBtn, int negativeBtn) {
        return showAlert(id, back, 0, false, title, content, null, iconRes, 0, positiveBtn, negativeBtn);
    }

    protected int showAlert(int id, int titleRes, boolean noNavIcon, String title, String content, String note, int iconRes, int positiveBtn, int negativeBtn) {
        return showAlert(id, false, titleRes, noNavIcon, title, content, note, iconRes, 0, positiveBtn, negativeBtn);
    }

    /**
     * Shows an alert screen in the container; its buttons come back through
     * {@link #onPositiveClick(int)} and {@link #onNegativeClick(int)}. Returns the back stack id
     * (-1 when not added to the back stack).
     */
    protected int showAlert(int id, boolean back, int titleRes, boolean noNavIcon, String title, String content, String note,
                            int iconRes, int iconTintAttr, int positiveBtn, int negativeBtn) {
        IbKeyAlertFragment alert = IbKeyAlertFragment.newInstance(id, titleRes, title, noNavIcon, content, note, iconRes, iconTintAttr, positiveBtn, negativeBtn);
        alert.setActionListener(this);
        return replaceFragment(alert, ALERT_TAG, back, ALERT_TAG + id);
    }

    protected int showResultAlert(String message, int id, boolean back) {
        return showAlert(id, back, ResourceLookup.getString(R.string.ERROR), message, IbKeyAlertFragment.getErrorIcon(), R.string.DONE, 0);
    }

    protected int showResult(int id, String title, String content, int iconRes, int positiveBtn, int negativeBtn) {
        return showAlert(id, true, title, content, iconRes, positiveBtn, negativeBtn);
    }

    protected int showRequestResult(int id, boolean back, int titleRes, String title, String content, String note, int iconRes, int positiveBtn, int negativeBtn) {
        return showAlert(id, back, titleRes, false, title, content, note, iconRes, 0, positiveBtn, negativeBtn);
    }

    protected int showError(IbKeyErrorInfo error, int id, boolean back, int titleRes, String title, int positiveBtn, int negativeBtn) {
        return showAlert(id, back, titleRes, false, title, error.getMessage(), null, IbKeyAlertFragment.getErrorIcon(), 0, positiveBtn, negativeBtn);
    }

    protected int handleError(IbKeyErrorInfo error, int id, String title, int positiveBtn, int negativeBtn) {
        return showError(error, id, false, 0, title, positiveBtn, negativeBtn);
    }

    protected int handleError(IbKeyErrorInfo error, int id, boolean back) {
        return showError(error, id, back, 0, ResourceLookup.getString(R.string.ERROR), R.string.DONE, 0);
    }

    protected int handleError(IbKeyErrorInfo error) {
        return handleError(error, 0, true);
    }

    /**
     * Alert buttons run down a chain of hooks, each passing on to the next by default: positive
     * onPositiveButtonClicked, onAlertButtonClicked, onError; negative onNegativeButtonClicked,
     * onErrorAction; then both onAlertDismissed, onAlertClosed, onNavigationAction,
     * onResultClosed, onErrorsRequested and onClosed, which closes the alert. A controller
     * overrides the hook it needs and hands the ids it does not handle to super.
     */
    @Override
    public void onPositiveClick(int alertId) {
        onPositiveButtonClicked(alertId);
    }

    @Override
    public void onNegativeClick(int alertId) {
        onNegativeButtonClicked(alertId);
    }

    public void onPositiveButtonClicked(int alertId) {
        onAlertButtonClicked(alertId);
    }

    public void onAlertButtonClicked(int alertId) {
        onError(alertId);
    }

    public void onError(int alertId) {
        onAlertDismissed(alertId);
    }

    public void onNegativeButtonClicked(int alertId) {
        onErrorAction(alertId);
    }

    public void onErrorAction(int alertId) {
        onAlertDismissed(alertId);
    }

    public void onAlertDismissed(int alertId) {
        onAlertClosed(alertId);
    }

    public void onAlertClosed(int alertId) {
        onNavigationAction(alertId);
    }

    public void onNavigationAction(int alertId) {
        onResultClosed(alertId);
    }

    public void onResultClosed(int alertId) {
        onErrorsRequested(alertId);
    }

    public void onErrorsRequested(int alertId) {
        onClosed(alertId);
    }

    /**
     * End of the alert-button chain: the alert is closed like a back press would close it.
     */
    public void onClosed(int alertId) {
        activity.onBackPressed();
    }

    // ----- confirm dialogs -----

    protected void showConfirmDialog(String title, String message, String positive, String negative) {
        showAlertDialog(title, message, positive, negative);
    }

    protected void showAlertDialog(String title, String message, String positive, String negative) {
        dismissAlertDialog();
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(AlertDialogFragment.createArguments(CONFIRM_DIALOG_ID, title, message, positive, negative));
        dialog.setListener(this);
        dialog.show(getFragmentManager(), CONFIRM_TAG);
        getFragmentManager().executePendingTransactions();
    }

    protected boolean isAlertDialogVisible() {
        return getFragmentManager().findFragmentByTag(CONFIRM_TAG) != null;
    }

    private void dismissAlertDialog() {
        Fragment dialog = getFragmentManager().findFragmentByTag(CONFIRM_TAG);
        if (dialog instanceof AlertDialogFragment) {
            ((AlertDialogFragment) dialog).dismiss();
        }
    }

    public void onDialogButtonClicked(int requestId, DialogInterface dialog, int whichButton) {
        log.warning("dialog " + requestId + " button " + whichButton + " is not handled");
    }

    public void onDialogCancelled(int requestId, DialogInterface dialog) {
    }

    public void onDialogDismissed(int requestId, DialogInterface dialog) {
    }
}
