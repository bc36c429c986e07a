/*
 * Wraps AlertDialog so that show and dismiss do nothing once the owning context reports its
 * receiver finished. show also requires a non-finishing activity found from the context. setView
 * records the content view, so findViewById searches it first and dismiss can release its views
 * before closing. A framework lookup that throws AndroidRuntimeException is logged and returns
 * null instead of propagating.
 */
package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import app.LogUtils;

import atws.shared.activity.base.ReceiverProvider;
import atws.shared.util.ViewUtils;

/**
 * Android implementation of safe dialog which suppresses any errors
 * related to already disposed view(s)
 */
public class SafeAlertDialog extends AlertDialog {

    /**
     * Set only through setView; null for dialogs built without a custom view.
     */
    private View contentView;

    protected View getContentView() {
        return contentView;
    }

    public SafeAlertDialog(Context context) {
        super(context);
    }

    public SafeAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        contentView = view;
    }

    @Override
    public View findViewById(int id) {
        // Searches the custom content view first and falls back to the dialog's own lookup only
        // when nothing is found there.
        View result = null;
        if (contentView != null) {
            result = contentView.findViewById(id);
        }
        if (result == null) {
            try {
                result = super.findViewById(id);
            } catch (AndroidRuntimeException e) {
                LogUtils.logFailure(e.getMessage());
            }
        }
        return result;
    }

    @Override
    public void dismiss() {
        // When the activity has finished, neither the view release nor the framework dismiss runs.
        if (!isActivityFinished()) {
            ViewUtils.releaseViews(getContentView());
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (!isActivityFinished()) {
            // Both the receiver check and the activity's isFinishing must pass before the window
            // is shown.
            Activity parentActivity = ViewUtils.findActivity(getContext());
            if (parentActivity != null && !parentActivity.isFinishing()) {
                super.show();
                Window window = getWindow();
                if (window != null) {
                    // Runs after super.show, once the window and its decor view exist.
                    ViewUtils.prepareView(window.getDecorView());
                }
            }
        }
    }

    protected boolean isActivityFinished() {
        return isFinishedActivity(getContext());
    }

    public static boolean isFinishedActivity(Context context) {
        // Only contexts implementing ReceiverProvider can count as finished; any other context
        // returns false. Each positive result logs a stack trace.
        if (context instanceof ReceiverProvider && ((ReceiverProvider) context).getReceiver().isFinished()) {
            LogUtils.logError("Attempt to dismiss dialog with already finished activity", new Exception("StackTrace"));
            return true;
        }
        return false;
    }
}
