/*
 * Arms a timer after login that logs the user out once the session timeout elapses. With an active
 * read-only state, it first drops the connection after 4 seconds and then arms the logout timer.
 * The static logoutState records progress; the timer tasks, isLoggedOut and stop all read it. When
 * the timer fires in DROP_CONNECTION and read-only or TST use is allowed, tokens are requested and
 * the connection is restored instead of logging out. stop restores a dropped connection.
 */
package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.ThrottledLogger;
import app.dispatch.FixSessionConnection;
import app.session2.UserSession;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.StTokenManager;
import atws.shared.persistent.PersistentStorage;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenSource;
import com.connection.connect.LoginSettings;
import pricing.ErrorReason;
import pricing.LogoutReason;
import pricing.TradingControl;

/**
 * Schedule timer which causes autologout event.
 */
public class AutoLogout extends ScheduledTask {

    /**
     * NONE means no logout is under way. DROP_CONNECTION is set by the drop task,
     * WAITING_FOR_TOKEN_CONFIRMATION while a token request is open, and TIMEOUT_LOGOUT or
     * OTHER_LOGOUT by logoutByTimer.
     */
    public static enum LogoutState {
        NONE,
        TIMEOUT_LOGOUT,
        OTHER_LOGOUT,
        DROP_CONNECTION,
        WAITING_FOR_TOKEN_CONFIRMATION
    }

    static final ThrottledLogger log = new ThrottledLogger("Autologout: ");

    /**
     * Static and volatile because scheduled tasks and callbacks read and write it outside the
     * synchronized startAutoLogout.
     */
    static volatile LogoutState logoutState = LogoutState.NONE;

    /**
     * Set on every startAutoLogout call, even one that returns early, so resumeIfPaused can retry
     * later; stop clears it.
     */
    private static volatile boolean loggedInPaused;
    private static volatile boolean activityStarted = false;

    /**
     * When null, getTimeoutMinutes falls back to StTokenManager.ttlMinutes.
     */
    public static Integer timeoutOverride = null;

    public static LogoutState getLogoutState() {
        return logoutState;
    }

    public static boolean isLoggedOut() {
        // DROP_CONNECTION and WAITING_FOR_TOKEN_CONFIRMATION do not count as logged out.
        return logoutState == LogoutState.TIMEOUT_LOGOUT || logoutState == LogoutState.OTHER_LOGOUT;
    }

    /**
     * Also clears activityStarted so restartApp can launch the main activity again.
     */
    public static void reset() {
        logoutState = LogoutState.NONE;
        activityStarted = false;
    }

    public static void setLogoutState(LogoutState newLogoutState) {
        logoutState = newLogoutState;
    }

    private static TradingControl getSettings() {
        return TradingControl.getInstance();
    }

    private static BaseClient getLoginData() {
        return BaseClient.getInstance();
    }

    private static boolean isConfigured() {
        return getSettings() != null && getSettings().isSeamlessLogin();
    }

    private static Application getApplication() {
        return ComponentLocator.getAppSettings().getApplication();
    }

    private static PersistentStorage getPersistentStorage() {
        return ComponentLocator.getStorage();
    }

    public synchronized void startAutoLogout() {
        loggedInPaused = true;
        if (hasTask()) {
            return;
        }

        BaseClient loginData = getLoginData();
        // Seamless login, a missing client or a login in progress means no timer is armed.
        if (isConfigured() || loginData == null || loginData.isLoginInProgress()) {
            return;
        }

        if (TradingControl.isTestBuild()) {
            return;
        }

        // with an active read-only state the connection is dropped first instead of logging out
        if (getSettings().getConnection() != null && loginData.isLoggedIn() && getSettings().getReadOnlyState() != null && getSettings().getReadOnlyState().isActive()) {
            scheduleConnectionDrop();
        } else {
            // Zero elapsed time, so the full timeout applies.
            scheduleTimer(loginData, 0L);
        }
    }

    public void resumeIfPaused() {
        // Requires no pending task and no logout in progress, so an armed or finished timer is
        // never armed twice.
        if (loggedInPaused && !hasTask() && logoutState == LogoutState.NONE) {
            log.logInfoFlag("Logged in in paused state!", true);
            startAutoLogout();
        }
    }

    private void scheduleTimer(final BaseClient client, long currentUseTimeMillis) {
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Only a timer armed after a connection drop can take the token path; any other
                // state leads straight to a timeout logout.
                if (logoutState == LogoutState.DROP_CONNECTION && (canUseReadOnly(client) || canUseTst(client))) {
                    logoutState = LogoutState.WAITING_FOR_TOKEN_CONFIRMATION;
                    log.logInfoFlag("Allowed to use RO(PST) or TST", true);
                    final UserSession userSession = client.getUserSession();
                    client.getTokenRequester().requestTokens(new TokenSource() {
                        @Override
                        public void setTokens(LoadedTokenDataList loadedTokenDataList) {
                            // An empty list means the user supplied no token, which counts as
                            // OTHER_LOGOUT rather than a timeout.
                            if (loadedTokenDataList.isEmpty()) {
                                log.logInfoFlag("User failed to provide token auth! Log out!", true);
                                logoutByTimer(true);
                            } else {
                                log.logInfoFlag("Switching to token auth " + loadedTokenDataList, true);
                                // If the tokens are accepted, restoreConnection resets the state
                                // to NONE and reconnects if needed.
                                if (client.setUserSessionTokens(loadedTokenDataList)) {
                                    restoreConnection();
                                } else {
                                    logoutByTimer(true);
                                }
                            }
                        }

                        @Override
                        public LoginSettings getConnection() {
                            return userSession.getUser();
                        }
                    });
                    return;
                }
                logoutByTimer(false);
            }

            final void logoutByTimer(boolean otherLogout) {
                log.logInfoFlag("By timer", true);
                // The flag separates a failed token switch (OTHER_LOGOUT) from a plain timeout
                // (TIMEOUT_LOGOUT).
                setLogoutState(otherLogout ? LogoutState.OTHER_LOGOUT : LogoutState.TIMEOUT_LOGOUT);
                LogoutManager.logout(LogoutReason.autoLogout, false, ErrorReason.unknownError);
            }
        };

        // Read-only and TST logins use the token lifetime. Example: ttlMinutes 30 with 4000 ms
        // already passed gives 1,800,000 − 4,000 = 1,796,000 ms. If the client fits neither
        // branch, nothing is scheduled.
        if (client.isReadOnlyLogin() || client.isTstLogin()) {
            schedule(StTokenManager.ttlMinutes * 60 * 1000L - currentUseTimeMillis, timerTask);
        } else if (client.isLoggedIn()) {
            schedule(getTimeoutMinutes() * 60 * 1000L - currentUseTimeMillis, timerTask);
        }
    }

    private void scheduleConnectionDrop() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                log.logInfoFlag("Connection dropped by timer", true);
                logoutState = LogoutState.DROP_CONNECTION;
                getLoginData().disconnect(false);
                BaseClient loginData = getLoginData();
                // With a reconnect pending no timer is armed here; checkPending arms it later.
                if (!loginData.isReconnectPending()) {
                    scheduleTimer(loginData, 4000L);
                }
                // Cached tokens are cleared after the disconnect, so a restore must obtain new
                // ones.
                BaseClient.getInstance().getTokenCache().clear();
                // The connection pause runs on the worker thread, not on the timer's thread.
                WorkerSubsystem.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        getSettings().getConnection().pause();
                    }
                });
            }
        };
        log.logInfoFlag("Connection drop timer set for 4 sec", true);
        schedule(4000L, task);

        // A second chance to arm the logout timer if the drop task skipped it because a reconnect
        // was pending.
        BaseTwsPlatform.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPending();
            }
        }, 4000L);
    }

    /**
     * A dropped connection whose reconnect was still pending got no logout timer; once the
     * reconnect is over, the timer is armed here, counting the 4 s already passed.
     */
    void checkPending() {
        BaseClient loginData = getLoginData();
        // The hasTask check keeps this from adding a second timer when the drop task already armed
        // one.
        if (logoutState == LogoutState.DROP_CONNECTION && loginData != null && !hasTask()) {
            scheduleTimer(loginData, 4000L);
        }
    }

    /** Called on each clock tick (about once a minute): runs the logout task when it is due. */
    public void onTick() {
        runIfDue();
    }

    static boolean canUseReadOnly(final BaseClient client) {
        // Read-only fallback needs a live login with no reconnect pending, a stored read-only
        // user name, and at least one stored account.
        return client.isLoggedIn() && !client.isReconnectPending() && getPersistentStorage().hasReadOnlyUserName() && getPersistentStorage().getAccountList().hasAccounts();
    }

    static boolean canUseTst(final BaseClient client) {
        return client.isLoggedIn() && client.getCapabilities().isTstCapable();
    }

    @Override
    public void stop() {
        loggedInPaused = false;
        super.stop();
        // Only a dropped connection is restored; a finished logout is left as it is.
        if (logoutState == LogoutState.DROP_CONNECTION) {
            restoreConnection();
        }
    }

    final void restoreConnection() {
        logoutState = LogoutState.NONE;
        // Reconnects with a fresh "RESTORE" session only when the connection is down.
        if (!getSettings().getConnection().isConnected()) {
            getLoginData().applyTokenRequest(FixSessionConnection.createSession(null, "RESTORE", 0));
        }
    }

    private static Intent createMainIntent() {
        Intent activityIntent = new Intent(getApplication(), ComponentLocator.getActivityLocator().getMainActivityClass());
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an
        // existing main activity to the front.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.setAction(Intent.ACTION_MAIN);
        return activityIntent;
    }

    public static void restartApp(Context context) {
        // Launches at most once until reset clears the flag.
        if (!activityStarted) {
            activityStarted = true;
            context.startActivity(createMainIntent());
        }
    }

    public static int getTimeoutMinutes() {
        // ttlMinutes is cast to int; the override, when set, replaces it entirely.
        return timeoutOverride == null ? (int) StTokenManager.ttlMinutes : timeoutOverride.intValue();
    }

}
