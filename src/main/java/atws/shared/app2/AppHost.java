package atws.shared.app2;

import android.app.Application;
import android.graphics.Bitmap;

import app.login.UserCredentials;
import app.session2.UserSession;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.MainActivityHost;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.intro.MobileIntroManager;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;

import notify.FyiManager;

import pricing.MarketDataAvailability;

import sso.SsoAction;

/**
 * Application-wide services and session state, reached through ComponentLocator.getAppHost.
 */
public interface AppHost {

    Application getApplication();

    // ---- session

    UserSession getUserSession();

    /** Same as getUserSession. */
    UserSession getSession();

    String getUsername();

    /** The user name of the production account a paper or demo login belongs to. */
    String getProdUser();

    void setCredentials(UserCredentials userCredentials);

    void setAccount(String accountCode);

    /** Logs in again with the credentials, on the given product. */
    void reloginWith(UserCredentials credentials, ProductType type);

    /** Connects to the given address (host:port) as a redirect. */
    void redirectTo(String address);

    ConnectionParams getConnectionParams(ProductType type);

    /** The parameters the last connection was (or the next one will be) made with. */
    ConnectionParams getLastConnectionParams();

    boolean isHostUsable(String host);

    boolean isPingSupported();

    void recordPing(String host, String label, long pingTimeMs);

    /** The server moved the session to another host. */
    void onRedirect(String host);

    // ---- connection state (ConnectionStateMachine)

    void onConnected();

    void onDisconnected(CommunicationFailure failure);

    void onLoggedIn();

    void onLoggedOut();

    void onStateChanged();

    // ---- kind of login and permissions

    boolean isDemo();

    boolean isFree();

    boolean isDemoOrFree();

    boolean isPaidLogin();

    boolean hasPaidAccount();

    boolean isPaperAccount();

    /** Same as isPaidLogin. */
    boolean isPaidUser();

    /** The market data mode of the session. */
    MarketDataAvailability getMarketDataMode();

    /** The session may show another market data mode than its own (demo and free sessions). */
    boolean isModeOverridable();

    /** The logo of a white-labeled brand for the window header, else null. */
    Bitmap getHeaderLogo();

    /** A live session is logged in and ready for requests. */
    boolean isSessionReady();

    boolean isAvailable();

    boolean isLocked();

    boolean isOrderSubmissionBlocked();

    boolean isSettingsRestricted();

    boolean isSimplifiedMode();

    boolean isAccountManagementHidden();

    boolean isIbKeyEnabled();

    boolean isPortfolioEnabled();

    boolean isScannerAvailable();

    boolean partitionsEnabled();

    boolean pnlSelectionSupported();

    boolean supportsCloseAll();

    boolean hasMarketDataAccess();

    boolean hasRealtimeQuotes();

    boolean isDelayedDataEnabled();

    boolean hasMarketHalt();

    boolean hasPendingUpgrade();

    boolean hasPendingFyi();

    boolean isTablet();

    // ---- screens and services

    /** The read-only access (PST) controller of the app. */
    ReadOnlyAccessController getAppState();

    MainActivityHost getMainActivityHost();

    /** Same as getMainActivityHost. */
    MainActivityHost getMainHost();

    /** The binder of the login screens (and of the screen in front of them). */
    StatefulActivityBinder<?> getActivityBinder();

    StatefulActivityBinder<?> getTopActivity();

    FyiManager getFyiManager();

    /** FYI configurations are read and saved through the FYI manager. */
    FyiManager getConfigurationService();

    /** FYI texts (html, disclaimers) are requested through the FYI manager. */
    FyiManager getRequestSender();

    String getSsoBaseUrl();

    void openUrl(String url, boolean reportErrors);

    void openUrl(String url, boolean reportErrors, SsoAction action);

    /** Opens the url outside the app (browser); inApp asks for the in-app web view instead. */
    void openExternalLink(String url, boolean inApp);

    /** Runs the task on the UI thread (at once when called there). */
    void post(Runnable task);

    /** The log files were rotated: the session facts are written again. */
    void onLogFileReset();

    /**
     * Clears caches.
     */
    void clearCaches();

    // ---- login outcome and intros

    /** The login screen's side of a finished (ended) authentication. */
    LogoutListener getLoginListener();

    /** The session's side of a finished (ended) authentication. */
    LogoutListener getLogoutListener();

    /** Holds the intro (what's new) manager of the user logged in. */
    IntroHost getIntroHost();

    /** Told when an authentication ended, with the auth params it ran with. */
    interface LogoutListener {
        void onLoggedOut(MobileAuthParams authParams);
    }

    interface IntroHost {
        /** The intro manager of the current user; null while no user storage is open. */
        MobileIntroManager getIntroManager();
    }
}
