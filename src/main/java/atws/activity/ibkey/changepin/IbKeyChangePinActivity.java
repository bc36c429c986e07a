/*
 * Opens the Change PIN screen of IB Key. The activity sets the screen title, lets the user go
 * back, and hands the work to an IbKeyChangePinController. That controller's fragment form is
 * placed in the container the base activity supplies.
 */
package atws.activity.ibkey.changepin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.lang.ResourceLookup;

/**
 * IB Key > Change PIN.
 */
public class IbKeyChangePinActivity extends IbKeyBaseActivity {

    /**
     * Starts this screen from any context with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, IbKeyChangePinActivity.class));
    }

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        // The title joins the CHANGE and IBKEY_PIN strings with a space, the same text the success
        // alert and the new-PIN hint use.
        setTitle(ResourceLookup.getString(R.string.CHANGE) + " " + ResourceLookup.getString(R.string.IBKEY_PIN));
        super.onCreateInternal(savedInstanceState);
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    /**
     * A new controller is created each time the activity is created; savedInstanceState lets it
     * find the form that is already attached.
     */
    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int containerId) {
        return new IbKeyChangePinController(savedInstanceState, activity, containerId);
    }
}
