package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import app.LogUtils;

/**
 * Restarts screens and tells which screen an activity is.
 */
public class ActivityNavigator {

    private static final ActivityNavigator INSTANCE = new ActivityNavigator();

    public static ActivityNavigator instance() {
        return INSTANCE;
    }

    private ActivityNavigator() {
    }

    public static boolean isActivityOf(Activity activity, Class activityClass) {
        return CollapseManager.isActivityOf(activity, activityClass);
    }

    /**
     * Finishes the activity and starts it again with the intent it was started with, so it is
     * built anew for the current access mode. The logic, when given, is the screen logic whose
     * state the restarted screen takes over; it is only logged here.
     */
    public void restart(Activity activity, Object logic) {
        LogUtils.logRecord("restart activity " + activity + (logic == null ? "" : " logic=" + logic));
        Intent intent = new Intent(activity.getIntent());
        intent.setClass(activity, activity.getClass());
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
