package atws.shared.activity.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import atws.shared.activity.login.LoginActLogic;

import java.util.List;

public class DemoAutoLogin {

    public static final String AUTOLOGIN_REQUEST_PARAM = "atws.demo.auto.login";

    /**
     * The auto-login flag is copied to the outgoing intent only when the calling activity was
     * itself started for the demo.
     */
    public static void addDemoAutoLoginExtra(Activity fromActivity, Intent withIntent) {
        if (isDemoActivity(fromActivity)) {
            withIntent.putExtra(AUTOLOGIN_REQUEST_PARAM, true);
        }
    }

    public static boolean isDemoActivity(Activity activity) {
        return isDemoIntent(activity.getIntent());
    }

    /**
     * A null intent is never a demo intent; otherwise either the data string prefix or the boolean
     * extra is enough.
     */
    public static boolean isDemoIntent(Intent intent) {
        return intent != null && ((intent.getDataString() != null && intent.getDataString().startsWith("demo.broker.example")) || intent.getBooleanExtra(AUTOLOGIN_REQUEST_PARAM, false));
    }

    /**
     * Determine if current activity is part of multi-activity task.
     * @param activity current activity.
     * @return true if a running task based on our package has more than one activity.
     */
    public static boolean hasMultiActivityTask(Activity activity) {
        // True when any task whose base activity is in this package holds more than one activity;
        // a run of single-activity tasks gives false.
        boolean result = false;
        ActivityManager myAM = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = myAM.getRunningTasks(600);
        if (!runningTasks.isEmpty()) {
            String packageName = activity.getPackageName();
            Log.i("aTws", "Scanning running tasks. size:" + runningTasks.size());
            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                if (packageName.equals(task.baseActivity.getPackageName())) {
                    Log.i("aTws", "Mine task found. activities count:" + task.numActivities + " running activities count:" + task.numRunning + " topActivity:" + task.topActivity);
                    result = result || task.numActivities > 1;
                }
            }
        }
        return result;
    }

    /**
     * Records the current time as the demo auto-login request time if the intent is a demo intent.
     *
     * @param callerIntent - Intent received by the calling activity.
     */
    public static void recordDemoLoginTime(Intent callerIntent) {
        // The time is stored only for demo intents, so other launches leave the last demo login
        // time unchanged.
        if (DemoAutoLogin.isDemoIntent(callerIntent)) {
            Log.w("aTws", "setting demoAutoLoginRequestTime...");
            LoginActLogic.setLastDemoLoginTime(System.currentTimeMillis());
        }
    }
}
