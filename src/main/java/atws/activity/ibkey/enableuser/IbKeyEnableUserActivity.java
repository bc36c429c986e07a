/*
 * Activity that hosts the enable-user flow, whose fragments are driven by an
 * IbKeyEnableUserController. Streamline mode travels as the STREAMLINE_MODE intent extra set by
 * start, and the fragments query it through isStreamlineMode. The title is chosen before the base
 * onCreateInternal runs.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.IbKeyClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.shared.app2.ComponentLocator;

public class IbKeyEnableUserActivity extends IbKeyBaseActivity {

    /**
     * Global override: while this is true, isStreamlineMode reports true whatever the intent says.
     */
    public static boolean streamlineForced = false;

    @Override
    protected IbKeyFragmentController createController(Bundle savedInstanceState, IbKeyBaseActivity activity, int flowFragmentId) {
        return createEnableUserController(savedInstanceState, activity, flowFragmentId);
    }

    public static boolean isStreamlineMode(Activity activity) {
        // A missing extra reads as false, so an intent that did not come from start means
        // non-streamline mode unless streamlineForced is set.
        return streamlineForced || activity.getIntent().getBooleanExtra("STREAMLINE_MODE", false);
    }

    public static void start(Context context, boolean isStreamline) {
        Intent i = new Intent(context, IbKeyEnableUserActivity.class);
        i.putExtra("STREAMLINE_MODE", isStreamline);
        context.startActivity(i);
    }

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setTitle(getTitleResId());
        super.onCreateInternal(savedInstanceState);
    }

    /**
     * Returns ADD_USER when IbKeyClient.isAppActivatedLite2 reports true for the current online
     * state and platform accessor, and IBKEY_ENABLE_USER otherwise.
     */
    public static int getTitleResId() {
        IbKeyPlatformAccessor accessor = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getContext());
        boolean isOnline = BaseIbKeyModel.isOnline();
        return IbKeyClient.isAppActivatedLite2(isOnline, accessor) ? R.string.ADD_USER : R.string.IBKEY_ENABLE_USER;
    }

    /**
     * Factory hook called from createController, so a subclass can supply its own controller.
     */
    protected IbKeyEnableUserController createEnableUserController(
            Bundle savedInstanceState, IbKeyBaseActivity fragmentActivity, int flowFragmentId) {
        return new IbKeyEnableUserController(savedInstanceState, fragmentActivity, flowFragmentId);
    }
}
