/*
 * Callback the demo login dialog uses for its Context and to receive validated credentials before
 * it dismisses.
 */
package atws.shared.activity.login;

import android.content.Context;

import app.login.LoginCredentials;

public interface DemoLoginHost {

    void onUserSaved(LoginCredentials lc);

    Context getContext();
}
