/*
 * Drives a password-based authentication exchange for a host reached through AuthCallbacks.
 * handleAuthMessage first passes any parameter string through parseAuthConfig to handleAuthStart,
 * then routes the message body by class id: 1691 is a token challenge answered from the password
 * digest, 1693 a result, and any other id is decoded and handled by the AuthSession. The session
 * reports back through the callbacks listener, which forwards outgoing messages and state changes
 * to the host. The migration hooks refuse every switch with an error.
 */
package com.connection.auth2;

import com.connection.connect.LoginSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import com.connection.util.FieldTokenizer;
import com.connection.util.StatusCodeWithFlag;
import java.util.Map;

public class SimpleAuthHandler extends AuthHandler {

    private final AuthCallbacks host;
    private final AuthSession connection;

    private final Integer clientId;
    /**
     * Set once a message arrives with params and never cleared; after that sendAuthQuery stores
     * its settings in the session but no longer dispatches it.
     */
    private boolean hasParams;

    public SimpleAuthHandler(AuthCallbacks host, Integer clientId, String dcId) {
        this.host = host;
        // Each handler owns one session built from the host's connection settings and the given
        // dcId.
        this.connection = new AuthSession(this.host.getConnectionSettings(), dcId);

        this.clientId = clientId;
    }

    public Integer getClientId() {
        return clientId;
    }

    /**
     * True while the host wants permanent auth and the base handler reports auth not yet started;
     * in that state incoming bodies are dropped with a warning.
     */
    private boolean needsPermanentAuth() {
        return (host.getAuthType() == AuthMethod.PERMANENT_TYPE) && !isAuthStarted();
    }

    public void handleAuthMessage(byte[] content, String params, Map<String, String> cache) {
        if (!BaseUtils.isEmptyText(params)) {
            hasParams = true;
            processAuthParams(params, cache);
        }
        // Params are handled before the body, so hasParams is already set by the time the message
        // is routed.
        dispatchMessage(content);
    }

    /* Start of auth synchronization code */
    @SuppressWarnings({"ConstantConditions"})
    private void dispatchMessage(byte[] body) {
        // The class id is read from the start of the body and picks the branch below.
        int classId = AuthMessage.bytesToInt(body);
        if (AppLog.isDebugEnabled())
            AppLog.info("Received MD auth msg classid = " + Integer.toString(classId));

        if (needsPermanentAuth()) {
            AppLog.warn("Farm authentication protocol not verified! Jamming authentication to retry!");
        } else if (classId == 1691) {
            TokenResponse m3 = new TokenResponse();
            // When the token fails to parse the method returns without notifying the host; onReady
            // follows only a successful parse and the answer attempt.
            if (m3.parseToken(body.length, body, 0))
                sendChallengeAnswer(m3);
            else {
                return;
            }
            host.onReady();
        } else if (classId == 1693) {
            AuthResultMessage m9 = new AuthResultMessage();
            // Result fields are read starting 8 bytes into the body.
            m9.parse(body.length, body, 8);
            if (m9.isSuccess())
                ;
        } else {
            // An exception from handling is logged and not passed on, so later messages are still
            // processed.
            AuthenticationMessage message = decoder.parseMessage(body);
            try {
                message.handle(connection, callbacks);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    private final AuthenticationMessageReceiver decoder = new AuthenticationMessageReceiver();

    /**
     * Each of the 16 answer bytes is token[i] XOR digest[i] of the password bytes, e.g. 0x0F ^
     * 0xF0 = 0xFF; the answer is digested again and sent with the token set as message 1692. A
     * token or digest shorter than 16 bytes throws inside the try and is only logged.
     */
    private void sendChallengeAnswer(TokenResponse ma) {
        try {
            byte[] token = ma.getTokenBytes();
            DigestProvider provider = DigestProvider.getInstance();
            // String.getBytes() with no argument uses the platform default charset.
            byte[] digest = provider.digest(host.getConnectionSettings().getPassword().getBytes());
            byte[] answer = new byte[16];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = (byte) (token[i] ^ digest[i]);
            }
            byte[] nextDigest = provider.digest(answer);
            ExtendedTokenRequest msg = new ExtendedTokenRequest(nextDigest, ma.getTokenSet());
            AuthMessage am = new AuthMessage(1692, msg.toBytes());
            byte[] cm = am.toByteArray();
            host.sendChallenge(cm);
        } catch (Exception e) {
            AppLog.logError("fail to send ChallengeAnswer", e);
        }
    }

    private void sendXyzMessage(AuthenticationMessage xyzMessage) {
        try {
            host.sendXyz(xyzMessage.toByteArray());
        } catch (Exception e) {
            AppLog.error("Failed to send XYZ message - " + e);
        }
    }

    /**
     * Bridges session events to the host; outgoing messages and readiness go through onMessage,
     * while prompts, methods, cards and disconnects are ignored.
     */
    AuthSession.Listener callbacks = new AuthSession.Listener() {
        @Override
        public void onMessage(AuthenticationMessage msg) {
            if (msg != null)
                sendXyzMessage(msg);

            // Checked after every message, so once the session is authenticated or finished each
            // later message calls onReady again.
            if(connection.isAuthenticated() || connection.isFinished())
                host.onReady();
        }

        @Override
        public void onDone() {
            host.onFinished();
        }

        @Override
        public void onClose() {
            host.onAborted();
        }

        @Override
        public void onText(String text) {
            // Free text from the session reaches the host as an error status.
            host.onError(new StatusCodeWithFlag(text));
        }

        @Override
        public void onError(AuthSession.ErrorCode error) {
            host.onEvent(error);
        }

        @Override
        public void onNotice(String path) {
            AppLog.error(path);
        }

        @Override
        public void onPrompt(BinaryToken prompt) {
        }

        @Override
        public void onMethod(AuthProcessor method) {
        }

        @Override
        public void onMethodInfo(AuthProcessor method, SwcrMessage.SwtkInfo info) {
        }

        @Override
        public void onCard(TextToken challenge) {
        }

        @Override
        public void onDisconnect() {
        }
    };
    /* End of Xyz Synchronization code */

    public interface AuthCallbacks {
        /**
         * Supplies the password for the challenge answer and the settings the session is built
         * from.
         */
        LoginSettings getConnectionSettings();

        /**
         * Receives the framed 1692 challenge answer.
         */
        void sendChallenge(byte[] msg);

        void onEvent(AuthSession.ErrorCode status);

        void onError(StatusCodeWithFlag status);

        /**
         * Receives each serialized outgoing session message.
         */
        void sendXyz(byte[] body);

        void onReady();

        void onFinished();

        void onAborted();

        /**
         * Passed to handleAuthStart when params arrive.
         */
        MobileAuthParams getServerInfo();

        /**
         * Compared with PERMANENT_TYPE to decide whether incoming bodies are dropped.
         */
        AuthMethod getAuthType();
    }

    /* Start of auth for AuthHandler impl */

    @Override
    protected void onException(String state, Exception ex) {
        // Exceptions become a status built from the state string alone and reach the host through
        // onResult as onError.
        onResult(new StatusCodeWithFlag(state));
    }

    @Override
    protected void onResult(StatusCodeWithFlag status) {
        host.onError(status);
    }

    /**
     * Fields are split on ';': the first must be an integer auth type, the second is skipped and
     * the rest go to parseAuthConfig, so "3;x;..." gives authType 3. A non-numeric first field
     * throws NumberFormatException to the caller.
     */
    public void processAuthParams(String data, Map<String, String> cache) {
        FieldTokenizer t = new FieldTokenizer(data, ";");
        int authType = Integer.parseInt(t.nextToken());
        t.nextToken();
        AuthConfig cfg = parseAuthConfig(authType, t, cache);

        handleAuthStart(authType, cfg, null, host.getServerInfo(), needsPermanentAuth(), false);
    }

    @Override
    protected void onFailure(AuthSession.ErrorCode reason) {
        host.onEvent(reason);
    }

    @Override
    protected void startSession(int authType, BigBytes dhPublic, AuthConfig config) {
        // The current token is used only when the config asks for a nonzero soft level and a token
        // exists; otherwise the query falls back to password only, with level 1, soft level 0, id
        // 0 and no token.
        XyzSessionToken session = getCurrentToken();
        if (config.getSoftLevel() != 0 && session != null) {
            AppLog.logWithFlag("authenticating to mkt farm with session token", true);
            sendAuthQuery(authType, config.getPwdLevel(), config.getSoftLevel(),
                            config.getSelectedId(), session, null);
        } else {
            AppLog.logWithFlag("authenticating to mkt farm with pwd", true);
            sendAuthQuery(authType, 1, 0, 0, null, null);
        }
    }

    @Override
    protected void downgradeAuth(int authState, AuthConfig config, BigBytes rga) {
        // Each migration hook logs and reports the same error, because this handler supports no
        // secure-connect mode.
        AppLog.error("SimpleAuthHandler requested to migrate from ST to PST!");
        onError("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected void migrateAuth(int authState, AuthConfig config, BigBytes dhPublic) {
        AppLog.error("SimpleAuthHandler requested to migrate from ST to TST!");
        onError("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected void migrateToSoft(int authState, AuthConfig config, BigBytes dhPublic) {
        AppLog.error("SimpleAuthHandler requested to migrate to ST!");
        onError("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected boolean canUseFingerprint(int authState, AuthConfig config, BigBytes dhPublic) {
        AppLog.error("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
        onError("Simple authentication can not switch to secure connect!");
        // Returning false declines fingerprint use after the error is reported.
        return false;
    }

    /**
     * Arguments go to session setters as named: authType as protocol version, pwdLevel as option
     * count, secondFactorAuth as stage and softLevel as pending error.
     */
    protected void sendAuthQuery(int authType, int pwdLevel, int softLevel, int secondFactorAuth,
                             XyzSessionToken encryptedPadToken, @SuppressWarnings("UnusedParameters") BigBytes tgTstMDIdentity) {
        try {
            connection.setToken(encryptedPadToken);

            connection.setProtocolVersion(authType);
            connection.setOptionCount(pwdLevel);
            connection.setStage(secondFactorAuth);
            connection.setPendingError(softLevel);
            // Dispatch happens only before any params message has been seen.
            if(!hasParams)
                connection.dispatch(callbacks);
        } catch (Exception e) {
            // Failures are logged, not thrown.
            AppLog.error("Failed to send AUTH_QUERY - " + e);
        }
    }

    /* End of auth for AuthHandler impl */
}
