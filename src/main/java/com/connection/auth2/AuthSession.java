/*
 * Holds the state of one login attempt, filled in through setters while messages are handled:
 * keys, the session token, protocol version, stage, offered methods and flags. dispatch picks the
 * next outgoing message from that state and hands it to a Listener, which also receives prompts,
 * method offers, errors and end events. A pending error first derives a token from the seed key
 * and the loaded token data. With no option count, the stage picks a stage-specific message
 * instead. createPermanentKey swaps the token for a permanent one derived from the current token
 * or seed key and the login.
 */
package com.connection.auth2;

import com.connection.connect.LoginSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import java.util.List;

public class AuthSession {


    private int protocolVersion = 0;
    private boolean authenticated = false;
    private boolean finished = false;
    /**
     * Zero sends dispatch down the stage path, and hasSelectableMethods needs it non-zero.
     */
    private int optionCount = 0;
    /**
     * Stages 3 to 6 pick the message in dispatchStage, hasSelectableMethods needs 0, and
     * createPermanentKey moves it to the permanent type code.
     */
    private int stage = 0;
    private int subTypeId = 0;
    private String subTypeName;
    /**
     * A non-zero value makes dispatch derive the token and send an ST message, ahead of any option
     * count or stage.
     */
    private int pendingError = 0;
    private BigBytes pinKey = null;
    private BigBytes sessionKey = null;
    private BigBytes signKey = null;
    private BigBytes verifyKey = null;
    private BigBytes tokenKey = null;
    private BigBytes macKey = null;
    private XyzSessionToken token = null;
    /**
     * Encrypts the token data in generateToken, and is the digest input in createPermanentKey
     * while no token exists yet.
     */
    private BigBytes seedKey = null;
    private final LoginSettings connection;
    private final String login;
    private List<AuthToken> methods;
    private boolean retryAllowed;
    private int tokenFlags;
    private LoadedTokenData tokenSource;

    public String getScheme() {
        // The lookup source depends on whether the user name is mapped. A null value becomes an
        // empty string, so the result is never null.
        String token = BaseUtils.nullToEmpty(connection.isUsernameMapped() ? connection.getUsername() : connection.getLogin());
        return token.toLowerCase();
    }

    public String getHostName() {
        return connection.getPassword();
    }

    public BigBytes getPinKey() {
        return pinKey;
    }

    public BigBytes getSessionKey() {
        return sessionKey;
    }

    public BigBytes getSignKey() {
        return signKey;
    }

    public BigBytes getVerifyKey() {
        return verifyKey;
    }

    public BigBytes getTokenKey() {
        return tokenKey;
    }

    public BigBytes getMacKey() {
        return macKey;
    }

    public XyzSessionToken getToken() {
        return token;
    }

    public BigBytes getSeedKey() {
        return seedKey;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getStage() {
        return stage;
    }

    public int getSubTypeId() {
        return subTypeId;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isFinished() {
        return finished;
    }

    protected LoadedTokenData getTokenSource() {
        return tokenSource;
    }

    public List<AuthToken> getMethods() {
        return methods;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public int getTokenFlags() {
        return tokenFlags;
    }

    /**
     * True only when an option count is set, more than one method is offered, none is EMPTY and
     * the flow is still at stage 0. For example, two methods with optionCount 2 at stage 0 give
     * true; the same at stage 3 give false.
     */
    public boolean hasSelectableMethods() {
        return optionCount != 0 && !BaseUtils.isEmptyCollection(methods) && !methods.contains(AuthToken.EMPTY) && methods.size() > 1 && stage == 0;
    }

    public void setPinKey(BigBytes pinKey) {
        this.pinKey = pinKey;
    }

    public void setSessionKey(BigBytes sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSignKey(BigBytes signKey) {
        this.signKey = signKey;
    }

    public void setVerifyKey(BigBytes verifyKey) {
        this.verifyKey = verifyKey;
    }

    public void setTokenKey(BigBytes tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setMacKey(BigBytes macKey) {
        this.macKey = macKey;
    }

    public void setToken(XyzSessionToken token) {
        this.token = token;
    }

    public void setSeedKey(BigBytes seedKey) {
        this.seedKey = seedKey;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setSubTypeId(int subTypeId) {
        this.subTypeId = subTypeId;
    }

    public void setSubTypeName(String value) {
        subTypeName = value;
    }

    public void setPendingError(int value) {
        pendingError = value;
    }

    public void setOptionCount(int optionCount) {
        this.optionCount = optionCount;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setMethods(List<AuthToken> methods) {
        this.methods = methods;
    }

    public void setTokenSource(LoadedTokenData tokenSource) {
        this.tokenSource = tokenSource;
    }

    public void setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
    }

    public void setTokenFlags(int value) {
        tokenFlags = value;
    }

    public void disconnect() {
        if (connection != null) {
            connection.clear();
        }
    }

    /**
     * Receives what the session and its messages produce. onMessage carries the next message to
     * send and can get null: the message handlers pass null after processing, and dispatchStage
     * passes null for an unlisted stage.
     */
    public static interface Listener {

        void onText(String value);

        void onPrompt(BinaryToken token);

        void onCard(TextToken token);

        void onNotice(String message);

        void onMethod(AuthProcessor method);

        void onMethodInfo(AuthProcessor method, SwcrMessage.SwtkInfo info);

        void onMessage(AuthenticationMessage message);

        void onError(ErrorCode errorCode);

        void onDone();

        void onClose();

        void onDisconnect();
    }

    ;

    public enum ErrorCode {
        SECURE_CODE_CARD_HAS_EXPIRED,
        INCORRECT_SECURITY_CODE,
        READ_ONLY_LOGIN_FAILED,
        TST_LOGIN_FAILED,
        DISCONNECTED_BY_CONCURRENT,
        SILENT,
        INTERNAL_ERROR
    }

    /**
     * The token source is read once from the connection here, so the connection must not be null;
     * later changes need setTokenSource.
     */
    public AuthSession(LoginSettings connection, String login) {
        this.connection = connection;
        this.login = login;
        tokenSource = connection.getAuthResult();
    }


    /**
     * Checks run in order: a pending error wins over the option count, and only with neither does
     * the stage path run. Example: pendingError 1 and optionCount 2 give an ST message, not a
     * response message.
     */
    public void dispatch(Listener listener) throws SessionCoding.CodingException {
        AuthenticationMessage message;
        if (pendingError != 0) {
            // Runs before the message is built, so getToken already returns the derived token when
            // the listener receives the message.
            generateToken();
            message = new AuthenticationMessageST(1);
        } else if (optionCount == 0) {
            dispatchStage(listener);
            return;
        } else {
            message = new ResponseMessage(1);
        }
        listener.onMessage(message);
    }

    /**
     * Acts only while no token exists, and only with both a seed key and a token source. The data
     * is encrypted with the seed key and wrapped with the source's name and flags. Data not in
     * PC_READY form is logged as an error but still used.
     */
    private void generateToken() throws SessionCoding.CodingException {
        if (seedKey != null && token == null && tokenSource != null) {
            ByteData data = tokenSource.getTokenType();
            if (data.getEncType() != ByteData.ByteDataEncoding.PC_READY) {
                AppLog.error("Attempt to produce token on not ready byte data!");
            }
            token = XyzSessionToken.of(AuthUtils.encryptWithToken(data.getData(), seedKey), tokenSource.getTokenName(), tokenSource.getFlags());
            if (AuthenticationHandler.isEnabled()) {
                AppLog.logWithFlag("Token set:" + token, true);
            }
        }
    }

    /**
     * Stages other than 3 to 6 leave the message null. Stage 4 can also yield null when
     * startSmsAuth hands the listener method info instead of building a request.
     */
    void dispatchStage(Listener listener) {
        AuthenticationMessage message = null;
        if (stage == 3) {
            message = new AuthenticationMessageBingo(1);
        } else if (stage == 4) {
            message = SwcrMessage.startSmsAuth(listener, this);
        } else if (stage == 5) {
            message = new AuthenticationMessageSWCR(1, buildSubTypeName());
        } else if (stage == 6) {
            message = new AuthenticationMessageIBTK(1);
        }
        listener.onMessage(message);
    }

    /**
     * Null before protocol version 15, so callers must accept a null. Otherwise a positive id is
     * joined with the name: id 2 and name x give 2x, a null name gives 2, and an id of 0 or less
     * gives an empty string.
     */
    private String buildSubTypeName() {
        String subType = null;
        if (protocolVersion >= 15) {
            if (subTypeId > 0) {
                subType = String.valueOf(subTypeId) + BaseUtils.nullToEmpty(subTypeName);
            } else {
                subType = "";
            }
            AppLog.info("SWCR tokenSubType=" + subType);
        }
        return subType;
    }

    public BigBytes createPermanentKey() {
        // The session's secret, or, before a second factor has given one (read-only access in its
        // place), the key the server gave at the start. The token is then replaced by a permanent
        // one and the stage moves to the permanent type.
        BigBytes key = AuthenticationHandler.computeDigest(token != null ? token.getTokenValue() : seedKey, login);
        token = XyzSessionToken.ofPermanent(key);
        setStage(AuthMethod.PERMANENT_TYPE.getCode());
        if (AuthenticationHandler.isEnabled()) {
            AppLog.logWithFlag("Permanent SHA1 set", true);
        }
        return key;
    }
}
