/*
 * Places an IbKeyErrorsFragment in the activity's container under the tag "errors" and sets itself
 * as the fragment's listener, so a selected error is passed to handleError. After recreation it
 * finds the existing "errors" and "alert" fragments by tag and re-attaches itself to them instead
 * of adding new ones. A back press the base class leaves unhandled, while the list fragment is
 * missing or not added, puts the list back without a back stack entry and reports
 * HANDLED_AND_NOTBACK.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.model.BaseIbKeyModel;

class IbKeyErrorsController extends IbKeyFragmentController implements IbKeyErrorsFragment.ErrorSelectListener {

    /**
     * The registered id is what getValue reports for this controller.
     */
    private static final String TAG = BaseIbKeyModel.registerId("DBG_ERROR");

    private IbKeyErrorsFragment errorsFragment;
    private IbKeyAlertFragment alertFragment;

    @Override
    protected String getValue() {
        return TAG;
    }

    @Override
    protected BaseIbKeyModel hasValue() {
        return null;
    }

    @Override
    protected void onShow() {
    }

    @Override
    protected void onHide() {
    }

    IbKeyErrorsController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        // Only a fresh start adds the fragment. On restore the fragment manager has already
        // recreated it, and adding it again would show a second list.
        if (savedInstanceState == null) {
            errorsFragment = new IbKeyErrorsFragment();
            getFragmentManager().beginTransaction().add(containerId, errorsFragment, "errors").commit();
        } else {
            FragmentManager fm = getFragmentManager();
            errorsFragment = (IbKeyErrorsFragment) fm.findFragmentByTag("errors");
            alertFragment = (IbKeyAlertFragment) fm.findFragmentByTag("alert");

            if (alertFragment != null) {
                // The listener is a plain field and is not kept in saved state, so restored
                // fragments must be given this controller again.
                alertFragment.lookupModel(this);
            }
        }
        if (errorsFragment != null) {
            errorsFragment.lookupModel(this);
        }
    }

    @Override
    public BackPressResult handleBackPressed() {
        BackPressResult result = super.handleBackPressed();
        // Acts only when the base class did not handle the press and the list is absent or
        // detached; otherwise the base result is returned unchanged.
        if (!result.handled && ( errorsFragment == null || !errorsFragment.isAdded() )) {
            regenerateTransactionId();
            result = BackPressResult.HANDLED_AND_NOTBACK;
        }

        return result;
    }

    private void regenerateTransactionId() {
        // Creates the list lazily when none was found on restore, and wires the listener before
        // showing it.
        if (errorsFragment == null) {
            errorsFragment = new IbKeyErrorsFragment();
            errorsFragment.lookupModel(this);
        }
        replaceFragmentWithoutBackStack(errorsFragment, "errors");
    }

    @Override
    public void onClosed(int resultCode) {
    }

    @Override
    public void onErrorSelected(IbKeyErrorInfo errorInfo) {
        handleError(errorInfo);
    }

    @Override
    public void onErrorsRequested(int error) {
        // The error code argument is ignored; the request only re-shows the error list.
        regenerateTransactionId();
    }

}
