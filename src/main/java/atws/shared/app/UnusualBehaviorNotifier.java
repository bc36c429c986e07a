/*
 * Responds to a message-handler event, but only when the debug preference is on, by showing a
 * report dialog with the unusual-behavior text on the current activity. Nothing happens if there
 * is no current activity or decor view.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;
import atws.shared.AppResources;
import atws.shared.app2.ActivityTracker;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.ReportDialogs;
import messages.MessageHandler;

/**
 * When invoked in debug mode, shows the unusual behavior dialog on the current activity.
 */
public class UnusualBehaviorNotifier implements MessageHandler.Listener {

    public UnusualBehaviorNotifier() {
    }

    @Override
    public void onEvent() {

        if (AppPreferences.instance.isDebug()) {
            // Just for debug
            final Activity activity = ActivityTracker.getCurrentActivity();
            if (activity != null) {

                final View root = activity.getWindow().getDecorView();
                if (root != null) {
                    // shown after a 200 ms delay
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReportDialogs.captureAndShowDialog(activity, true, ResourceLookup.getString(AppResources.StringRes.UNUSUAL_BEHAVIOR), false);
                        }
                    }, 200);
                }
            }
        }
    }
}
