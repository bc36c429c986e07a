/*
 * Keeps the foreground activity and its class in static fields that any code can read without an
 * instance, and maps numeric dialog ids to the shared dialog factories. The activity setter is
 * protected, so only this package and subclasses write it, while the class setter is public.
 */
package atws.shared.app2;

import android.app.Activity;
import android.app.Dialog;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.quotes.FutureRollDialog;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;

public class ActivityTracker {
    /**
     * Static state shared by the whole process: null until first set, afterwards whatever the last
     * setter call stored.
     */
    private static Activity currentActivity;
    private static Class<Activity> currentActivityClass;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Same as getCurrentActivity: the activity in front. */
    public static Activity topActivity() {
        return currentActivity;
    }

    public static Class<Activity> getCurrentActivityClass() {
        return currentActivityClass;
    }

    protected static void setCurrentActivity(Activity currentActivity) {
        ActivityTracker.currentActivity = currentActivity;
    }

    public static void setCurrentActivityClass(Class<Activity> currentActivityClass) {
        ActivityTracker.currentActivityClass = currentActivityClass;
    }

    /**
     * Returns a new dialog from the factory that owns it for a known id, and null for any other
     * id, so callers must handle null; for example id 10 gives the error-report progress dialog
     * and id 46 the login progress dialog.
     */
    public Dialog createDialog(int dialogId, Activity activity) {
        final Dialog rc;
        switch (dialogId) {
            case 45:
                rc = LoginDialogs.createWaitDialog(activity);
                break;
            case 9:
                rc = ErrorReportUploader.createReporter(activity);
                break;
            case 10:
                rc = ErrorReportUploader.createProgressDialog(activity);
                break;
            case 46:
                rc = LoginDialogs.createProgressDialog(activity);
                break;
            case 48:
                rc = SsoAuthenticator.createErrorDialog(activity);
                break;
            case 76:
                // The pending message is read from StatefulActivityBinder when the dialog is
                // built, so it must be stored before this id is requested.
                rc = ViewUtils.createDialog(activity, 76, StatefulActivityBinder.getPendingMessage());
                break;
            case 60:
                rc = FutureRollDialog.create(activity);
                break;
            default:
                rc = null;
        }
        return rc;
    }
}
