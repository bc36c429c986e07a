/*
 * Handles a customer verification request. The constructor asks for the IB Key PIN. onPinSucceeded
 * passes that PIN to the model together with the timestampForHash, custVerifyCode and userId
 * values from the request bundle. The model answers through onResult, which closes the progress
 * and shows one alert on error or success. Closing that alert ends the activity.
 */
package atws.activity.ibkey.custverify;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.CustomerVerificationModel;
import atws.shared.lang.ResourceLookup;

import com.connection.util.Mapper;

/**
 * Answers a customer verification request that arrived by push: the user confirms it with the
 * IB Key PIN, which signs the request's code, time and user id for the service.
 */
class IbKeyCustomerVerificationController extends IbKeyFragmentController<CustomerVerificationModel>
        implements CustomerVerificationModel.CustomerVerificationListener {

    /**
     * Id of the PIN prompt, checked in onPinSucceeded, and id shared by the error and success
     * alerts.
     */
    private static final int PIN_REQUEST = 1;
    private static final int RESULT_ALERT = 2;

    IbKeyCustomerVerificationController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId, Bundle request) {
        super(savedInstanceState, activity, containerId, request);
        // The PIN is asked for only on first creation. After recreation the prompt already on
        // screen is kept rather than shown twice.
        if (savedInstanceState == null) {
            requestPin(PIN_REQUEST, false, R.string.VERIFICATION, R.string.VERIFICATION_RECEIVED, R.string.VERIFY);
        }
    }

    @Override
    protected String getValue() {
        return CustomerVerificationModel.TAG;
    }

    @Override
    protected CustomerVerificationModel hasValue() {
        // Returns the CustomerVerificationModel that getStrings() holds for this controller's
        // transaction id.
        return getStrings().getCustomerVerificationModel(getTransactionId());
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
    protected void onPinSucceeded(int requestId, int backStackId, String pin) {
        // PINs entered for any other request id are passed to the base class.
        if (requestId != PIN_REQUEST) {
            super.onPinSucceeded(requestId, backStackId, pin);
        } else if (showProgress()) {
            setModel(refreshModelIfNeeded(getModel(), new Mapper<CustomerVerificationModel, Boolean>() {
                @Override
                public Boolean apply(CustomerVerificationModel model) {
                    model.setListener(IbKeyCustomerVerificationController.this);
                    return true;
                }
            }));
            // getExtras() is the request bundle the constructor received, read here by key.
            Bundle request = getExtras();
            getModel().startVerification(pin, request.getString("timestampForHash"), request.getString("custVerifyCode"), request.getString("userId"));
        } else {
            log.warning("IbKeyCustomerVerificationController PIN ignored - progress shown");
        }
    }

    @Override
    public void onResult(BaseIbKeyModel.ActionResult result) {
        // A null result means nothing was pending when the listener was attached.
        if (result != null) {
            dismissProgress();
            if (result.hasValue()) {
                showError(result.getValue(), RESULT_ALERT, false, 0, ResourceLookup.getString(R.string.ERROR), R.string.DONE, 0);
            } else {
                showAlert(RESULT_ALERT, ResourceLookup.getString(R.string.VERIFICATION), null, IbKeyAlertFragment.getSuccessIcon(), R.string.DONE, 0);
            }
        }
    }

    @Override
    public void onAlertClosed(int alertId) {
        // Error and success both use RESULT_ALERT, so closing either one ends the activity.
        if (alertId == RESULT_ALERT) {
            getActivity().finish();
        } else {
            super.onAlertClosed(alertId);
        }
    }
}
