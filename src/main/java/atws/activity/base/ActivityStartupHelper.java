package atws.activity.base;

import app.LogUtils;

/**
 * One-time set up of the activity layer at platform start.
 */
public final class ActivityStartupHelper {

    private static boolean initialized;

    private ActivityStartupHelper() {
    }

    /**
     * Installs the private hot key handler that web views pass key releases to; later calls do
     * nothing.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            PrivateHotkeyManager.instance();
            LogUtils.logMessage("activity layer initialized");
        }
    }
}
