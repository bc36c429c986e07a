/*
 * Holds the login state that one process-wide client shares: the constructor registers the
 * instance that the static helpers read, and sessionLock guards only the user session. The
 * volatile loginInProgress and reconnectPending flags are moved by the connection callbacks
 * (onDisconnected, onLoggedIn), by handleConnectionState, applyTokenRequest and resetLoginState.
 * Session kind and connection state come from the abstract methods of the subclass, while
 * logged-in state comes from TradingControl. The token cache is one list for the client's
 * lifetime, cleared in place by clearAuthHeaders, and the key store and RaltaRaManager are built
 * lazily on first use.
 */
package atws.shared.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.LogUtils;
import app.login.UserCredentials;
import app.session2.UserSession;
import app.fixmsg.SessionSettings;

import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.auth.token.TokenAuthSettings;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.raltara.RaltaRaManager;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenSource;
import com.connection.auth2.TokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;

import pricing.MarketDataAvailability;
import pricing.TradingControl;

import sso.SsoAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Login state of the client: the user session, the login and reconnect flags, the cached tokens
 * and the key store. One instance exists per process; the subclass constructor registers it.
 */
public abstract class BaseClient {

    /**
     * Each subclass constructor overwrites this, so it refers to the most recently built client;
     * it is null before any is built, which is why the static helpers below check it.
     */
    private static BaseClient instance;
    /**
     * Preference key under which saveB2froBytes stores the Base64 text and from which
     * loadB2froBytes reads it.
     */
    private static final String B2FRO_KEY = "B2FRO_DATA";

    /**
     * Guards only userSession; the login flags are volatile and are read and written without this
     * lock.
     */
    protected final Object sessionLock = new Object();

    private UserSession userSession;
    /** Set while a login redirect is in progress. */
    private boolean redirectFlag;
    /**
     * Volatile, so a write on one thread is seen by reads on another without taking sessionLock.
     */
    private volatile boolean loginInProgress;
    /**
     * Set by applyTokenRequest and by onDisconnected when the failure allows a reconnect; cleared
     * by onLoggedIn, resetLoginState and handleConnectionState.
     */
    private volatile boolean reconnectPending;
    private boolean persistentSession;
    /**
     * Set by initContext; while it is null, getContext falls back to the subclass's getAppContext.
     */
    private Context context;
    private KeyStoreAccessor keyStore;
    /**
     * Final, so the same list object stays in use; clearAuthHeaders empties it in place and
     * getTokenRequester hands out new lists built from it.
     */
    private final LoadedTokenDataList tokenCache = new LoadedTokenDataList();
    private final TokenAuthSettings tokenAuthSettings = new TokenAuthSettings();
    private final TokenManager tokenManager = new TokenManager();
    private RaltaRaManager raltaRaManager;

    protected BaseClient() {
        instance = this;
    }

    public static BaseClient getInstance() {
        return instance;
    }

    /**
     * Reads the same field as getInstance; both return null until a subclass is constructed.
     */
    public static BaseClient instance() {
        return instance;
    }

    /** Sends an auth method's answer on the read-only (B2FRO) path. */
    public interface AuthSender {
        void send(AuthProcessor processor);
    }

    /**
     * The read-only answer is generated from the method and saved by the read-only access
     * controller, on its worker thread.
     */
    public AuthSender getAuthSender() {
        // A new sender is made on each call and holds no state of its own.
        return new AuthSender() {
            @Override
            public void send(AuthProcessor processor) {
                // The app host is looked up when send runs, not when the sender is created, so the
                // processor goes to whatever app state is current at that moment.
                ComponentLocator.getAppHost().getAppState().generateAndSaveB2fro(processor);
            }
        };
    }

    public static AppPreferences getAppSettings() {
        return AppPreferences.instance;
    }

    protected static ConnectionLogic getConnectConfig() {
        return BaseConnectLogic.getInstance();
    }

    // ===== what the concrete client supplies =====

    public abstract MainActivityHost getMainActivityHost();

    public abstract String getHost();

    protected abstract Context getAppContext();

    public abstract boolean isAuthenticated();

    public abstract boolean isFreeQuotesSession();

    public abstract boolean isSessionConnected();

    public abstract boolean isSpecialSession();

    public abstract boolean isPaperSession();

    public abstract boolean isValidSession();

    public abstract boolean setUserSessionTokens(LoadedTokenDataList tokenDataList);

    public abstract boolean isNewUser(String username);

    public abstract void relogin();

    public abstract void switchToReadWrite(UserCredentials user);

    public abstract void login(UserCredentials user, ProductType product);

    public abstract ConnectionParams getDefaultConnectionParams();

    public abstract ConnectionParams getConnectionParams(ProductType productType);

    public abstract void logConnectionState();

    public abstract void onLoggedOut();

    public abstract void onSessionReset();

    public abstract void onLoginStateChanged(boolean isLoginStateVisible, boolean logoutNeeded);

    public abstract String getUsername();

    public abstract MarketDataAvailability getMarketDataAvailability();

    public abstract void onRedirect(String redirectTo);

    public abstract void reconnectAfterRedirect();

    public abstract void handleSsoAction(SsoAction action);

    public abstract void showMessage(String msg, boolean error);

    public abstract void showMessageWithAction(String msg, boolean error, SsoAction action);

    public abstract void postTask(Runnable task);

    public abstract void showNotification(String title, String text, long time);

    public abstract boolean isOrderEntryAllowed();

    public abstract boolean isConnectionAllowed();

    // ===== session =====

    public void initContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        // Falls back to the subclass's application context until initContext supplies one.
        return context != null ? context : getAppContext();
    }

    public TradingControl getAccountState() {
        return TradingControl.getInstance();
    }

    protected WorkerSubsystem getWorkerSubsystem() {
        return WorkerSubsystem.getInstance();
    }

    public UserSession getUserSession() {
        // Taking the lock gives a read consistent with setUserSession.
        synchronized (sessionLock) {
            return userSession;
        }
    }

    protected void setUserSession(UserSession session, boolean log) {
        synchronized (sessionLock) {
            // Only the assignment happens under the lock; the log line runs after it is released.
            userSession = session;
        }
        if (log) {
            LogUtils.logValue("BaseClient: user session set to " + session, true);
        }
    }

    /** Free (quotes, scanners, alerts, research, prob lab) sessions are special. */
    protected static boolean isSpecialUser(UserSession session) {
        // A missing session is never special; the paper and valid-type checks below likewise
        // return false on null.
        if (session == null) {
            return false;
        }
        ProductType type = session.getConnection();
        // For example FREE_SCANNERS gives true, while DEMO or PROD gives false.
        return type == ProductType.FREE_QUOTES || type == ProductType.FREE_SCANNERS || type == ProductType.FREE_ALERTS
                || type == ProductType.FREE_RESEARCH || type == ProductType.FREE_PROB_LAB;
    }

    protected static boolean isPaperUser(UserSession session) {
        return session != null && session.getConnection() == ProductType.DEMO;
    }

    protected static boolean isValidUserType(UserSession session) {
        // Only PROD and PROB_LAB count; a DEMO or any free session fails this check.
        return session != null && (session.getConnection() == ProductType.PROD || session.getConnection() == ProductType.PROB_LAB);
    }

    /** Same as getUserSession. */
    public UserSession getSession() {
        return getUserSession();
    }

    /** Same as isValidSession. */
    public boolean isSessionValid() {
        return isValidSession();
    }

    /** Remembers the user name of the credentials for the next login. */
    public void saveUserCredentials(UserCredentials user) {
        AppPreferences prefs = getAppSettings();
        // With no preferences or a null user nothing is written, and the name saved earlier stays.
        if (prefs != null && user != null) {
            prefs.setUname(user.getLogin());
        }
    }

    /** Keeps the B2FRO (read-only access) data, Base64 encoded, in the preferences. */
    public void saveB2froBytes(byte[] data) {
        AppPreferences prefs = getAppSettings();
        if (prefs != null) {
            // Null removes the key rather than storing empty text, so a later loadB2froBytes
            // returns null.
            if (data == null) {
                prefs.remove(B2FRO_KEY);
            } else {
                // NO_WRAP keeps the text on one line; loadB2froBytes decodes with the same flag.
                prefs.putString(B2FRO_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
            }
        }
    }

    /** The data saved by saveB2froBytes; null when none. */
    public byte[] loadB2froBytes() {
        AppPreferences prefs = getAppSettings();
        String value = prefs != null ? prefs.getStringOrNull(B2FRO_KEY) : null;
        // A missing key gives null; stored text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public boolean hasLoginInfo() {
        // Checks only that a session object exists, not that it is connected or logged in.
        return getUserSession() != null;
    }

    public String getLoginParameters() {
        UserSession session = getUserSession();
        // Never returns null: a placeholder text stands in when there is no session.
        return session == null ? "no session" : session.toString();
    }

    /**
     * The login name (the alias when one was given), which, obfuscated, names the user's own
     * storage, as the paper settings migration names it.
     */
    public String getEncryptedClientName() {
        UserSession session = getUserSession();
        // Null when there is no session.
        return session != null ? session.getUser().getDisplayLogin() : null;
    }

    public boolean isLoggedIn() {
        TradingControl tc = getAccountState();
        // Logged-in state comes from TradingControl, not from the stored user session.
        return tc != null && tc.isLoggedIn();
    }

    public boolean isReady() {
        // Needs a valid session, while isSessionReady below needs only a connected one; both also
        // need a login.
        return isValidSession() && isLoggedIn();
    }

    public boolean isSessionReady() {
        return isSessionConnected() && isLoggedIn();
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    public boolean isReconnectPending() {
        return reconnectPending;
    }

    public boolean isReadOnlyLogin() {
        UserSession session = getUserSession();
        // A read-only login is one whose user holds a perm token.
        return session != null && session.getUser() != null && session.getUser().hasPermToken();
    }

    public boolean isTstLogin() {
        UserSession session = getUserSession();
        return session != null && session.getUser() != null && session.getUser().hasTst();
    }

    public boolean isPositionDisplayEnabled() {
        // Special (free) sessions get no position display.
        return !isSpecialSession();
    }

    public boolean isDplEnabled() {
        // For example, a valid paper session gives false.
        return isValidSession() && !isPaperSession();
    }

    public boolean hasTradeData() {
        return isLoggedIn() && !isSpecialSession();
    }

    public boolean isPersistentSession() {
        return persistentSession;
    }

    public void setPersistentSession(boolean persistentSession) {
        this.persistentSession = persistentSession;
    }

    /**
     * The redirect flag; disconnect(true) is one caller that clears it.
     */
    protected boolean getFlag() {
        return redirectFlag;
    }

    protected void setFlag(boolean flag) {
        redirectFlag = flag;
    }

    protected boolean isSeamlessEnabled() {
        TradingControl tc = getAccountState();
        return tc != null && tc.isSeamlessReconnect();
    }

    protected List<Integer> buildCapabilities(Integer[] fields) {
        // Null entries and repeats are dropped and first-seen order is kept; for example [3, null,
        // 5, 3] gives [3, 5].
        List<Integer> result = new ArrayList<Integer>(fields.length);
        for (Integer field : fields) {
            if (field != null && !result.contains(field)) {
                result.add(field);
            }
        }
        return result;
    }

    protected SessionSettings createSessionRequest() {
        AppPreferences prefs = getAppSettings();
        // Both FX options become null when there are no preferences; the SessionSettings
        // constructor receives those nulls.
        Boolean fxp = prefs != null ? Boolean.valueOf(prefs.isShowFxPrecision()) : null;
        Boolean pfxo = prefs != null ? Boolean.valueOf(prefs.isAllowFxPreciseOrders()) : null;
        // the settings are a Hashtable, which takes no null: no capability tier is known to the client, and
        // "ipv" carries the base currency choice as the portfolio's setting sends it ("b" base, "c" not)
        String ipv = prefs != null && prefs.isShowPositionValueInBaseCurrency() ? "b" : "c";
        // Time zone and locale come from the device defaults, for example a zone id such as
        // Europe/London and a locale text such as en_US; the paper flag is read from the subclass
        // at request time.
        return new SessionSettings(Boolean.valueOf(isPaperSession()), fxp, pfxo, TimeZone.getDefault().getID(), "",
                Locale.getDefault().toString(), true, ipv);
    }

    /**
     * Clears the login and reconnect flags; with logoutNeeded also drops the server session and
     * the cached tokens.
     */
    protected void resetLoginState(boolean logoutNeeded) {
        // Both flags are cleared first, whether or not a logout follows.
        loginInProgress = false;
        reconnectPending = false;
        if (logoutNeeded) {
            // Cached tokens are dropped even if the server session is already gone;
            // logoutAndDisconnect runs only while TradingControl still reports a login.
            clearAuthHeaders();
            TradingControl tc = getAccountState();
            if (tc != null && tc.isLoggedIn()) {
                tc.logoutAndDisconnect(true);
            }
        }
    }

    protected void saveLoginName(String label) {
        AppPreferences prefs = getAppSettings();
        if (prefs != null) {
            prefs.setLastLoginHost(label);
        }
    }

    public void onDisconnected(CommunicationFailure error) {
        loginInProgress = false;
        // A null failure counts as not reconnectable, so reconnectPending becomes false.
        reconnectPending = error != null && error.allowReconnect();
    }

    public void onLoggedIn() {
        loginInProgress = false;
        reconnectPending = false;
    }

    /**
     * Logs out of the current session.
     * @param toLogin the login screen is shown afterwards
     * @param clearJwt cached tokens are dropped too
     */
    public void handleConnectionState(boolean toLogin, boolean clearJwt) {
        LogUtils.logValue("BaseClient.handleConnectionState toLogin=" + toLogin + ", clearJwt=" + clearJwt, true);
        TradingControl tc = getAccountState();
        if (tc != null) {
            // Unlike resetLoginState, this calls logoutAndDisconnect without first checking
            // isLoggedIn.
            tc.logoutAndDisconnect(true);
        }
        if (clearJwt) {
            clearAuthHeaders();
        }
        // loginInProgress takes the value of toLogin, and any pending reconnect is cancelled.
        loginInProgress = toLogin;
        reconnectPending = false;
        // The session is dropped last, after logout and token clearing, and the change is logged.
        setUserSession(null, true);
    }

    public void disconnect(boolean clearRedirect) {
        TradingControl tc = getAccountState();
        if (tc != null) {
            tc.disconnect("client disconnect", true);
        }
        if (clearRedirect) {
            // The redirect flag stays as it is unless the caller asks to clear it.
            setFlag(false);
        }
    }

    /**
     * Restores the session after a dropped connection.
     */
    public void applyTokenRequest(CommunicationFailure request) {
        LogUtils.logValue("BaseClient.applyTokenRequest " + request, true);
        // Set before relogin is called, so the flag is already true while relogin runs; onLoggedIn
        // or onDisconnected later settles it.
        reconnectPending = true;
        relogin();
    }

    // ===== tokens =====

    public LoadedTokenDataList getTokenCache() {
        return tokenCache;
    }

    public void clearAuthHeaders() {
        // Empties the shared list in place rather than replacing it.
        tokenCache.clear();
    }

    public TokenAuthSettings getTokenAuthSettings() {
        return tokenAuthSettings;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public TokenRequester getTokenRequester() {
        return new TokenRequester() {
            @Override
            public void requestTokens(TokenSource source) {
                // Each request receives a new LoadedTokenDataList built from the current cache
                // contents.
                source.setTokens(new LoadedTokenDataList(tokenCache));
            }
        };
    }

    public Capabilities getCapabilities() {
        // TST-capable when either the token cache or the session user holds a TST.
        return new Capabilities(tokenCache.hasTst() || isTstLogin());
    }

    /**
     * Synchronized lazy creation: if the constructor throws, keyStore stays null and every later
     * call tries again and logs the failure again.
     */
    public synchronized KeyStoreAccessor getKeyStore() {
        if (keyStore == null) {
            try {
                keyStore = new KeyStoreAccessor();
            } catch (Exception e) {
                LogUtils.logError("BaseClient: key store is not available", e);
            }
        }
        return keyStore;
    }

    public boolean isAuthReady() {
        // Auth counts as ready once a key store could be built.
        return getKeyStore() != null;
    }

    public boolean isStoreKeyEnabled() {
        return isAuthReady() && isValidSession();
    }

    public boolean isReadOnlyBypassAllowed() {
        AppPreferences prefs = getAppSettings();
        return prefs != null && prefs.isEnableReadOnlyLogin();
    }

    public synchronized RaltaRaManager getRaltaRaManager() {
        if (raltaRaManager == null) {
            // Synchronized, so concurrent first calls still create only one manager.
            raltaRaManager = new RaltaRaManager();
        }
        return raltaRaManager;
    }

    public void clearTokens(AuthMethod method) {
        clearTokens(method, false);
    }

    /**
     * Clears the stored token of the given kind and the cached auth headers.
     */
    public void clearTokens(AuthMethod method, boolean log) {
        // SOFT_TYPE maps to the secondary account, PERMANENT_TYPE to the account list, TST_TYPE to
        // the primary account and SST_TYPE to the default account; a null or other method, or
        // missing storage, leaves tokens null.
        PersistentStorage storage = ComponentLocator.getStorage();
        TokenStorage tokens = null;
        if (storage != null && method != null) {
            if (method == AuthMethod.SOFT_TYPE) {
                tokens = storage.getSecondaryAccount();
            } else if (method == AuthMethod.PERMANENT_TYPE) {
                tokens = storage.getAccountList();
            } else if (method == AuthMethod.TST_TYPE) {
                tokens = storage.getPrimaryAccount();
            } else if (method == AuthMethod.SST_TYPE) {
                tokens = storage.getDefaultAccount();
            }
        }
        if (tokens != null) {
            tokens.clearToken();
        }
        // The cached auth headers are cleared even when no stored token matched.
        clearAuthHeaders();
        if (log) {
            LogUtils.logValue("BaseClient.clearTokens " + method + (tokens == null ? " (nothing stored)" : ""), true);
        }
    }

    // ===== links =====

    public void openUrl(String url, boolean external) {
        // Both this and openMarketUrl pass straight through to openLink.
        openLink(url, external);
    }

    public void openMarketUrl(String url, boolean external) {
        openLink(url, external);
    }

    private void openLink(String url, boolean external) {
        // An empty URL opens nothing.
        if (LogUtils.isEmptyText(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // getContext may be the application context, and starting an activity from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (external) {
            // Combined with NEW_TASK, MULTIPLE_TASK starts the viewer in a task of its own even if
            // one already exists.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            LogUtils.logError("BaseClient: failed to open " + url, e);
        }
    }

    // ===== static state =====

    /**
     * Secure storage (TST, PST) is allowed only for a valid live session.
     */
    public static boolean isSecureAccessAllowed() {
        // The field is read once into a local, so every check below works on the same client.
        BaseClient client = instance;
        // For example, a valid paper session or a free session gives false.
        return client != null && client.isValidSession() && !client.isPaperSession() && !client.isSpecialSession();
    }

    public static void logSessionState(String prefix) {
        BaseClient client = instance;
        if (client == null) {
            LogUtils.logValue(prefix + " no client", true);
        } else {
            LogUtils.logValue(prefix + " validSession=" + client.isValidSession() + "; paper=" + client.isPaperSession()
                    + "; special=" + client.isSpecialSession() + "; loggedIn=" + client.isLoggedIn(), true);
        }
    }

    public static boolean isSsoSupported() {
        // SSO is supported only under the default brand.
        return TradingControl.isDefaultBrand();
    }

    public static boolean isSsoActive() {
        AppPreferences prefs = getAppSettings();
        // Active additionally needs preferences that do not disable the nearest server.
        return isSsoSupported() && prefs != null && !prefs.isNearestServerDisabled();
    }

    /** Marks the moment of a seamless authentication; the session timer measures from it. */
    public static void startSeamlessTimer() {
        // Only delegates; SessionTimer keeps the moment.
        SessionTimer.markSeamlessAuth();
    }

    // ===== helpers =====

    /** Asks for tokens to continue a session with. */
    public interface TokenRequester {
        void requestTokens(TokenSource source);
    }

    public static class Capabilities {
        /**
         * Fixed at construction, so a Capabilities object is a snapshot taken when getCapabilities
         * ran.
         */
        private final boolean tstCapable;

        public Capabilities(boolean tstCapable) {
            this.tstCapable = tstCapable;
        }

        public boolean isTstCapable() {
            return tstCapable;
        }
    }

    /**
     * Builds tokens from their stored form.
     */
    public static class TokenManager {
        /**
         * @param rawData token bytes as the key store wrote them
         * @param username the user the token belongs to
         */
        public LoadedTokenData fromBytes(byte[] rawData, String username) {
            // Wraps the bytes with STORAGE encoding, marks the token as PERM_TOKEN and stamps it
            // with the current time in milliseconds.
            return new LoadedTokenData(username, new ByteData(rawData, ByteData.ByteDataEncoding.STORAGE), TokenType.PERM_TOKEN,
                    System.currentTimeMillis());
        }
    }
}
