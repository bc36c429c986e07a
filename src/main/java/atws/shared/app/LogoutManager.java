/*
 * Maps each LogoutReason to one handleConnectionState call on BaseClient, which decides whether to
 * return to login, whether to clear the JWT and whether to drop auth tokens. The two shorter
 * logout overloads fill in toLogin true, ErrorReason.unknownError and an empty MobileAuthParams.
 * Once the reason is handled, the errorThread code can trigger storage work: a reload for a failed
 * read-only login, or a save of the primary account for a failed tst login.
 */
package atws.shared.app;

import app.LogUtils;
import app.StringUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.PersistentStorage;
import com.connection.auth2.AuthMethod;
import com.connection.auth2.MobileAuthParams;
import com.connection.util.StatusCodeWithFlag;
import pricing.ErrorReason;
import pricing.LogoutReason;
import pricing.TradingControl;

/**
 * Logout Manager
 */
public class LogoutManager {
    private static PersistentStorage getPersistentStore() {
        return ComponentLocator.getStorage();
    }

    private static BaseClient getLoginManager() {
        return BaseClient.getInstance();
    }

    public static void logout(LogoutReason logoutReason) {
        logout(logoutReason, true, ErrorReason.unknownError);
    }

    public static void logout(LogoutReason logoutReason, boolean toLogin, final StatusCodeWithFlag errorThread) {
        logout(logoutReason, toLogin, errorThread, new MobileAuthParams());
    }

    public static void logout(LogoutReason logoutReason, boolean toLogin, final StatusCodeWithFlag errorThread,
                               MobileAuthParams tokenParams) {

        logLogoutReason(logoutReason, toLogin);
        // Read before handleConnectionState runs, so the branches below see whether login info
        // existed when logout began.
        boolean wasConnected = getLoginManager().hasLoginInfo();

        final boolean isSeamlessLogin = TradingControl.getInstance().isSeamlessLogin();

        if (logoutReason == LogoutReason.messageTimeout) {
            logoutAndPause(toLogin, tokenParams);
        } else if (logoutReason == LogoutReason.authErrorLogout) {
            pauseAndLogout(toLogin || wasConnected || isSeamlessLogin, true, false, tokenParams);
        } else if (logoutReason == LogoutReason.autoLogout || logoutReason == LogoutReason.regularLogout || logoutReason == LogoutReason.pdfNotAllowed) {
            pauseAndLogout(toLogin, false, true, tokenParams);
        } else if (logoutReason == LogoutReason.competitionCancelled || logoutReason == LogoutReason.interrupted) {
            logoutAndPause(toLogin || wasConnected, tokenParams);
        } else if (logoutReason == LogoutReason.errorLogout) {
            // Tokens are dropped for every errorLogout except errorCode500Alt; with errorThread
            // equal to errorCode500Alt, dropTokens is false and only the connection state is
            // handled.
            pauseAndLogout((toLogin || wasConnected || isSeamlessLogin), (errorThread != ErrorReason.errorCode500Alt), false, tokenParams);
        } else if (logoutReason == LogoutReason.sslSwitch) {
            logoutAndPause(true, tokenParams);
        } else if (logoutReason == LogoutReason.tstStExpired) {
            pauseAndLogout(false, false, false, tokenParams);
        }
        // These checks run for every reason, including reasons that match no branch above and so
        // make no handleConnectionState call.
        if (errorThread == ErrorReason.readOnlyLoginFailed) {
            getPersistentStore().load2();
        }
        if (errorThread == ErrorReason.tstLoginFailed) {
            getPersistentStore().getPrimaryAccount().save();
        }
    }

    /**
     * Same as pauseAndLogout with dropTokens and clearJwt both fixed to false.
     */
    private static void logoutAndPause(boolean toLogin, MobileAuthParams tokenParams) {
        pauseAndLogout(toLogin, false, false, tokenParams);
    }

    private static void pauseAndLogout(boolean toLogin, boolean dropTokens, boolean clearJwt, MobileAuthParams tokenParams) {
        getLoginManager().handleConnectionState(toLogin, clearJwt);
        if (dropTokens) {
            // With null tokenParams the type is NULL_TYPE and errorThread is null, so
            // clearTokens(NULL_TYPE) is the call made.
            AuthMethod tokenType = tokenParams != null ? tokenParams.getTokenType() : AuthMethod.NULL_TYPE;
            StatusCodeWithFlag errorThread = tokenParams != null ? tokenParams.getErrorThread() : null;
            // A bad-request status inside tokenParams overrides the token type, and only the
            // SOFT_TYPE token is cleared.
            if (errorThread != null && errorThread.isBadRequest()) {
                BaseClient.getInstance().clearTokens(AuthMethod.SOFT_TYPE);
                LogUtils.logValue("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
            } else {
                BaseClient.getInstance().clearTokens(tokenType);
            }
        }
    }

    /** Logs reason of logout. */
    private static void logLogoutReason(LogoutReason reason, boolean toLogin) {
        LogUtils.logValue(StringUtils.concat("Logging out due to :", reason, " [toLogin=", String.valueOf(toLogin), "]"), true);
    }
}
