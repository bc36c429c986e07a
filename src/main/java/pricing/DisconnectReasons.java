package pricing;

import app.i18n.AppStrings;
import com.connection.util.StatusCodeWithFlag;

/**
 * Why the session itself closed a connection during or after login. The message is the one the
 * login screen shows; the wrong-password reasons tell which kind of stored token was refused.
 */
public final class DisconnectReasons {
    /**
     * The connection dropped right after the login message was sent; no reconnect follows.
     */
    public static final StatusCodeWithFlag LOGIN_DROPPED = new StatusCodeWithFlag(601, "login dropped", false);
    /**
     * The server restarted authentication just after a seamless re-authentication.
     */
    public static final StatusCodeWithFlag SEAMLESS_AUTH_COLLAPSE = new StatusCodeWithFlag(602, "seamless auth collapse", false);
    public static final StatusCodeWithFlag WRONG_PASSWORD = new StatusCodeWithFlag(603, "wrong password", true);
    public static final StatusCodeWithFlag WRONG_PASSWORD_PERM = new StatusCodeWithFlag(604, "wrong password (permanent token)", true);
    public static final StatusCodeWithFlag WRONG_PASSWORD_TST = new StatusCodeWithFlag(605, "wrong password (temporary token)", true);
    public static final StatusCodeWithFlag CONCURRENT_SESSION = new StatusCodeWithFlag(606,
            AppStrings.translate(AppStrings.DISCONNECTED_BY_CONCURRENT), true);

    private DisconnectReasons() {
    }
}
