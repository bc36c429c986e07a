/*
 * Gates picture-in-picture and manages this app's own tasks around it. isPipSupported combines an
 * API-level check, the device feature and a simulation flag. findAppTask uses it as a guard, so
 * both task methods do nothing when it is false. Tasks are matched by whether their base activity
 * contains a class name: one method brings forward the first task that does not match, the other
 * finishes and removes the first task that does. pipEnabled is a separate static switch,
 * independent of isPipSupported.
 */
package atws.shared.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.SimulationFlag;

import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.Predicate;

import java.util.List;

public class PipHelper {
    private static boolean pipEnabled;

    public static final SimulationFlag pipFeature = new SimulationFlag("Video PIP");

    public static boolean isPipSupported() {
        // Requires API 26 or later. The version check comes first, so the package-manager lookup
        // runs only on those versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ComponentLocator.getAppSettings().getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && pipFeature.isEnabled(true);
    }

    public static boolean isPipEnabled() {
        return pipEnabled;
    }
    public static void setPipEnabled(boolean pipEnabled) {
        PipHelper.pipEnabled = pipEnabled;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void moveOtherTaskToFront(final Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new Predicate<ActivityManager.AppTask>() {
            @Override
            public boolean test(ActivityManager.AppTask appTask) {
                // toShortString includes the full class name, so this is a substring match on it.
                // Tasks without a base activity are never chosen by either method.
                return appTask.getTaskInfo().baseActivity != null && !appTask.getTaskInfo().baseActivity.toShortString().contains(activityClass.getName());
            }
        });
        if (appTask != null) {
            appTask.moveToFront();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void finishTaskForClass(final Class activityClass) {
        AppTask appTask = findAppTask(new Predicate<AppTask>() {
            @Override
            public boolean test(AppTask appTask) {
                return appTask.getTaskInfo().baseActivity != null && appTask.getTaskInfo().baseActivity.toShortString().contains(activityClass.getName());
            }
        });
        if (appTask != null) {
            appTask.finishAndRemoveTask();
        }
    }

    private static AppTask findAppTask(Predicate<AppTask> predicate) {
        AppTask appTask = null;
        if (isPipSupported()) {
            ActivityManager am = (ActivityManager) ComponentLocator.getAppSettings().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            for (int i = 0; i < tasks.size(); i++) {
                appTask = tasks.get(i);
                if (predicate.test(appTask)) {
                    return appTask;
                }
            }
        }

        return null;
    }
}
