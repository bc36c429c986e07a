/*
 * Starts and hosts the recovery flow, whose fragments are driven by a
 * LocalDataDeletedRecoveryController. createIntent packs the controller's fallback arguments for
 * the chosen streamline mode into one Bundle extra, and createController unpacks it when the
 * activity builds its controller. The title depends on whether IbKeyMigration reports recovery
 * from standalone.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.ibkey.model.IbKeyMigration;
import atws.shared.lang.ResourceLookup;

public class IbKeyRecoveryActivity extends IbKeyBaseActivity {

    /**
     * Key for the argument bundle built by LocalDataDeletedRecoveryController.createFallbackArguments.
     */
    private static final String EXTRA_ARGUMENTS = "atws.activity.ibkey.enableuser.Arguments";

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        // The title is set after the base setup here, whereas IbKeyEnableUserActivity sets its
        // title before.
        super.onCreateInternal(savedInstanceState);
        String recoveryTitle;
        if (IbKeyMigration.isRecoveryFromStandalone()) {
            recoveryTitle = ResourceLookup.getString(R.string.IBKEY_MIGRATE);
        } else {
            recoveryTitle = ResourceLookup.getString(R.string.IBKEY_RECOVERY_TITLE);
        }
        setTitle(recoveryTitle);
    }

    /**
     * Start through this method rather than with a bare Intent, because createController expects
     * the argument Bundle under EXTRA_ARGUMENTS.
     */
    public static Intent createIntent(Context context, boolean isStreamlineMode) {
        Intent intent = new Intent(context, IbKeyRecoveryActivity.class);
        Bundle argsBundle = LocalDataDeletedRecoveryController.createFallbackArguments(isStreamlineMode);
        intent.putExtra(EXTRA_ARGUMENTS, argsBundle);
        return intent;
    }

    public static void start(Context context, boolean isStreamlineMode) {
        context.startActivity(createIntent(context, isStreamlineMode));
    }

    @Override
    protected IbKeyFragmentController createController(
            Bundle savedInstanceState, IbKeyBaseActivity activity, int flowFragmentId) {
        // Reads the Bundle placed by createIntent; if the activity was started without it,
        // getBundleExtra returns null and null is passed to the controller.
        Bundle extras = getIntent().getBundleExtra(EXTRA_ARGUMENTS);
        return new LocalDataDeletedRecoveryController(savedInstanceState, activity, flowFragmentId, extras);
    }
}
