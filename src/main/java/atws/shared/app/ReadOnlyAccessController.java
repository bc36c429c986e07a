/*
 * Manages the read-only (PST) login's permanent token: re-encoding a stored token for use,
 * producing a new one after a paid login or on a user request, and saving it through savePstData
 * into the account token store. Requests run through ReadOnlyAuthCallback, which shows the
 * progress dialog, saves the token on success and then runs the caller's action, or on error
 * disables read-only and fills pstError for the failure dialog. handleLogin decides after each
 * login whether to disable read-only, only reload the store, or regenerate the token. The token
 * store, persistent store and client auth headers are reached through static calls, so every
 * instance shares them.
 */
package atws.shared.app;

import android.app.Activity;

import app.DeviceIdentity;
import app.LogUtils;
import app.NamedValue;
import app.ThrottledLogger;
import app.login.AccessErrorHandler;
import app.login.UserCredentials;
import app.session2.UserSession;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.AbstractTokenAuth;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.PermanentTokenStorage;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ByteData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenBlob;
import com.connection.auth2.TokenType;
import com.connection.auth2.XyzSessionToken;
import com.connection.connect.LoginSettings;
import com.connection.util.BigBytes;

import pricing.TradingControl;

import java.security.InvalidParameterException;

/**
 * Controller for the Read Only (Express) login and its permanent token (PST).
 */
public class ReadOnlyAccessController extends AbstractTokenAuth {


    /**
     * getAccessType returns one of these two values; PST_TYPE is also the token type handleLogin
     * looks for in the auth version to detect a server-side restriction.
     */
    public static Integer PST_TYPE = 1;
    public static Integer PERM_TYPE = 2;
    /**
     * Written only on the UI thread by ReadOnlyAuthCallback.onError and read through getPstError;
     * it stays null until a first failure and is not reset by a later success.
     */
    private NamedValue pstError;

    @Override
    protected String getLogTag() {
        return "PST: ";
    }

    private TokenType permTokenType() {
        return TokenType.PERM_TOKEN;
    }

    private static PermanentTokenStorage getStoredTokens() {
        return getPersistentStore().getAccountList();
    }

    public NamedValue getPstError() {
        return pstError;
    }

    /**
     * The token kind is the device's composite id, so stored tokens are bound to this device
     * identity.
     */
    @Override
    protected String getTokenKind() {
        return DeviceIdentity.getInstance().getCompositeId();
    }

    /**
     * Token data is cleared on the credentials before they are saved, so the saved user carries no
     * token.
     */
    public void persistToken(UserCredentials user) {
        user.clearTokenData();
        getAppSettings().saveUserCredentials(user);
    }

    /**
     * Also reached from savePstData when createTokenData yields no token data; it reloads
     * persistent storage and logs a flag.
     */
    @Override
    protected void onAuthFailed() {
        PersistentStorageImpl.getInstance().load2();
        getLogger().logInfoFlag("ReadOnlyAccessController.clearTokenData", true);
    }

    /**
     * Tries to load and decrypt PERM_TOKEN token from Android storage.
     *
     * @return Decrypted PERM_TOKEN data.
     */
    public LoadedTokenData loadInitialTokenData() {
        // Stays null when the store has no usable token, when re-encoding throws (caught and
        // logged) or when it returns no blob.
        LoadedTokenData result = null;


        TokenStorage store = getStoredTokens();

        if (!store.hasUsableToken()) {
            log("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
        } else {
            LoadedTokenData loadedTokenData = store.getToken();
            ThrottledLogger logger = getLogger();
            TokenBlob blob = null;
            try {
                blob = getTradingState().encode(loadedTokenData.getMethod(), loadedTokenData.getTokenName());
            } catch (Throwable e) {
                logger.logError("loadInitialTokenData failed to decrypt" + loadedTokenData, e);
            }

            if (blob != null) {
                // The stored token is re-encoded into PC_READY form, while its name, timestamp and
                // flags are copied unchanged.
                ByteData pstTokenData = new ByteData(blob.getData(), ByteData.ByteDataEncoding.PC_READY);
                result = new LoadedTokenData(loadedTokenData.getToken(), pstTokenData, loadedTokenData.getTokenName(),
                        loadedTokenData.getTimeStamp(), loadedTokenData.getFlags());
                if (ThrottledLogger.isInfoEnabled()) {
                    logger.logInfo(String.format(
                            "loadInitialTokenData \"%s\" was retrieved from persistence ", result));
                }
            }
        }
        return result;
    }

    /**
     * Runs on the worker subsystem, so method.begin() and the save happen off the caller's thread;
     * a null result is only logged.
     */
    public void generateAndSaveB2fro(final AuthProcessor method) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                log("On B2FRO click processing!", true);
                final BigBytes currentKey = AuthenticationHandler.getCurrentPublicKey();
                BigBytes b2froPcData = method.begin();
                if (b2froPcData == null) {
                    LogUtils.logFailure("B2FRO failed to generate!");
                } else {
                    try {
                        // The generated data goes in first and the current public key second,
                        // as buildSessionKey(am, pc) takes them (handleLogin, StTokenManager).
                        byte[] b2froPcDataByteArray = savePstData(b2froPcData, currentKey);
                        // savePstData returns null when it skips saving, and that null is passed
                        // on as the saved bytes.
                        getAppSettings().saveB2froBytes(b2froPcDataByteArray);
                    } catch (Exception e) {
                        LogUtils.logError("Failed to save B2FRO!", e);
                    }
                }
            }
        });
    }

    /**
     * Handles PST related steps after PAID login.
     * Refreshes PST if needed.
     */
    @Override
    protected void handleLogin(MobileAuthParams response) {
        // Read-only counts as restricted when secure access is not allowed or the auth version
        // contains PST_TYPE; then read-only is disabled and no token work follows.
        boolean newReadonlyRestrict = !BaseClient.isSecureAccessAllowed() || LogUtils.containsTokenType(PST_TYPE, getAppState().getAuthVersion());
        if (newReadonlyRestrict) {
            LogUtils.logValue("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
        }
        if (newReadonlyRestrict) {
            disableReadOnly();
        } else {
            // Once read-only is on by either source, the preference is written back as enabled.
            boolean readOnlyOn = isReadOnlyEnabled() || AppPreferences.instance.isEnableReadOnlyLogin();
            if (readOnlyOn) {
                AppPreferences.instance.setEnableReadOnlyLogin(true);
            }
            UserSession session = ComponentLocator.getAppHost().getSession();
            // With a valid user session the store is only reloaded; otherwise a new token is
            // produced only when the response asks to publish the PST and a soft token is in use.
            boolean userSessionPresent = (session != null) && UserCredentials.isValidSession((LoginSettings) session.getUser());
            if (readOnlyOn || userSessionPresent) {
                if (userSessionPresent) {
                    getPersistentStore().load2();
                } else {
                    final boolean needPstRefresh = (response != null) && response.isPublishPst();
                    if (needPstRefresh && AuthenticationHandler.isSoftToken()) {
                        final BigBytes currentKey = AuthenticationHandler.getCurrentPublicKey();
                        // A failing save is routed to onError, which logs through a fresh callback
                        // with no activity, so read-only is disabled but no dialog is shown.
                        produceToken(currentKey, new ResultListener() {
                            @Override
                            public void onSuccess(BigBytes token, BigBytes pcData, TokenType type) {
                                try {
                                    savePstData(token, pcData);
                                    LogUtils.logValue("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                                } catch (SessionCoding.CodingException | InvalidParameterException e) {
                                    onError(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String desc) {
                                new ReadOnlyAuthCallback(null, null).logAccessError(desc);
                                LogUtils.logFailure(desc);
                            }
                        }, permTokenType());
                    }
                }
            }
        }
    }

    public Integer getPstId() {
        // The auth version counts as the PST id only while the session is valid; otherwise null.
        return (getAppSettings().isSessionValid() ? getAppState().getAuthVersion() : null);
    }

    /**
     * PERM_TYPE when a permanent token is stored for some account, PST_TYPE when only a valid
     * session stands, null when neither.
     */
    public Integer getAccessType() {
        if (getStoredTokens().hasAccounts()) {
            return PERM_TYPE;
        }
        return getPstId() != null ? PST_TYPE : null;
    }

    public boolean isReadOnlyEnabled() {
        // The store tells whether a read-only user name is stored.
        return getPersistentStore().hasReadOnlyUserName();
    }

    /**
     * The store is told of the change before the client's auth headers are cleared.
     */
    public static void clearPersistentToken() {
        getStoredTokens().onChanged();
        BaseClient.getInstance().clearAuthHeaders();
    }

    /**
     * Static so callbacks and other classes can turn read-only off: commits the persistent store
     * and clears the client's auth headers.
     */
    public static void disableReadOnly() {
        getPersistentStore().commit();
        BaseClient.getInstance().clearAuthHeaders();
    }

    public void requestReadOnlyAccess(Runnable callback) {
        requestReadOnlyAccess(callback, getCurrentActivity());
    }

    /**
     * Three cases: no current secret reports an error; a store not marked for removing shows
     * progress and starts the connection event with this listener; a store marked for removing
     * that still has an active token runs the callback at once. Otherwise nothing happens.
     */
    public void requestReadOnlyAccess(Runnable callback, Activity activity) {

        ReadOnlyAuthCallback listener = new ReadOnlyAuthCallback(callback, activity);

        if (AuthenticationHandler.getCurrentSecret() == null) {
            listener.onError("Read only access requested, while auth data is missing!");
        } else if (!getStoredTokens().isMarkedForRemoving()) {
            listener.showProgressDialog();
            TradingControl.getInstance().onConnectionEvent(listener);
        } else if (getStoredTokens().getActiveToken() != null && callback != null) {
            callback.run();
        }
    }

    /**
     * Errors go through the callback, so showing one also disables read-only and fills pstError.
     */
    public void showError(String err) {
        new ReadOnlyAuthCallback(null, getCurrentActivity()).onError(err);
    }

    /**
     * Saves the given Permanent token into persistent storage.
     *
     * @param key
     *            key to pass to SessionCoding
     * @param token
     *            Permanent token data to save.
     * @return Latest saved Permanent token data as one byte array. Or
     *         <b>null</b> in case it was not refreshed.
     */
    private byte[] savePstData(BigBytes key, BigBytes token) throws SessionCoding.CodingException {
        // Null comes back whenever saving is skipped; a failure while saving escapes as a
        // CodingException or an InvalidParameterException.
        byte[] result = null;

        // A null session gives a null user, which is passed on to the checks below.
        UserSession session = getAppSettings().getSession();
        UserCredentials user = (session != null) ? session.getUser() : null;

        // A rejected user only reloads the store and logs why (a valid PROD session in PAPER mode,
        // or a selectable shared demo user); nothing is saved and null is returned.
        if (!isNotRejected(user)) {
            getPersistentStore().load2();
            if (UserCredentials.isValidSession((LoginSettings) user)) {
                LogUtils.logValue("mapProdToPaper-ReadOnlyAccessController: " +
                        "Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
            } else if (UserCredentials.isSelectable(user)) {
                LogUtils.logValue("modDemoUser-ReadOnlyAccessController: " +
                        "Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
            }
        } else if (TradingControl.getInstance().isLoggedIn() && !BaseClient.isSecureAccessAllowed()) {
            getPersistentStore().load2();
            BaseClient.logSessionState("ReadOnlyAccessController.savePst: PST is restricted due:");
        } else {
            String pstTokenBlobKey = XyzSessionToken.maskToken(key);
            ThrottledLogger logger = getLogger();

            try {
                // The built key is both the value returned and the source of the token data saved
                // below.
                result = buildSessionKey(key, token, logger);
                String userName = BaseClient.getInstance().getUsername();
                // createTokenData returns null only for a null blob, which sends the flow to
                // onAuthFailed instead of saving.
                LoadedTokenData tokenData = createTokenData(result, userName);
                if (tokenData != null) {
                    getStoredTokens().saveToken(tokenData);
                    // The same user name is remembered as the read-only user name, which ties the
                    // saved token to that login.
                    AppPreferences.instance.setRoUname(userName);

                    logger.logInfo(String.format("savePstKey:" + "Latest pst saved \"%s\" into persistence item \"%s\"",
                            pstTokenBlobKey, tokenData));
                } else {
                    onAuthFailed();
                }
            } catch (SessionCoding.CodingException e) {
                // CodingException is logged and rethrown unchanged so callers can catch it by
                // type; any other throwable is wrapped into an InvalidParameterException carrying
                // the message.
                pstTokenBlobKey = String.format("saveStKey:" + "Failed due broken store-token producing ", pstTokenBlobKey);
                logger.logError(pstTokenBlobKey, e);
                throw e;
            } catch (Throwable e) {
                pstTokenBlobKey = "savePstKey:" + "Failed to save \"PST\"=" + pstTokenBlobKey;
                logger.logError(pstTokenBlobKey, e);
                throw new InvalidParameterException(pstTokenBlobKey);
            }
        }
        return result;
    }

    /**
     * Decodes the blob as a PERM_TOKEN into STORAGE encoding, stamped with the current time; the
     * flags are 4 when the blob is a fallback and 0 otherwise. A null blob gives null.
     */
    public LoadedTokenData createTokenData(byte[] perm_blob, String userName) {
        LoadedTokenData result = null;
        if (perm_blob != null) {
            final TokenType tokenType = TokenType.PERM_TOKEN;
            TokenBlob tokenBlob = getTradingState().decode(perm_blob,
                    tokenType);
            ByteData data = new ByteData(tokenBlob.getData(), ByteData.ByteDataEncoding.STORAGE);
            long flags = tokenBlob.isFallback() ? 4L
                    : 0;
            result = new LoadedTokenData(userName, data, tokenType,
                    System.currentTimeMillis(), flags);
        }
        return result;
    }

    /**
     * Callback for a read-only access request; shows the progress and error dialogs.
     */
    private class ReadOnlyAuthCallback implements ResultListener, AccessErrorHandler {

        /**
         * Runs only after the token has been saved without an exception; null means nothing runs.
         */
        private final Runnable successAction;
        private final Activity activity;

        @Override
        public long getRetryDelay() {
            // Fixed retry delay, whatever the failure.
            return 30000L;
        }

        /**
         * Without an activity no dialog is shown; with one, the dialog is posted to its UI thread.
         */
        public void showProgressDialog() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // read-only progress dialog
                        activity.showDialog(45);
                    }
                });
            }
        }

        private ReadOnlyAuthCallback(Runnable successAction, Activity activity) {
            this.successAction = successAction;
            this.activity = activity;
        }

        @Override
        public void logAccessError(String desc) {
            onError(desc);
        }

        /**
         * Read-only is disabled on the calling thread before any UI work, so it is turned off even
         * when there is no activity. pstError is set before the failure dialog is shown so the
         * dialog can read it.
         */
        @Override
        public void onError(final String desc) {
            LogUtils.logFailure("RO failed: " + desc);
            disableReadOnly();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                        pstError = new NamedValue(ResourceLookup.getString(AppResources.StringRes.EXPRESS_LOGIN_ACTIVATION_FAILED), desc);
                        // read-only failure dialog
                        activity.showDialog(46);
                    }
                });
            }
        }

        /**
         * The unrecognized code is treated as pc data and fed back into token production with this
         * same callback, so its outcome arrives at onSuccess or onError.
         */
        @Override
        public void logUnrecognizedError(String code) {
            produceTokenFromPc(code, this, permTokenType());
        }

        @Override
        public void onSuccess(BigBytes currentKey, final BigBytes pcData, final TokenType type) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(45);
                    }
                });
            }
            if (pcData == null) {
                this.onError("Read Only access arrived, while auth pc data is missing!");
            } else {
                AuthenticationHandler.getCurrentKeyFor(pcData);
                try {
                    savePstData(currentKey, pcData);
                    if (successAction != null) {
                        successAction.run();
                    }
                } catch (SessionCoding.CodingException e) {
                    LogUtils.logError("pst fail", e);
                    this.onError("pst fail");
                } catch (InvalidParameterException e) {
                    LogUtils.logError("pst fail", e);
                    this.onError("pst fail");
                }
            }
        }

        /**
         * Nothing to release; the interface requires the method.
         */
        @Override
        public void clear() {
        }
    }
}
