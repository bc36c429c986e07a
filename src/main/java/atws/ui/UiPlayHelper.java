/*
 * Holds a lazily created single instance whose enabled flag starts false and is only ever set to
 * false, so isEnabled reports false. The scenario picker shows a list dialog of the two scenario
 * names and passes the chosen index to playScenario. playScenario only logs that playback is
 * disabled.
 */
package atws.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.util.ViewUtils;

public class UiPlayHelper {
    private static UiPlayHelper instance;
    private static final String[] scenarioNames = {"Portfolio", "Quotes"};

    private boolean enabled;

    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    public static UiPlayHelper getInstance() {
        if (instance == null) {
            instance = new UiPlayHelper();
        }
        return instance;
    }

    public void playScenario(final int res, Activity activity) {
        LogUtils.logFailure("UiPlay disabled during nav menu ");
    }

    public static void disable() {
        getInstance().enabled = false;
    }

    public static void showScenarioPicker(final Activity activity) {
        // With two names this branch is not taken; a single name would skip the dialog and play
        // index 0 directly.
        if (scenarioNames.length == 1) {
            getInstance().playScenario(0, activity);
        } else {
            ViewUtils.createDialogBuilder(activity).setTitle("Select scenario to play").setItems(scenarioNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(activity, "UiPlay started. type=" + which, Toast.LENGTH_SHORT).show();
                    getInstance().playScenario(which, activity);
                }
            }).create().show();
        }
    }
}
