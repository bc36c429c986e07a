/*
 * Runs the Change PIN form and its model. The form sends the four entered values to onChangePin,
 * which checks each one with the model's settings and shows every field's status. When all four
 * pass, it starts the change on the model. The model's answer comes back through onActionResult,
 * which closes the progress, clears both PIN fields and shows an error or success alert. Closing
 * the success alert finishes the activity. The base class handles attaching the listener through
 * registerListener and unregisterListener.
 */
package atws.activity.ibkey.changepin;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.IbKeyErrorLookup;
import atws.ibkey.IbKeyPinError;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.ChangePinModel;
import atws.ibkey.model.callback.ResultCallback;
import atws.shared.lang.ResourceLookup;

import com.connection.util.Mapper;

/**
 * Changes the IB Key PIN: checks the form, runs the change on the model and shows the outcome.
 * After success the screen closes with the alert; after an error the form is shown again.
 */
class IbKeyChangePinController extends IbKeyFragmentController<ChangePinModel>
        implements IbKeyChangePinFragment.ChangePinListener, ResultCallback {

    /**
     * Tag of the form fragment, used to find it again after the activity is recreated.
     */
    private static final String FORM_TAG = "changePin";
    /**
     * Alert ids that onAlertClosed uses to tell success from failure.
     */
    private static final int SUCCESS_ALERT = 1;
    private static final int ERROR_ALERT = 2;

    private IbKeyChangePinFragment form;

    IbKeyChangePinController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        // Reusing the tagged fragment stops a second form from being added on top after
        // recreation.
        form = (IbKeyChangePinFragment) getFragmentManager().findFragmentByTag(FORM_TAG);
        if (form == null) {
            form = new IbKeyChangePinFragment();
            getFragmentManager().beginTransaction().add(containerId, form, FORM_TAG).commit();
        }
        // Set on every construction, because the reused fragment still refers to the controller of
        // the old activity.
        form.setListener(this);
    }

    @Override
    protected String getValue() {
        return ChangePinModel.channelTag;
    }

    @Override
    protected ChangePinModel hasValue() {
        // Returns the ChangePinModel that getStrings() holds for this controller's transaction id.
        return getStrings().getChangePinModel(getTransactionId());
    }

    @Override
    protected void registerListener() {
        getModel().setListener(this);
    }

    @Override
    protected void unregisterListener() {
        getModel().setListener(null);
    }

    @Override
    public void onChangePin(String userName, String password, String currentPin, String newPin) {
        // All four values are checked and shown even when an earlier one fails, so the user sees
        // every error at once.
        IbKeyErrorLookup validator = getModel().getSettings();
        IbKeyPinError userNameStatus = validator.validateUsername(userName);
        IbKeyPinError passwordStatus = validator.validatePassword(password);
        IbKeyPinError currentPinStatus = validator.validatePin(currentPin);
        IbKeyPinError newPinStatus = validator.validatePin(newPin);
        // The new PIN must differ from the current one, but only when it is valid by itself. For
        // example, current "1234" and new "1234" become ERROR_PIN_SHOULD_NOT_MATCH.
        if (newPinStatus == IbKeyPinError.SUCCEED && newPin.equals(currentPin)) {
            newPinStatus = IbKeyPinError.ERROR_PIN_SHOULD_NOT_MATCH;
        }
        form.showUserNameStatus(userNameStatus);
        form.showPasswordStatus(passwordStatus);
        form.showCurrentPinStatus(currentPinStatus);
        form.showNewPinStatus(newPinStatus);
        if (userNameStatus == IbKeyPinError.SUCCEED && passwordStatus == IbKeyPinError.SUCCEED
                && currentPinStatus == IbKeyPinError.SUCCEED && newPinStatus == IbKeyPinError.SUCCEED) {
            // showProgress() returning false means a request is already running. The repeated
            // submit is dropped instead of starting a second change.
            if (showProgress()) {
                // The model the mapper is applied to gets this controller as its listener before
                // startChangePin runs, so its result reaches onActionResult.
                setModel(refreshModelIfNeeded(getModel(), new Mapper<ChangePinModel, Boolean>() {
                    @Override
                    public Boolean apply(ChangePinModel model) {
                        model.setListener(IbKeyChangePinController.this);
                        return true;
                    }
                }));
                getModel().startChangePin(userName, password, currentPin, newPin);
            } else {
                log.warning("IbKeyChangePinController.onChangePin() ignored - progress shown");
            }
        }
    }

    /**
     * Both outcomes clear the PINs, so a failed attempt never leaves old PINs filled in. The user
     * name and password stay.
     */
    @Override
    public void onActionResult(BaseIbKeyModel.ActionResult result) {
        // A null result means nothing was pending when the listener was attached.
        if (result != null) {
            dismissProgress();
            form.clearPins();
            if (result.hasValue()) {
                showError(result.getValue(), ERROR_ALERT, true, 0, ResourceLookup.getString(R.string.IBKEY_ERROR_PIN_CHANGE_FAILED), R.string.DONE, 0);
            } else {
                showAlert(SUCCESS_ALERT, true, ResourceLookup.getString(R.string.CHANGE) + " " + ResourceLookup.getString(R.string.IBKEY_PIN),
                        null, IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, 0);
            }
        }
    }

    @Override
    public void onAlertClosed(int alertId) {
        if (alertId == SUCCESS_ALERT) {
            getActivity().finish();
        } else {
            // The error alert and any other alert go to the base handling; only SUCCESS_ALERT
            // finishes the activity.
            super.onAlertClosed(alertId);
        }
    }
}
