package atws.shared.app;

import atws.shared.activity.login.LoginStateHolder;
import atws.shared.bulletin.BulletinsHandler;
import app.login.LoginSession;
import app.login.UserCredentials;

/**
 * Host interface of the main activity.
 */
public interface MainActivityHost extends LoginSession {

    /**
     * Inits or re-inits main activity
     */
    public void refreshState();

    /** @return true if main activity has inited and ready. */
    boolean isReady();

    /** Logs in with the credentials, kept for the logins again with them (SSL switch, expired token, reconnect). */
    void login(UserCredentials loginParams);

    /** Returns Login UI controller. */
    LoginStateHolder getLoginController();

    /** Resets session. */
    void resetSession();

    /** Sets the pan listener. */
    void setPanListener(PanListener panListener);

    /** Returns statusCallback. */
    BulletinsHandler getStatusCallbacks();

    /** Returns PanResult for the given result. */
    PanListener.PanResult getPanResult(final String result);

    /**
     * Called when the connection drops; the returned credentials are for the caller to reconnect
     * with.
     */
    public UserCredentials onDisconnected();

    /**
     * Returns the status code tracker.
     */
    StatusCodeTracker getPriceLadder();
}
