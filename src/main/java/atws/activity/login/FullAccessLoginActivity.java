package atws.activity.login;

import android.os.Bundle;

/**
 * Login of the current user again for full (read-write) access, opened from the navigation menu
 * of a read-only session. The user name is the session's and cannot be changed; the login flow
 * closes this screen once access has changed.
 */
public class FullAccessLoginActivity extends LoginActivity {

    @Override
    protected void onCreateContent(Bundle state) {
        super.onCreateContent(state);
        getUsernameEdit().setEnabled(false);
        getProcessor().requestFocus();
    }

    @Override
    protected boolean hasNavMenu() {
        return false;
    }
}
