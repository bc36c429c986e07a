package atws.activity.ibkey.custverify;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;

/**
 * Opened from the customer verification notification; the request travels in the
 * "atws.customer_verification.params" bundle (custVerifyCode, timestampForHash, userId).
 */
public class IbKeyCustomerVerificationActivity extends IbKeyBaseActivity {

    static final String PARAMS = "atws.customer_verification.params";

    /**
     * Opened from a notification, possibly with no trading session.
     */
    @Override
    protected boolean isStandalone() {
        return true;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyCustomerVerificationController(savedInstanceState, activity, containerId, getIntent().getBundleExtra(PARAMS));
    }
}
