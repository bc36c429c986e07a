/*
 * Switches the shared private hot key handler on, recording the change in the log and telling the
 * user with a short toast.
 */
package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import app.LogUtils;

/**
 * Switches the private hot keys on from the navigation menu header.
 */
public final class HotKeyManager {

    private HotKeyManager() {
    }

    public static void enable(Activity activity) {
        PrivateHotkeyManager manager = PrivateHotkeyManager.instance();
        // When already enabled, nothing is logged or shown again.
        if (!manager.isEnabled()) {
            manager.setEnabled(true);
            LogUtils.logRecord("private hot keys enabled");
            Toast.makeText(activity, "Private hot keys enabled", Toast.LENGTH_SHORT).show();
        }
    }
}
