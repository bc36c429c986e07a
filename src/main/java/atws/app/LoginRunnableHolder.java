package atws.app;

import app.login.UserCredentials;

import atws.shared.persistent.AppPreferences;

import com.connection.connect.LoginSettings;

/**
 * The login's settings, loaded once: the user name kept from the last login when Save username is
 * on. The platform loads them at its start.
 */
public final class LoginRunnableHolder {
    private static LoginSettings settings;

    private LoginRunnableHolder() {
    }

    public static synchronized LoginSettings getSettings() {
        if (settings == null) {
            AppPreferences prefs = AppPreferences.instance;
            settings = new UserCredentials(prefs.isSaveUsername() ? prefs.getLastLoginUsername() : null, null, null, false);
        }
        return settings;
    }
}
