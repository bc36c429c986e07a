package atws.shared.persistent;

/**
 * App-wide login preferences kept in AppPreferences.
 */
public final class Preferences {

    public static final Preferences INSTANCE = new Preferences();

    private static final String STORED_LOGIN_FLAG = "STORED_LOGIN_FLAG";

    private Preferences() {
    }

    /** Whether the server allows the login to be stored on this device. */
    public void setStoredLoginFlag(boolean stored) {
        AppPreferences prefs = AppPreferences.instance;
        if (prefs != null) {
            prefs.putBoolean(STORED_LOGIN_FLAG, stored);
        }
    }

    public boolean isStoredLoginFlag() {
        AppPreferences prefs = AppPreferences.instance;
        return prefs != null && prefs.getBooleanWithDefault(STORED_LOGIN_FLAG, false);
    }
}
