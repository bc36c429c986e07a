package atws.shared.dialog;

import android.app.Activity;

import atws.shared.app2.ComponentLocator;

/**
 * Dialogs asked for by code that has no activity at hand (e.g. a worker thread).
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows the dialog of this id (as built by the activity's onCreateDialog) on the screen in
     * front, on that screen's UI thread. Nothing happens when no screen is in front.
     */
    public static void show(final int dialogId) {
        final Activity activity = ComponentLocator.getCurrentActivityInstance();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.showDialog(dialogId);
                    }
                }
            });
        }
    }
}
