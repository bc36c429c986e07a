/*
 * Keeps a short-lived copy of the current session secret in the secondary-account token storage so
 * that a later start can reconnect without a new login. persistToken turns the current soft-token
 * secret into a session key, passes it through the trading state's decode and saves it with an
 * expiry stamp of now plus ttlMillis. loadInitialToken reads the entry back, clears it once it has
 * expired and runs it through encode to get data ready for sending. A missing secret is only
 * logged, while a secret that is not a soft token, or a failed key build, clears the stored entry.
 * Nothing is returned while auto reconnect is off.
 */
package atws.shared.auth.token;

import app.ThrottledLogger;

import atws.shared.app.BaseClient;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;
import com.connection.auth2.XyzSessionToken;

import pricing.TradingControl;

public class StTokenManager extends AbstractTokenAuth {
    public static long ttlMinutes = 20;
    /**
     * Computed once when the class is initialized: 20 × 60 × 1000 = 1,200,000 ms. Assigning
     * ttlMinutes later leaves this value unchanged.
     */
    public static long ttlMillis = ttlMinutes * 60 * 1000;
    public static String logPrefix = "ST: ";

    private final ThrottledLogger log = new ThrottledLogger(getLogTag());

    private TokenStorage getStore() {
        return getPersistentStore().getSecondaryAccount();
    }

    @Override
    protected String getLogTag() {
        return logPrefix;
    }

    @Override
    protected void handleLogin(MobileAuthParams mobileAuthParams) {
    }

    @Override
    protected String getTokenKind() {
        return "";
    }

    @Override
    public void onAuthFailed() {
        getStore().clearToken();
    }

    public boolean hasToken() {
        return getValidToken(false) != null;
    }

    /**
     * The stored timestamp is an expiry time, not a creation time, so a token counts as expired
     * once that time has passed. Example: saved at T with the default TTL, it is returned until T
     * + 1,200,000 ms and null afterwards. Only the clearIfInvalid path removes the expired entry
     * from storage.
     */
    private LoadedTokenData getValidToken(boolean clearIfInvalid) {

        if (!AppPreferences.instance.isAutoReconnect()) {
            return null;
        }
        TokenStorage store = getStore();
        if (!store.hasUsableToken()) return null;

        LoadedTokenData token = store.getToken();

        boolean tooLongAgo = token.getTimeStamp() < System.currentTimeMillis();
        // clear expired token
        if (tooLongAgo && clearIfInvalid) {
            store.clearToken();
        }
        return tooLongAgo ? null : token;
    }

    /**
     * Returns null when there is no usable token, when the token has expired (it is also cleared)
     * or when encode fails. Otherwise it returns a copy with the same user, name, expiry and
     * flags, whose data is replaced by the PC_READY bytes.
     */
    public LoadedTokenData loadInitialToken() {
        LoadedTokenData token = getValidToken(true);
        if (token == null) {
            return null;
        }
        TokenBlob blob;
        // try to load access
        try {
            blob = getTradingState().encode(
                    token.getMethod(),
                    token.getTokenName());
        } catch (Throwable e) {
            log.logError("loadInitialTokenData failed to decrypt" + token, e);
            // Any throwable from encode ends the load with null instead of propagating.
            blob = null; // mark to exit
        }
        if (blob == null) {
            return null;
        }
        ByteData data = new ByteData(blob.getData(), ByteData.ByteDataEncoding.PC_READY);
        LoadedTokenData res = new LoadedTokenData(token.getToken(), data, token.getTokenName(), token.getTimeStamp(), token.getFlags());

        if (ThrottledLogger.isInfoEnabled()) {
            log.logInfo(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", res));
        }
        return res;
    }


    /**
     * Does nothing unless trading is logged in. With the store key disabled, the stored entry is
     * cleared instead of saved.
     */
    public void persistToken() {
        if (!TradingControl.getInstance().isLoggedIn()) {
            return;
        }
        if (BaseClient.getInstance().isStoreKeyEnabled()) {
            saveStoreKey();
        } else {
            onAuthFailed();
        }
    }

    /**
     * The current secret must exist and be a soft token. A non-soft type clears storage, while a
     * missing secret only logs and leaves storage as it is.
     */
    private void saveStoreKey() {
        XyzSessionToken token = AuthenticationHandler.getCurrentSecret();
        if (token == null) {
            log.logSevere("saveStKey failed due 'K' isn't available.");
            return;
        }
        // only valid K
        TokenType type = token.getTokenType();
        if (!type.isSoftToken()) {
            log.logInfoFlag(String.format("saveStKey failed due current 'K' is %s", type), true);
            onAuthFailed();
            return;
        }
        // do real persistent
        BaseClient client = BaseClient.getInstance();
        byte[] stToken = null;
        try {
            stToken = AbstractTokenAuth.buildSessionKey(
                    token.getTokenValue(),
                    AuthenticationHandler.getCurrentPublicKey(),
                    log);
        } catch (Throwable e) {
            log.logError(
                    String.format(
                            "saveStKey failed due broken store-token producing ", token.describe()), e);
        }
        // stToken stays null when key building threw, which sends control to the clearing branch
        // below.
        TokenBlob blob = null;
        if (stToken != null)
            blob = getTradingState().decode(stToken, type);

        if (blob != null) {
            ByteData data = new ByteData(blob.getData(), ByteData.ByteDataEncoding.STORAGE);
            // The timestamp stored here is the expiry (now + ttlMillis) that getValidToken
            // compares against the clock.
            LoadedTokenData toSave = new LoadedTokenData(client.getUsername(), data, type, System.currentTimeMillis() + ttlMillis, token.getFlags());
            try {
                getStore().saveToken(toSave);
                if (ThrottledLogger.isInfoEnabled()) {
                    log.logInfo(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", token.describe(), toSave));
                }
            } catch (Throwable e) {
                log.logError("saveStKey failed to save \"K\"=" + token.describe(), e);
            }
        } else {
            onAuthFailed();
            log.logSevere("saveStKey failed to save \"K\"=" + token.describe());
        }
    }


}
