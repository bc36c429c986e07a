package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import app.LogUtils;

/**
 * A dialog that belongs to an activity: it is not shown once that activity is finishing or
 * destroyed, nor dismissed once it is destroyed, which would otherwise throw a window leak or bad token error.
 */
public class ActivityAwareDialog extends Dialog {

    public ActivityAwareDialog(Context context) {
        super(context);
        Activity activity = findActivity(context);
        if (activity != null) {
            setOwnerActivity(activity);
        }
    }

    public ActivityAwareDialog(Context context, int themeResId) {
        super(context, themeResId);
        Activity activity = findActivity(context);
        if (activity != null) {
            setOwnerActivity(activity);
        }
    }

    /**
     * True when the context is (or wraps) an activity that is finishing or destroyed.
     */
    public static boolean isActivityFinished(Context context) {
        Activity activity = findActivity(context);
        return activity != null && (activity.isFinishing() || activity.isDestroyed());
    }

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : null;
        }
        return null;
    }

    @Override
    public void show() {
        if (isActivityFinished(getContext())) {
            LogUtils.logValue("ActivityAwareDialog: activity is finished, dialog is not shown", true);
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        Activity activity = findActivity(getContext());
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        super.dismiss();
    }
}
