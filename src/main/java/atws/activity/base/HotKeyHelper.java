package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.widget.EditText;

/**
 * Connects screens and the login options to the private hot keys.
 */
public final class HotKeyHelper {

    private HotKeyHelper() {
    }

    /**
     * Lets the preference ask for a hot key text and run it on the given activity.
     */
    public static void install(Preference preference, final Activity activity) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                final EditText edit = new EditText(activity);
                new AlertDialog.Builder(activity)
                        .setTitle(pref.getTitle())
                        .setView(edit)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrivateHotkeyManager.instance().invoke(edit.getText().toString(), activity);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });
    }

    /**
     * A screen that keeps debug keys turns the private hot keys on.
     */
    public static void registerHotKeys(LegacyViewCallbacks callbacks) {
        if (callbacks.hasLegacyState()) {
            PrivateHotkeyManager.instance().setEnabled(true);
        }
    }

    public static void clearHotKeys(Activity activity) {
        PrivateHotkeyManager.instance().clear(activity);
    }
}
