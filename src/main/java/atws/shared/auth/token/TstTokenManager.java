/*
 * Produces, stores and reads back the TST login token kept in the primary-account token storage.
 * That storage is guarded by a device key whose type depends on whether fingerprint or only a
 * device lock is available. After a login with publishing enabled, handleLogin calls produceToken
 * with this object as result listener; onSuccess encodes and saves the token with the current
 * username and time, while onError clears it. canLogin decides from the stored entry, its age and
 * its type whether an automatic login may use it. requestToken starts device authentication, and a
 * UidTokenCallback then loads the stored TST through the trading state, adds the stored non-TST
 * tokens and hands the list to the TokenRequest.
 */
package atws.shared.auth.token;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import app.session2.UserSession;

import app.DeviceIdentity;
import app.LogUtils;
import app.SimulationFlag;

import atws.shared.app.BaseClient;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;
import com.connection.auth2.XyzSessionToken;
import com.connection.util.BigBytes;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Stores and loads TST tokens protected by the device lock or fingerprint.
 */
public class TstTokenManager extends AbstractTokenAuth implements AbstractTokenAuth.ResultListener {

    /**
     * 30 hours: 30 × 3600 × 1000 = 108,000,000 ms, the upper age limit for every stored TST type.
     */
    public static long maxAgeMillis = 30l * 3600l * 1000l;
    /**
     * When enabled, loadTokenData reverses the loaded bytes.
     */
    public static final SimulationFlag byteCorruptionTest = new SimulationFlag.UnsetFlag(
            "TST BYTE DATA CORRUPTION TO FAIL LOGIN:");
    /**
     * Replaced by each requestToken call, so only the latest callback is held.
     */
    private AuthCallback callback;


    AuthCallback getCallback() {
        return callback;
    }

    @Override
    protected String getLogTag() {
        return "TST: ";
    }

    private TokenStorage getStore() {
        return getPersistentStore().getPrimaryAccount();
    }

    @Override
    protected String getTokenKind() {
        return DeviceIdentity.getInstance().getCompositeId() + TokenType.TST_TOKEN.getLabel();
    }


    @Override
    public void onAuthFailed() {
        getStore().clearToken();
        getLogger().logInfoFlag("TstAccessController.clearTokenData", true);
    }

    @Override
    protected void handleLogin(MobileAuthParams params) {
        boolean secureAllowed = BaseClient.isSecureAccessAllowed();
        // clear with username change data
        if (!(getStore().hasUsableToken() && !LogUtils.equalsIgnoreEmpty(getStore().getTokenValue(),
                getAppSettings().getUsername())) && secureAllowed)
            ;
        else
            onAuthFailed();

        // A token is requested only when secure access is allowed, the parameters carry publish
        // flags asking for TST and the current secret is a soft token. PIN-based publishing
        // selects TST_PIN_TOKEN. The result arrives through onSuccess or onError.
        if (!secureAllowed) {
            BaseClient.logSessionState("TstAccessController.onPaidLoggedIn: TST is restricted due next parameters: ");
        } else {
            // init TST generation (with check that it is sw.)
            if (params.hasPublishFlags() && params.isPublishTst() && AuthenticationHandler.isSoftToken()) {
                // we have token support & required
                produceToken(AuthenticationHandler.getCurrentPublicKey(), this,
                        params.isTstBasedOnPin() ? TokenType.TST_PIN_TOKEN : TokenType.TST_TOKEN);
            }
        }
    }

    /**
     * Cursor 0 and no forcing, so a key is generated only when the current one is missing or
     * expires within a minute.
     */
    public void generateStoreKeyIfNecessary(Context context) {
        generateStoreKey(context, 0, false);
    }

    /**
     * The silent argument is passed on as the force flag. Returns true only when generation was
     * requested, and in that case the stored token is cleared as well. Returns false when no TST
     * type is allowed on this device.
     */
    public boolean generateStoreKey(Context context, long cursor, boolean silent) {
        boolean result = false;
        TokenType type = getTokenType();
        if (type != null) {
            result = generateStoreKeyOfType(type, cursor, silent, context);
            if (result) getStore().clearToken();
        } else { // there is no any TST token allowed
            LogUtils.logValue(String.format(
                    "TST: TstAccessController.generateStoreKeyIfNecessary no any TST token allowed: " +
                            "isLockOrFingerprintAvailable=%s, isFingerprintAvailable=%s",
                    FingerprintAuthManager.isAuthenticationAvailable(),
                    FingerprintAuthManager.isFingerprintAuthAvailable()), true);
        }
        return result;
    }

    private boolean generateStoreKeyOfType(TokenType tokenType, long cursor,
                                           boolean force, Context context) {
        boolean result = false;
        // check current key validity
        if (!isStoreKeyValid(tokenType) || force) {
            result = true;
            // we have to create new one
            getTradingState().generateKeyForToken(tokenType, cursor, true, context);
        }
        return result;
    }

    /**
     * False without a trading state. Otherwise it needs device authentication and a store key
     * still valid for the current token type.
     */
    public boolean isAvailable() {
        return getTradingState() == null ? false :
                (FingerprintAuthManager.isAuthenticationAvailable() && hasValidStoreKey());
    }

    private boolean hasValidStoreKey() {
        TokenType type = getTokenType();
        if (type == null) {
            return false;
        }
        return isStoreKeyValid(type);
    }

    /**
     * Valid only when the certificate's notAfter lies more than one minute ahead. Example:
     * notAfter at now + 30 s gives diff = −30,000 ms and false, while now + 5 min gives 240,000 ms
     * and true. A missing key or certificate, or any throwable, also gives false.
     */
    private boolean isStoreKeyValid(TokenType tokenType) {
        boolean result = false;
        Date certDate = null;
        Long diff = null;
        KeyStore.PrivateKeyEntry key = null;
        X509Certificate certificate;
        try {
            key = getTradingState().getPrivateKeyEntry(tokenType);
            certificate = key == null ? null : (X509Certificate) key.getCertificate();
            certDate = certificate != null && certificate.getNotAfter() != null ?
                    certificate.getNotAfter() : null;
            diff = certDate != null ? certDate.getTime() - (System.currentTimeMillis() + 60 * 1000) : null;
            if (diff == null) {
                result = false;
            } else if (diff <= 0) {
                result = false;
            } else {
                result = true;
            }
            if (result) {
                log("KStore key valid till " + certDate + " now:" + new Date(),
                        isDebugEnabled());
            } else {
                log("KStore key NOT valid!"
                                + " 'key null'=" + (key == null)
                                + " 'cert_null'=" + (certificate == null)
                                + " 'cert_time_diff'=" + ((diff == null) ? "null" : (diff / 60 / 1000) + " minutes"),
                        isDebugEnabled());
            }
        } catch (Throwable e) {
            getLogger().logError("Failed to retrieve tst key!", e);
        }
        return result;
    }

    /**
     * Returns the stored entry only while isLoginAllowed holds, otherwise null.
     */
    public LoadedTokenData getToken() {
        // return token if we can really login
        return isLoginAllowed() ?
                getStore().getToken() : null;
    }

    /**
     * Every type must be at most 30 hours old. TST_TOKEN is also rejected when its timestamp lies
     * before the boundary from getDayBoundaryMillis while now lies after it. TST_PIN_TOKEN is
     * valid for 12 hours from its timestamp; stamped at 08:00, it passes until 20:00. Any other
     * token name returns false.
     */
    private boolean isTokenValid(LoadedTokenData tokenData) {

        boolean result = false;
        long now = System.currentTimeMillis();
        long timeStamp = tokenData.getTimeStamp();
        if (now - timeStamp > maxAgeMillis) { // failed to pass max 30 hours clause
            log("timestamp failed TTL check!" + " 0 stamp:" + (timeStamp == 0), isDebugEnabled());
        } else if (tokenData.getTokenName() == TokenType.TST_TOKEN) {
            long boundaryMillis = KeyStoreAccessor.getDayBoundaryMillis(false);
            result = now > boundaryMillis && timeStamp < boundaryMillis;
            // result first marks a token that crossed the boundary, then is inverted into
            // validity.
            result = !result;
            String weekInfo = String.format("(past sunday=%s, TST timestamp=%s)",
                    LoadedTokenData.DATE_FORMAT.format(new Date(boundaryMillis)),
                    LoadedTokenData.DATE_FORMAT.format(new Date(timeStamp)));
            log((result ? "timestamp valid" : " timestamp failed TTL weekly check!") + weekInfo, isDebugEnabled());
        } else if (tokenData.getTokenName() == TokenType.TST_PIN_TOKEN) {
            String weekInfo = String.format("(TST PIN timestamp=%s)",
                    LoadedTokenData.DATE_FORMAT.format(new Date(timeStamp)));
            result = now < timeStamp + 12 * 3600 * 1000;
            log((result ?
                    "pin timestamp valid" :
                    "pin timestamp failed 12h check!") + weekInfo, isDebugEnabled());
        }
        return result;
    }

    public boolean isLoginAllowed() {
        return canLogin(true);
    }

    /**
     * Checks whether the stored TST allows a login.
     *
     * @param checkExpiration when true the auto reconnect preference must be enabled as well
     */
    public boolean canLogin(boolean checkExpiration) {
        boolean result = false;

        // The timestamp check below applies whether or not checkExpiration is set.
        if (!FingerprintAuthManager.isAuthenticationAvailable() || (checkExpiration && !AppPreferences.instance.isAutoReconnect())) {
            return false;
        }
        // check TST time
        LoadedTokenData key = getStore().getToken();
        if (key == null) {
            return false;
        }
        boolean keyDataAvailable = !key.getTokenType().isEmpty();
        boolean keyUserAvailable = LogUtils.isNotEmpty(getStore().getTokenValue());
        boolean keyTimeStampValid = isTokenValid(key);
        // The stored type must match the one the device supports now, so a TST_TOKEN stops
        // qualifying once fingerprint becomes unavailable and only the lock remains.
        boolean tstTypeIsTheSame = key.getTokenName() == getTokenType();
        result = keyDataAvailable && keyUserAvailable && keyTimeStampValid && tstTypeIsTheSame;

        log("Can login with TST " + result
                + ":: keyDataAvailable=" + keyDataAvailable
                + " keyUserAvailable=" + keyUserAvailable
                + " keyTimeStampValid=" + keyTimeStampValid
                + " tstTypeIsTheSame=" + tstTypeIsTheSame, true
        );
        return result;
    }

    /**
     * Ignores auto reconnect, but still requires a token that canLogin accepts, plus a current
     * username equal to the stored one.
     */
    public boolean hasMatchingUser() {
        return canLogin(false) &&
                LogUtils.equalsIgnoreEmpty(getAppSettings().getUsername(), getStore().getTokenValue());
    }

    @Override
    public void onSuccess(BigBytes authBits, BigBytes publicKeyOfPC, TokenType tokenType) {
        if (publicKeyOfPC == null) {
            onError("PST created, while auth pc data is missing!");
            return;
        }
        UserSession session = getAppSettings().getUserSession();
        if (!isNotRejected(session != null ? session.getUser() : null)) {
            onError("TST token creation not allowed by logged in user type halting!");
            return;
        }

        try {
            byte[] prepared = AbstractTokenAuth.buildSessionKey(authBits, publicKeyOfPC, getLogger());
            TokenBlob blob = getTradingState().decode(prepared, tokenType);
            if (blob != null) {
                ByteData data = new ByteData(blob.getData(), ByteData.ByteDataEncoding.STORAGE);
                LoadedTokenData tokenData = new LoadedTokenData(
                        getAppSettings().getUsername(),
                        data,
                        tokenType,
                        System.currentTimeMillis(),
                        0l);
                getStore().saveToken(tokenData);
                log("Latest saved!" + (isDebugEnabled() ? XyzSessionToken.maskToken(authBits) : ""), true);
            } else {
                onError("Failed to produce TST for storage!");
            }
        } catch (Throwable e) {
            getLogger().logError("Failed to produce TST for storage!", e);
            onError("Failed to produce TST for storage!");
        }
    }


    @Override
    public void onError(String description) {
        getLogger().logSevere(description);
        getStore().clearToken();
    }

    /**
     * The current time serves as a request id, and the id reported back by the authentication must
     * match it.
     */
    public void requestToken(TokenRequest request) {
        callback = new UidTokenCallback(System.currentTimeMillis(), request, request.getFragmentManager());
        new FingerprintAuthManager(request.getFragmentManager(), callback).startAuthentication();
    }


    /**
     * Maps the device authentication outcome to tokens: fingerprint success loads TST_TOKEN,
     * fallback loads TST_PIN_TOKEN, and an error sends only non-TST tokens or nothing. Every
     * outcome, including a uid mismatch, ends in sendRequest, so the request always gets a reply.
     */
    private class UidTokenCallback implements AuthCallback {

        private long uid;
        private final TokenRequest request;

        @Override
        public long getUserId() {
            return uid;
        }

        private UidTokenCallback(long uid, TokenRequest request, FragmentManager fm) {
            this.uid = uid;
            this.request = request;
        }

        @Override
        public void onAuthSuccess(long uid) {
            if (isUidValid(uid)) {
                request.sendRequest(loadToken(TokenType.TST_TOKEN, request));
            }
        }

        @Override
        public void onAuthFallback(long uid) {
            if (isUidValid(uid)) {
                request.sendRequest(loadToken(TokenType.TST_PIN_TOKEN, request));
            }
        }

        @Override
        public void showAuthError(String error, long uid, boolean toLog) {
            // With toLog false an empty list is sent; with true, the request's non-TST tokens are
            // kept.
            LoadedTokenDataList tokens = new LoadedTokenDataList();
            if (toLog) {
                copyValidTokens(request.getTokenStore(), tokens);
            }
            request.sendRequest(tokens);
        }

        private boolean isUidValid(long uidToCheck) {
            // A mismatch reports through showAuthError, which already sends the request, so
            // callers must not send again after false.
            boolean result = uid == uidToCheck;
            if (!result) {
                getLogger().logSevere("UID check failed " + uid + "!=" + uidToCheck);
                showAuthError("UID check failed!", uid, true);
            }
            return result;
        }

        private LoadedTokenDataList loadToken(TokenType preferredTokenType, TokenRequest request) {
            // loads the preferred TST type and adds the stored non-TST tokens
            LoadedTokenData data = loadTokenData(request.getTokenStore().getTstOrPin(), preferredTokenType);
            // When loading fails, the list still carries the non-TST tokens and the TST entry is
            // simply absent.
            LoadedTokenDataList list = new LoadedTokenDataList();
            if (data != null) {
                list.putToken(data);
            }
            copyValidTokens(request.getTokenStore(), list);
            return list;
        }
    }

    /**
     * Any throwable, including one caused by a null tokenData, yields null.
     */
    private LoadedTokenData loadTokenData(LoadedTokenData tokenData, TokenType expectedType) {
        LoadedTokenData result = null;
        try {
            boolean isTst = expectedType == TokenType.TST_TOKEN;
            TokenBlob blob = getTradingState().encode(tokenData.getMethod(), expectedType);
            // Only TST_TOKEN gets a fresh timestamp written back to storage, so each fingerprint
            // login restarts its 30-hour and boundary checks. A PIN token keeps its original stamp
            // and its 12-hour limit. Example: a TST stamped the day before and loaded at 10:00
            // counts from 10:00 again.
            long timestamp = isTst ? System.currentTimeMillis() : tokenData.getTimeStamp();
            // it needed for only TST token
            if (isTst) {
                getStore().updateTimestamp(timestamp);
            }
            if (byteCorruptionTest.isEnabled(false)) {
                // reverse the bytes to simulate corrupted token data
                byte[] src = blob.getData();
                byte[] dest = new byte[src.length];
                // Example: bytes [1, 2, 3] become [3, 2, 1].
                int destPos = src.length - 1;
                for (int i = 0; i < src.length; i++) {
                    dest[destPos] = src[i];
                    destPos--;
                }
                blob = TokenBlob.ofNative(dest);
            }

            ByteData data = new ByteData(blob.getData(), ByteData.ByteDataEncoding.PC_READY);
            result = new LoadedTokenData(tokenData.getToken(), data, expectedType, timestamp);
            logDebug("Loaded:" + blob.getData().length);
        } catch (Throwable e) {
            getLogger().logError("Failed to load touch data!", e);
        }
        return result;
    }

    /**
     * Copies every entry whose token name is not a TST type, leaving source unchanged.
     */
    public static void copyValidTokens(LoadedTokenDataList source, LoadedTokenDataList dest) {
        for (LoadedTokenData data : source.values()) {
            if (!data.getTokenName().isTst()) {
                dest.putToken(data);
            }
        }
    }

    /**
     * Fingerprint available gives TST_TOKEN, a device lock only gives TST_PIN_TOKEN, and no device
     * authentication gives null.
     */
    public TokenType getTokenType() {
        return FingerprintAuthManager.isAuthenticationAvailable() ?
                (FingerprintAuthManager.isFingerprintAuthAvailable() ?
                        TokenType.TST_TOKEN : TokenType.TST_PIN_TOKEN) : null;
    }
}
