/*
 * Drives login authentication for the app. A main AuthenticationHandler runs the primary login.
 * Per-service logins run through SimpleAuthHandler instances cached by service name in
 * serviceHandlers. Outgoing auth bytes are framed in sendEncrypted, and incoming ones are encoded
 * in onBytes using the codec set through setCodec. Failures from both kinds of handler, from the
 * AuthCallbacks listener and from handleError all end in sendRequest, which drops the stored token
 * of the current login and notifies the connection's auth monitor. Protocol version names are
 * built once into a static map that every caller shares.
 */
package app.login;

import app.allocation.AllocationDataHolder;

import app.AsyncLogger;
import app.DeviceIdentity;
import app.LogUtils;
import app.StringUtils;

import atws.shared.activity.login.LoginActLogic;

import com.connection.auth2.AuthListener;
import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthSession;
import com.connection.auth2.AuthUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.SimpleAuthHandler;
import com.connection.auth2.SwcrMessage;
import com.connection.auth2.TextToken;
import com.connection.auth2.TokenSource;
import com.connection.auth2.TokenType;
import com.connection.auth2.XyzSessionToken;
import com.connection.connect.Connection;
import com.connection.connect.LoginSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.FieldTokenizer;
import com.connection.util.StatusCodeWithFlag;

import pricing.ErrorReason;
import pricing.ResponseCode;
import pricing.TradingControl;

import app.dispatch.SessionConnectionBase;

import app.i18n.AppStrings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginController implements AuthenticationHandler.AuthenticationCallback, LoginMessageSender {

    /**
     * Filled on the first getVersionNames call and then shared by all callers; the translated
     * texts are fixed at that moment.
     */
    private static Map<String, String> versionNames;
    /**
     * A do-nothing controller. Its getUser returns null through userCredentials(), its token type
     * is NULL_TYPE, isAllowed is true and isReady is false. Methods it inherits, such as
     * sendRequest, still run their base code with a null user.
     */
    public static final LoginController EMPTY = new LoginController() {
        @Override
        public LoginSettings getUser() {
            return userCredentials();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onReconnect() {
        }

        @Override
        public void sendCommand(String command) {
        }

        @Override
        public void setPasswordExpiry(long daysLeft) {
        }

        @Override
        public void setTokenListener(AuthProcessor tokenType, SwcrMessage.SwtkInfo tstInfo) {
        }

        @Override
        public void setMessageListener(BinaryToken command) {
        }

        @Override
        public void setResponseListener(TextToken command) {
        }

        @Override
        public void setTokenListener(AuthProcessor tokenType) {
        }

        @Override
        public void setSecondFactorListener(SelectableAuthMethod authMethod) {
        }

        @Override
        public void selectSecondFactor() {
        }

        @Override
        public void onStop() {
        }

        public UserCredentials userCredentials() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public void onText(String text) {
        }

        @Override
        public void handleAuthRequest(AuthRequest authRequest) {
        }

        public void onErrorText(String obj) {
        }

        @Override
        public AuthMethod getTokenType() {
            return AuthMethod.NULL_TYPE;
        }

        @Override
        public boolean isAllowed() {
            return true;
        }

        @Override
        public void setProtocolListener(AuthHandler.AuthConfig authConfig) {
        }

        @Override
        public void setTstListener(TokenSource tstData) {
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void sendLogin(AllocationDataHolder dataHolder) {
        }

        @Override
        public LoadedTokenDataList getSession() {
            return null;
        }

        @Override
        public void onTimeout() {
        }
    };
    /**
     * Created lazily by startAuthentication and kept for later starts; forwardToAuth, cancelAuth
     * and selectSecondFactor do nothing while it is null.
     */
    private AuthenticationHandler authProtocol;
    /**
     * Server parameters set through setCodec. While this is null, onBytes falls back to a default
     * MobileAuthParams and getState returns null.
     */
    private MobileAuthParams codec;
    /**
     * Maps a service name to its SimpleAuthHandler. An entry stays until its handler reports
     * ready, and each add or removal reports the new size to TradingControl.
     */
    private final Hashtable serviceHandlers = new Hashtable();
    /**
     * Listener handed out by getController; it maps protocol events onto this controller's
     * methods.
     */
    private final AuthListener callbacks = new AuthCallbacks();


    @Override
    public MobileAuthParams getState() {
        return this.codec;
    }

    @Override
    public void sendRequest(StatusCodeWithFlag status) {
        // Common failure sink. When a non-empty login is known, the saved token of that login is
        // removed first; the auth monitor is signalled in every case, even with no user.
        LoginSettings currentUser = getUser();
        String login = currentUser != null ? currentUser.getLogin() : null;
        if (BaseUtils.isNotEmpty(login)) {
            LoginActLogic.removeUserToken(login);
        }
        TradingControl.getInstance().getConnection().getAuthMonitor().onAuthError();
    }

    /**
     * Asks the main handler to log its state with the given reason; it does nothing before the
     * first startAuthentication.
     */
    public void forwardToAuth(String reason) {
        AuthenticationHandler handler = this.authProtocol;
        if (handler != null) {
            handler.logState(reason);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void sendSession(String str) {
        // The name is stored only when a connection currently exists.
        Connection connectionObject = TradingControl.getInstance().getConnection();
        if (connectionObject != null) {
            connectionObject.setSessionName(str);
        }
    }

    /**
     * Reads the handler into a local and skips the call when none has been created yet, like
     * selectSecondFactor below.
     */
    public void cancelAuth() {
        AuthenticationHandler handler = this.authProtocol;
        if (handler != null) {
            handler.cancel();
        }
    }

    public void selectSecondFactor() {
        AuthenticationHandler handler = this.authProtocol;
        if (handler != null) {
            handler.selectSecondFactor();
        }
    }

    public void setCodec(MobileAuthParams parameterEncoder) {
        // Read by onBytes to choose the byte encoding, and returned by getState.
        this.codec = parameterEncoder;
    }

    /**
     * The main handler is created on first use and reused on later starts, each of which makes it
     * the current handler again; stale session connection state is cleared every time.
     */
    public void startAuthentication(String line, Map<String, String> headers) {
        TradingControl.getInstance().getConnection().getAuthMonitor().getCurrentPublicKey();
        SessionConnectionBase.getInstance().clearState();
        if (authProtocol == null) {
            authProtocol = new AuthenticationHandler(this, true);
        }
        authProtocol.makeCurrent();
        // The first ';'-separated field goes to the handler on its own, and the rest goes as the
        // line with its leading ';' kept. For "A;B;C" the handler gets "A" and ";B;C". The line
        // must contain a ';', because indexOf returns -1 otherwise and substring(-1) throws.
        FieldTokenizer tokenizer = new FieldTokenizer(line, ";");
        String firstToken = tokenizer.nextToken();
        line = line.substring(line.indexOf(';'));
        // A copy of the shared version-name map is used, so merging in the caller's headers (which
        // win on equal keys) never changes the cached map.
        Map<String, String> nameMap = new HashMap<>(getVersionNames());
        if (!BaseUtils.isEmptyMap(headers)) {
            nameMap.putAll(headers);
        }
        authProtocol.processAuthStart(firstToken, line, nameMap);
    }

    public void regenerateReadOnlyToken() {
        // Runs only for a session that isValidSession accepts, and only when the current secret
        // has isSh1Converted() false and is not of TST type. It then swaps in a permanent token
        // derived for this device's composite id.
        if (UserCredentials.isValidSession(getUser())) {
            XyzSessionToken secret = AuthenticationHandler.getCurrentSecret();
            if (secret != null && !secret.isSh1Converted() && !secret.getTokenType().isTst()) {
                XyzSessionToken readOnlyToken = null;
                try {
                    // If derivation succeeds but the logging after it throws, readOnlyToken is
                    // already set, so the new token is still applied below.
                    readOnlyToken = secret.derivePermanent(DeviceIdentity.getInstance().getCompositeId());
                    if (AuthenticationHandler.isEnabled()) {
                        // Both token values are masked with maskToken before they are logged.
                        LogUtils.log(String.format("mapProdToPaper-AuthenticationProtocol: changing to read-only token: originalToken=%s newReadOnlyToken=%s",
                                XyzSessionToken.maskToken(secret.getTokenValue()), XyzSessionToken.maskToken(readOnlyToken.getTokenValue())), true);
                    }
                } catch (Throwable th) {
                    AppLog.logError("Failed to regenerate sesion token for live user with paper login", th);
                }
                // Applied only when derivation succeeded; otherwise the current secret is kept.
                if (readOnlyToken != null) {
                    AuthenticationHandler.applyKey(readOnlyToken);
                }
            }
        }
    }

    @Override
    public void sendEncrypted(byte[] bytes, MobileAuthParams.TokenEncoding encoding) {
        // Frames an outgoing auth message and feeds it, with its framed length, to the main
        // handler. Plain encoding goes through padWithZeroWords(bytes, 2), and any other encoding
        // goes through padWithWordPrefix. Any exception, including the one thrown while
        // authProtocol is still null, is reported through sendRequest and shown via onText with
        // the translated auth error text.
        try {
            if (bytes == null) {
                LogUtils.logFailure("authMessage is null");
            } else {
                if (encoding.isPlain()) {
                    bytes = AuthUtils.padWithZeroWords(bytes, 2);
                } else {
                    bytes = AuthUtils.padWithWordPrefix(bytes);
                }
                authProtocol.processMessage(bytes, bytes.length);
            }
        } catch (Exception e) {
            String errorMsg = AppStrings.translate(AppStrings.AUTH_ERROR) + " " + AsyncLogger.describe(e);
            LogUtils.logError("auth error: " + e, e);
            sendRequest(new ErrorReason(errorMsg));
            onText(errorMsg);
        }
    }

    @Override
    public void sendMessageWithHeaders(String line, Map<String, String> headers, String vendor, Integer id) {
        // An empty vendor selects the main login. Any other value is used as the service name for
        // a per-service login.
        if (LogUtils.isEmpty((CharSequence) vendor)) {
            startAuthentication(line, headers);
        } else {
            authenticateWithService(line, headers, vendor, id);
        }
    }

    public void authenticateWithService(String line, Map<String, String> headers, final String serviceName, final Integer clientId) {
        // Unlike startAuthentication, non-empty headers are passed on as they are, without the
        // version names merged in. Empty headers are replaced by the shared version-name map
        // itself.
        getServiceHandler(serviceName, clientId).processAuthParams(line, BaseUtils.isEmptyMap(headers) ? getVersionNames() : headers);
    }

    @Override
    public void sendBinaryMessage(final String service, byte[] binary, Integer clientId, String vendor) {
        // Incoming binary auth data for a service goes to that service's handler, which is created
        // first if needed.
        getServiceHandler(service, clientId).handleAuthMessage(binary, vendor, getVersionNames());
    }

    private SimpleAuthHandler getServiceHandler(final String serviceName, final Integer clientId) {
        // The cached handler is reused only when its client id matches under equalsSafe. Otherwise
        // a new handler is built and put under the same key, replacing the old one. Example: with
        // a handler for service S and client 1 cached, a call for S with client 2 builds a new
        // handler, and onServiceAdded is still called with size 1.
        SimpleAuthHandler authProtocol = (SimpleAuthHandler) this.serviceHandlers.get(serviceName);
        if (authProtocol != null && !LogUtils.equalsSafe(clientId, authProtocol.getClientId())) {
            authProtocol = null;
        }
        if (authProtocol == null) {
            authProtocol = new SimpleAuthHandler(new SimpleAuthHandler.AuthCallbacks() {
                @Override
                public LoginSettings getConnectionSettings() {
                    return LoginController.this.getUser();
                }

                @Override
                public void sendChallenge(byte[] bytes) {
                    // Challenge and token bytes go back to the same service and client, tagged "c"
                    // and "xyz" respectively.
                    TradingControl.getInstance().sendServiceBytes(serviceName, bytes, "c", clientId);
                }

                @Override
                public void sendXyz(byte[] bytes) {
                    TradingControl.getInstance().sendServiceBytes(serviceName, bytes, "xyz", clientId);
                }

                @Override
                public void onFinished() {
                    LoginController.this.sendRequest(new ErrorReason("Unable login no service '" + serviceName + "' - wrong password"));
                }

                @Override
                public void onAborted() {
                    LoginController.this.sendRequest(ResponseCode.CODE_100);
                }

                @Override
                public void onError(StatusCodeWithFlag obj) {
                    LoginController.this.sendRequest(obj);
                }

                @Override
                public void onEvent(AuthSession.ErrorCode obj) {
                    LoginController.this.sendRequest(ErrorReason.fromAuthError(obj));
                }

                @Override
                public void onReady() {
                    if (LogUtils.isRecording()) {
                        LogUtils.logMessage(StringUtils.concat((Object) "AuthenticationCompleted for service: ", (Object) serviceName));
                    }
                    // Removing the entry lets a later call for this service start a fresh handler;
                    // the remaining count goes to TradingControl.
                    LoginController.this.serviceHandlers.remove(serviceName);
                    TradingControl.getInstance().onServiceRemoved(serviceName, LoginController.this.serviceHandlers.size());
                }

                @Override
                public AuthMethod getAuthType() {
                    return LoginController.this.getTokenType();
                }

                @Override
                public MobileAuthParams getServerInfo() {
                    return LoginController.this.getState();
                }
            }, clientId, DeviceIdentity.getInstance().getCompositeId());
            this.serviceHandlers.put(serviceName, authProtocol);
            TradingControl.getInstance().onServiceAdded(serviceName, this.serviceHandlers.size());
        }
        return authProtocol;
    }

    public AuthMethod getTokenType() {
        // Takes the token type from the user's preferred loaded token: a permanent token gives
        // PERMANENT_TYPE and a TST token gives TST_TYPE. Any other type is logged and, like having
        // no token at all, falls back to SOFT_TYPE when a current secret exists and PWD_TYPE
        // otherwise. getUser() must not return null here.
        AuthMethod tokenType = null;
        LoadedTokenData startAuthMsg = getUser().getAuthResult();
        if (startAuthMsg != null) {
            TokenType tokenName = startAuthMsg.getTokenName();
            tokenType = tokenName.isPermanent() ? AuthMethod.PERMANENT_TYPE : tokenName.isTst() ? AuthMethod.TST_TYPE : null;
            if (tokenType == null) {
                LogUtils.logFailure("Unknown token type! Will fallback to pwd/soft" + tokenName);
            }
        }
        return tokenType != null ? tokenType : AuthenticationHandler.getCurrentSecret() != null ? AuthMethod.SOFT_TYPE : AuthMethod.PWD_TYPE;
    }

    @Override
    public void sendHeartbeat(String str) {
    }

    @Override
    public void onStart() {
        // Each start of the protocol resets the auth monitor's authentication state.
        TradingControl.getInstance().getConnection().getAuthMonitor().resetAuthentication();
    }

    @Override
    public void onBytes(byte[] bin) {
        // Without a codec, a default MobileAuthParams decides the encoding.
        MobileAuthParams codec = this.codec != null ? this.codec : new MobileAuthParams();
        MobileAuthParams.TokenEncoding encoding = MobileAuthParams.TokenEncoding.PLAIN_BYTES;
        // When isServerAtLeast38() is false, the packet is wrapped by AuthenticationHandler, its
        // header is stripped and it is sent KSMAG_ENCODED. Otherwise the raw bytes go as
        // PLAIN_BYTES.
        if (!codec.isServerAtLeast38()) {
            encoding = MobileAuthParams.TokenEncoding.KSMAG_ENCODED;
            bin = LoginMessage.stripHeader(AuthenticationHandler.wrapPacket(bin));
        }
        TradingControl tradingControl = TradingControl.getInstance();
        tradingControl.onConnectionEvent(codec.encodeMessage(bin, encoding));
    }

    @Override
    public AuthListener getController() {
        return this.callbacks;
    }

    /**
     * Hook with an empty default; AuthCallbacks.onProgress passes its percentage here.
     */
    public void onServiceCountChanged(int obj) {
    }

    /**
     * Each concrete controller decides how an auth request coming from the protocol is handled.
     */
    public abstract void handleAuthRequest(AuthRequest authRequest);

    /**
     * Shows a text the server sent with the login reply (e.g. a competing session notice).
     */
    public void showMessage(String text) {
        onText(text);
    }

    /**
     * A failed login: logged, and raised as an auth error after the stored session token of the
     * user is dropped (see sendRequest).
     */
    public void handleError(ErrorReason reason) {
        LogUtils.logFailure("login failed: " + reason);
        sendRequest(reason);
    }

    public void handleResponseCode(ResponseCode code) {
        // A ResponseCode is accepted where an ErrorReason is expected, so codes take the same
        // log-and-report path.
        handleError(code);
    }

    /**
     * The server asked the client to log in on another host ("host:port").
     */
    public void redirect(String hostPort) {
        LogUtils.logValue("login redirected to " + hostPort, true);
        TradingControl.getInstance().onRedirect(hostPort);
    }

    public static Map<String, String> parseTokenNames(String obj) {
        // Turns a flat JSON object into a key-to-string map, for example {"5":"X"} gives 5 mapped
        // to X. Null or empty text gives null. A JSON error is logged and the entries read so far
        // are returned, which may be an empty map rather than null.
        if (BaseUtils.isEmptyText(obj)) {
            return null;
        }
        Map<String, String> tokenNames = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(obj);
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                tokenNames.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            LogUtils.logError("parseAuthTokenNamesFromJson", e);
        }
        return tokenNames;
    }

    public static Map<String, String> getVersionNames() {
        // Built on the first call. The same map instance is returned to every caller, so a caller
        // that adds entries copies it first, as startAuthentication does.
        if (versionNames == null) {
            versionNames = new HashMap();
            versionNames.put("3", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_3));
            versionNames.put("4", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_4));
            versionNames.put("4.1", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_4_1));
            versionNames.put("4.2", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_4_2));
            versionNames.put("5", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_5));
            versionNames.put("5.1", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_5_1));
            // Release builds use the white-label names for versions 5.2a and 5.2i.
            versionNames.put("5.2a", AppStrings.translate(TradingControl.isReleaseBuild() ? AppStrings.TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL : AppStrings.TOKEN_PROTOCOL_NAME_5_2A));
            versionNames.put("5.2i", AppStrings.translate(TradingControl.isReleaseBuild() ? AppStrings.TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL : AppStrings.TOKEN_PROTOCOL_NAME_5_2I));
            versionNames.put("6", AppStrings.translate(AppStrings.TOKEN_PROTOCOL_NAME_6));
        }
        return versionNames;
    }

    private static class AuthState {

        public static AuthState IDLE;
        public static AuthState RUNNING;
        public static AuthState SUCCESS;

    }

    /**
     * Translates protocol events. A text message becomes an ErrorReason error, errors and alerts
     * are reported through sendRequest, progress goes to onServiceCountChanged, a cancel goes to
     * onDisconnected and completion goes to onReconnect. The state field follows these events: it
     * returns to IDLE on error, cancel and completion, but not on an alert.
     */
    private class AuthCallbacks implements AuthListener {

        private AuthState state = AuthState.IDLE;

        @Override
        public void onStart() {
            this.state = AuthState.RUNNING;
        }

        @Override
        public void onSuccess() {
            this.state = AuthState.SUCCESS;
        }

        @Override
        public void onMessage(String text) {
            onError(new ErrorReason(text));
        }

        @Override
        public void onError(StatusCodeWithFlag obj) {
            LoginController.this.sendRequest(obj);
            this.state = AuthState.IDLE;
        }

        @Override
        public void onAlert(AuthSession.ErrorCode obj) {
            LoginController.this.sendRequest(ErrorReason.fromAuthError(obj));
        }

        @Override
        public void onProgress(int percentage) {
            LoginController.this.onServiceCountChanged(percentage);
        }

        @Override
        public void onCancel() {
            LoginController.this.onDisconnected();
            this.state = AuthState.IDLE;
        }

        @Override
        public void onComplete() {
            LoginController.this.onReconnect();
            this.state = AuthState.IDLE;
        }

    }
}
