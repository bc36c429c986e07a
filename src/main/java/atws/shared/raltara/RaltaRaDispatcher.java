package atws.shared.raltara;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.LogUtils;

/**
 * Setup of the push (RaltaRa) service: the service must be allowed to run in the background,
 * which means the app is exempt from battery optimizations.
 */
public class RaltaRaDispatcher {

    private static boolean setupDialogShown;

    private RaltaRaDispatcher() {
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The setup dialog is shown once per process while the app is still battery optimized; with
     * force it is shown again.
     */
    public static boolean shouldShowSetupDialog(Activity activity, boolean force) {
        if (activity == null || isIgnoringBatteryOptimizations(activity)) {
            return false;
        }
        if (setupDialogShown && !force) {
            return false;
        }
        setupDialogShown = true;
        return true;
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isIgnoringBatteryOptimizations(activity)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtils.logError("Battery optimization settings are not available", e);
            activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), requestCode);
        }
    }
}
