/*
 * Drives the debug screen: it builds an IbKeyDebugFragment, listens to its version, reset and
 * request-push clicks, and runs a push request through a RequestPushModel after a PIN is entered.
 * Version clicks feed a ThresholdTrigger that unlocks the reset button, and a confirmed reset
 * clears the model session and unregisters from push. A push request goes from the PIN prompt to
 * onPinSucceeded, then startRequestPush, then onResult, which shows a success or error result of
 * type 14. The back-stack id kept in requestPushBackStackId lets a back press pop the whole
 * request flow at once, and both it and the reset flag survive through the saved-state bundle.
 */
package atws.activity.ibkey.debug;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.ThresholdTrigger;

import atws.activity.ibkey.FragmentHostController;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyMessageHandler;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.RequestPushModel;
import atws.shared.lang.ResourceLookup;

import com.connection.util.Mapper;

/**
 * Controller for IB Key debug.
 */
public class IbKeyDebugController extends FragmentHostController implements IbKeyDebugFragment.IbKeyDebugListener, RequestPushModel.RequestPushListener {

    /**
     * Counts version clicks; stays null when reset was already allowed at setup, so later version
     * clicks do nothing.
     */
    private ThresholdTrigger resetTimer;
    /**
     * Whether the reset button is enabled; saved and restored under
     * IbKeyDebugController.allowResetIbKey.
     */
    private boolean resetAllowed;
    /**
     * Back-stack id where the push-request flow began, or -1 when no flow is open; the first id
     * recorded wins, since onResult only fills it while it is negative.
     */
    private int requestPushBackStackId;

    @Override
    protected BaseIbKeyModel hasValue() {
        return createModel();
    }

    @Override
    protected String getValue() {
        return RequestPushModel.TAG;
    }

    @Override
    protected Fragment onStartMigrateClicked() {
        return createFragment();
    }

    /**
     * Casts the host's new fragment and routes it through setupFragment, which in turn calls the
     * superclass initFragment, so the base setup still runs once.
     */
    @Override
    protected void initFragment(Fragment newFragment, Bundle savedInstanceState) {
        IbKeyDebugFragment fragment = (IbKeyDebugFragment) newFragment;
        setupFragment(fragment, savedInstanceState);
    }

    /**
     * A fresh start has no push flow open (-1); after recreation the id comes back under the same
     * key written in onSaveInstanceState.
     */
    protected IbKeyDebugController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        if (savedInstanceState == null) {
            requestPushBackStackId = -1;
        } else {
            requestPushBackStackId = savedInstanceState.getInt("IbKeyDebugController.requestPushBackStackId", -1);
        }
    }

    protected IbKeyDebugFragment createFragment() {
        // Title resource 0, the fixed version string and the API identifier; the request-push
        // button is offered only when the model config holds a GcmRegistrationId preference.
        return IbKeyDebugFragment.newInstance(
                0, "8.4.54", BaseIbKeyModel.getApiIdentifier(), ((RequestPushModel) getModel()).getConfig().getPref("GcmRegistrationId") != null);
    }

    protected void setupFragment(IbKeyDebugFragment fragment, Bundle savedInstanceState) {
        fragment.setListener(this);
        // Reset permission is restored from saved state and defaults to false on a fresh start.
        if (savedInstanceState == null) {
            resetAllowed = false;
        } else {
            resetAllowed = savedInstanceState.getBoolean("IbKeyDebugController.allowResetIbKey");
        }
        fragment.setResetAllowed(resetAllowed);
        // The trigger is built with 5 and 2000L; its callback sets the flag and, when
        // regenerateTransactionId() returns a fragment, enables that fragment's reset button.
        if (!resetAllowed) {
            // reset becomes available after repeated clicks on the version button
            resetTimer = new ThresholdTrigger(5, new Runnable() {
                @Override
                public void run() {
                    resetAllowed = true;
                    if (regenerateTransactionId() != null) {
                        ((IbKeyDebugFragment) regenerateTransactionId()).setResetAllowed(resetAllowed);
                    }
                }
            }, 2000L);
        }
        // Calls the superclass version directly; calling this class's initFragment would loop back
        // into setupFragment.
        super.initFragment(fragment, savedInstanceState);
    }

    protected RequestPushModel createModel() {
        return getModels().getRequestPushModel(getModelKey());
    }

    @Override
    protected void registerListener() {
        ((RequestPushModel) getModel()).setListener(this);
    }

    @Override
    protected void unregisterListener() {
        ((RequestPushModel) getModel()).setListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("IbKeyDebugController.requestPushBackStackId", requestPushBackStackId);
        outState.putBoolean("IbKeyDebugController.allowResetIbKey", resetAllowed);
    }

    @Override
    public IbKeyFragmentController.BackPressResult handleBackPressed() {
        IbKeyFragmentController.BackPressResult res = super.handleBackPressed();
        if (!res.handled) {
            if (getTopFragmentType() == 14) {
                if (requestPushBackStackId >= 0) {
                    getFragmentManager().popBackStack(requestPushBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    requestPushBackStackId = -1;
                    res = IbKeyFragmentController.BackPressResult.HANDLED_AND_NOTBACK;
                } else {
                    res = IbKeyFragmentController.BackPressResult.HANDLED_AND_BACK;
                }
            } else {
                res = IbKeyFragmentController.BackPressResult.NOTHANDLED_AND_BACK;
            }
        }
        return res;
    }

    @Override
    protected void onPinSucceeded(int requestId, int backStackId, final String pin) {
        // An existing progress fragment means a request is already running, so a second PIN result
        // from fast clicks is dropped with a warning.
        if (noProgressFragment()) {
            requestPushBackStackId = backStackId;
            // The model is replaced through updateModel, and the mapper re-attaches this
            // controller as listener before startRequestPush so onResult reaches it.
            setModel((RequestPushModel) updateModel(getModel(), new Mapper<RequestPushModel, Boolean>() {
                @Override
                public Boolean apply(RequestPushModel map) {
                    map.setListener(IbKeyDebugController.this);
                    return true;
                }
            }));
            ((RequestPushModel) getModel()).startRequestPush(pin);
        } else {
            log.warning("IbKeyDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?");
        }
    }

    /**
     * Runs after the reset is confirmed: clears the session, unregisters from push messages, then
     * shows a type-15 result with a warning icon.
     */
    private void showResetSuccess() {
        ((RequestPushModel) getModel()).clearSession();
        IbKeyMessageHandler.unregisterFromPush();
        showResult(15, ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}"),
                ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}"),
                IbKeyAlertFragment.getWarningIcon(), R.string.DONE, 0);
    }

    @Override
    public void onDialogButtonClicked(int requestId, DialogInterface dialog, int whichButton) {
        // Positive confirms the reset, negative closes the dialog with no change, and any other
        // button is logged as an error.
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                showResetSuccess();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                return;
            default:
                log.error("non supported: " + whichButton);
        }
    }

    @Override
    public void onResultClosed(int fragmentType) {
        // Closing either the push result (14) or the reset result (15) goes through the activity's
        // back press instead of the superclass handling.
        if (fragmentType == 14 || fragmentType == 15) {
            getActivity().onBackPressed();
        } else {
            super.onResultClosed(fragmentType);
        }
    }

    @Override
    public void onVersionClicked() {
        if (resetTimer != null) {
            resetTimer.hit();
        }
    }

    @Override
    public void onResetClicked() {
        showConfirmDialog(
                ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}"),
                ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}"),
                ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}"),
                ResourceLookup.getString(R.string.CANCEL));
    }

    @Override
    public void onRequestPushClicked() {
        // Opens a PIN prompt with request id 6 for the push request.
        showPinRequest(6, true, R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, R.string.SUBMIT, true, null);
    }

    @Override
    public void onResult(BaseIbKeyModel.ActionResult result) {
        // A null result is ignored. Otherwise the progress fragment is removed and a success
        // result is shown when the result has no value, or an error built from its value when it
        // has one; both use type 14.
        if (result != null) {
            removeProgressFragment();
            int backStackId;
            if (!result.hasValue()) {
                backStackId = showRequestResult(14, true,
                        R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                        ResourceLookup.getString(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_TITLE),
                        ResourceLookup.getStringWithArg(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}"),
                        null, IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, 0);
            } else {
                backStackId = showError(result.getValue(), 14, true,
                        R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL, ResourceLookup.getString(R.string.ERROR),
                        R.string.DONE, 0);
            }
            // Keeps the id recorded in onPinSucceeded when set, so a later back press pops back to
            // the start of the flow and not just the result.
            if (requestPushBackStackId < 0) {
                requestPushBackStackId = backStackId;
            }
        }
    }
}
