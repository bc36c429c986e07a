package atws.shared.app2;

import android.graphics.Bitmap;

import app.login.UserCredentials;
import app.session2.UserSession;

import atws.shared.app.MainActivityHost;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.auth.token.TstTokenManager;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;

import notify.FyiManager;

import pricing.MarketDataAvailability;

import sso.SsoAction;

/**
 * Application-wide services and state.
 */
public interface AppHost {

    /**
     * Application-wide services and session state, reached through ComponentLocator.getAppHost.
     */
    String getVersionName();

    MarketDataAvailability getMarketDataAvailability();

    void refreshAll();

    boolean isDemoMode();

    boolean isPaperTrading();

    MainActivityHost getMainActivityHost();

    ReadOnlyAccessController getReadOnlyAccessController();

    TstTokenManager getTokenManager();

    /**
     * The overload without a product type appears further down.
     */
    ConnectionParams getConnectionParams(ProductType type);

    void setSsoAction(SsoAction action);

    void onCommunicationFailure(CommunicationFailure failure);

    void runOnUi(Runnable r);

    /**
     * position is passed through to the implementation together with the key and value.
     */
    void storeValue(String key, String value, long position);

    void setFlag(String key, boolean value);

    /**
     * This overload also names the SSO action tied to the flag.
     */
    void setFlag(String key, boolean value, SsoAction action);

    void setCredentials(UserCredentials userCredentials);

    void connect(UserCredentials credentials, ProductType type);

    boolean isTokenPresent(LoadedTokenDataList type);

    Bitmap getScreenshot();

    FyiManager getFyiManager();

    boolean isBulletinShown();

    UserSession getUserSession();

    void reset();

    boolean isSessionActive();

    boolean isTradingEnabled();

    boolean isOfflineAvailable();

    boolean isNewsEnabled();

    boolean isAccountSwitchAllowed();

    boolean isAccountAllowed(String targetAccount);

    void setAccount(String accountCode);

    String getLoginName();

    void setLoginName(String loginName);

    boolean isConnected();

    boolean isLive();

    /**
     * Besides this flag, TradingControl's read-only state controls whether pending push messages
     * are counted.
     */
    boolean isReadOnly();

    boolean isFirstRun();

    boolean isUpgrade();

    boolean isRestricted();

    void clearSession();

    ConnectionParams getConnectionParams();

    void logoutSilently();
    
    void flushSettings();
    
    /**
     * Clears caches.
     */
    void clearCaches();
}
