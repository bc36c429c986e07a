package atws.lock;

import atws.shared.app.AutoLogout;

/**
 * The lock of the app's screens: once the session was logged out (by timeout or otherwise) the
 * screens are locked until a new login resets the logout state.
 */
public class AppLock {

    public static boolean isUnlocked() {
        return !AutoLogout.isLoggedOut();
    }
}
