package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;

import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.AppPreferences;

/**
 * Activity for IB Key recovery after the device uuid has changed.
 */
public class IbKeyUuidRecoveryActivity extends IbKeyBaseActivity {
	
    /**
     * Creates intent to launch IB Key recovery.
     * @param fallbackActivationDialog true if it need to return to activation dialog when recovery process fails
     */
    public static Intent createIntent(Context context, boolean fallbackActivationDialog) {
        // Arguments travel as a nested bundle under a fully qualified key, which the controller
        // reads back as extras.
        final Intent intent = new Intent(context, IbKeyUuidRecoveryActivity.class);
        intent.putExtra("atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity.Arguments", LocalDataDeletedRecoveryController.createFallbackArguments(fallbackActivationDialog));
        return intent;
    }

    public static void start(final Context context, final boolean startActivationForm) {
        context.startActivity(createIntent(context, startActivationForm));
    }

    @Override
    protected IbKeyFragmentController createFragmentController(final Bundle bundle, final IbKeyBaseActivity activity, final int containerId) {
        // If the activity was launched without createIntent, this extra is null and the controller
        // receives null extras.
        final Bundle extras = getIntent().getBundleExtra("atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity.Arguments");
        return new UuidChangedRecoveryController(bundle, activity, containerId, extras);
    }

    /**
     * Restarts the app when the uuid has changed, otherwise logs the failure.
     */
    @Override
    protected void verifyUuidChanged() {
        if (AppPreferences.INSTANCE.isUuidChanged()) {
            CrashHandler.getInstance().restartAppWithDelay(true, false);
        } else {
            LogUtils.logFailure("IbKeyUuidRecoveryActivity wanted to be opened while aTWS was incorrectly started, but Config.isUuidChanged() is false. It is impossible, because IbKeyUuidRecoveryActivity started after Config.isUuidChanged() is set to true.");
        }
    }

}
