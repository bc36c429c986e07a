/*
 * Reads framed data from a shared message buffer on its own thread and dispatches push-channel FIX
 * messages. After a secure connect it sends an encrypted logon. It answers server test requests,
 * acknowledges each new push message once while remembering recent request ids, and after the
 * logon reply either follows a redirect or stops the owner. Auth start frames feed an
 * authentication handler, which is created lazily from the owner's account data and sends its
 * replies as raw messages. Received activity is timestamped for hasRecentActivity, and a timer
 * batches heartbeat reply times into a periodic log line until onFinished cancels it.
 */
package com.raltara.service;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthListener;
import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthSession;
import com.connection.auth2.AuthToken;
import com.connection.auth2.AuthUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.SwcrMessage;
import com.connection.auth2.TextToken;
import com.connection.auth2.TokenSource;
import com.connection.auth2.XyzSessionToken;
import com.connection.cert.CertificateStatus;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.LoginSettings;
import com.connection.connect.MessageBuffer;
import com.connection.connect.RawFixMessage;
import com.connection.fix.FixUtils;
import com.connection.message.LogonFieldRequest;
import com.connection.message.MessageHeader;
import com.connection.message.LogonRequest;
import com.connection.message.SecureMessageHeader;
import com.connection.message.SessionCallback;
import com.connection.message.TestRequest;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import com.connection.util.ContextHolder;
import com.connection.util.FieldTokenizer;
import com.connection.util.StatusCodeWithFlag;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

public class PushDispatcher extends BaseDispatcher implements SessionCallback {
    /**
     * Supplies the account state and the push connection used for every outgoing message, and
     * receives stop, redirect, error and state-change callbacks.
     */
    private final PushConnectionHandler owner;
    /**
     * Recent push request ids, oldest first. It is seeded from the owner's endpoints on first use,
     * and once it holds 20 or more ids, each new id first evicts one.
     */
    private LinkedTransferQueue recentReqIds;
    /**
     * Created on the first auth start that carries the expected token type and reused after that;
     * handlePlainBytes catches and logs any failure, including bytes arriving before it exists.
     */
    private AuthenticationHandler authSession;
    private final LoginSettings authContext = new LoginSettings() {
        // Only this member returns data: a one-element list wrapping the owner's current account,
        // built fresh on each call. The others return null or false, or do nothing.
        @Override public LoadedTokenDataList getAuthenticator() { return new LoadedTokenDataList(Arrays.asList(owner.getState().getAccount())); }
        @Override public void setUsername(String s) {}
        @Override public String getUsername() { return null; }
        @Override public void setPaperUserName(String s) {}
        @Override public String getPassword() { return null; }
        @Override public void clear() {}
        @Override public String getLogin() { return null; }
        @Override public String getGatewayUrl() { return null; }
        @Override public boolean isUsernameMapped() { return false; }
        @Override public boolean isConnected() { return false; }
        @Override public AuthToken getAuthContext() { return null; }
        @Override public boolean isLoggedIn() { return false; }
        @Override public LoadedTokenData getAuthResult() { return null; }
    };

    /**
     * Only messages, errors and alerts are logged; start, success, cancel, progress and completion
     * are ignored.
     */
    private final AuthListener authCallback = new AuthListener() {
        @Override public void onStart() { }
        @Override public void onSuccess() { }
        @Override public void onCancel() { }
        @Override public void onMessage(String s) { AppLog.error("PushDispatcher.AuthenticationHandler#IAuthClient.error:" + s); }
        @Override public void onProgress(int i) { }
        @Override public void onError(StatusCodeWithFlag status) { AppLog.error("PushDispatcher.AuthenticationHandler#IAuthClient.error:" + status); }
        @Override public void onAlert(AuthSession.ErrorCode errorCode) { AppLog.error("PushDispatcher.AuthenticationHandler#IAuthClienterror:" + errorCode); }
        @Override public void onComplete() { }
    };

    private final MobileAuthParams messageHandler = new MobileAuthParams();
    /**
     * A single timer thread runs both the periodic summary task and the per-reply append task, so
     * heartbeatLog is only read and written on that thread.
     */
    private final Timer timer = new Timer();

    /**
     * Wall-clock time of the last received text or secure connect; it is also set at construction,
     * so a new dispatcher counts as active.
     */
    private long lastActivityMillis;
    private final StringBuilder heartbeatLog = new StringBuilder();

    PushDispatcher(PushConnectionHandler owner, String name, MessageBuffer buffer, ConnectionParams params) {
        super(name, buffer, params, "PushService");
        this.owner = owner;
        lastActivityMillis = System.currentTimeMillis();
        // The first summary runs two minutes after construction and then every five minutes; it
        // logs the collected reply times, if any, and clears them.
        timer.schedule(new TimerTask() {
            @Override public void run() {
                if (heartbeatLog.length() > 0) {
                    logFiltered("processFixMsg: heartbeat request from server - sending response timestamps:" +
                            heartbeatLog.toString(), true);
                    heartbeatLog.setLength(0);
                }
            }
        }, TimeUnit.MINUTES.toMillis(2), TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * True when the last activity was under 105 seconds ago; for example, 100 s ago gives true and
     * 110 s ago gives false.
     */
    boolean hasRecentActivity() {
        return
                lastActivityMillis != 0 &&
                (System.currentTimeMillis() - lastActivityMillis) < TimeUnit.SECONDS.toMillis(105);
    }

    /**
     * Handing commands to a peer dispatcher is not supported; the call is only logged.
     */
    @Override public void setPeer(BaseDispatcher baseDispatcher) {
        logFiltered("transferCommands isn't supported" + baseDispatcher, true);
    }

    @Override public void onEvent(StatusCodeWithFlag event) {
        logFiltered("failLogin " + event, true);
    }

    private static void logDebug(String s) { logFiltered(s, false); }
    /**
     * Forced messages are always written; others are written only once ContextHolder reports
     * ready.
     */
    private static void logFiltered(String s, boolean forceLog) {
        if (forceLog || ContextHolder.isReady()) {
            AppLog.logWithFlag("PushDispatcher." + s, forceLog);
        }
    }

    @Override protected boolean processFrame(MessageBuffer b) { return super.processFrame(b); }
    /**
     * Parses the frame into FIX fields; message type (tag 35) "S" goes to auth start handling, and
     * every other type goes to the base class.
     */
    @Override protected void processAuthMsg(byte[] buf, int ofs, int len) {
        String msg = new String(buf, ofs, len);
        FixFieldMap fields = new FixFieldMap();
        FixUtils.parseMessage(msg, fields);

        String msgType = fields.get(35);
        if (BaseUtils.equalsOrBothEmpty(msgType, "S")) {
            handleAuthStart(msg);
        } else {
            super.processAuthMsg(buf, ofs, len);
        }
    }

    @Override protected void handleText(String text, boolean isSafe) {
        // Order matters: the activity time is updated first, then the secure-data fields (91 data,
        // 90 length) are tried, and only text that processSecureMsg does not consume is dispatched
        // by message type.
        lastActivityMillis = System.currentTimeMillis();
        FixFieldMap fields = new FixFieldMap();
        FixUtils.parseMessage(text, fields);

        String encoded = fields.get(91);
        String encodedLen = fields.get(90);
        try {
            if (processSecureMsg(encoded, encodedLen)) {
                return;
            }
        } catch (SecurityException x) {
            onDisconnect("Failed to decrypt incoming data.");
            return;
        }

        String msgType = fields.get(35);
        if (BaseUtils.equalsOrBothEmpty(msgType, "U")) {
            processPushMessage(fields, text, isSafe);
        } else if (BaseUtils.equalsOrBothEmpty(msgType, "1")) {
            // Test request: a reply built with "0" and the request id from tag 112 (in FIX, a
            // heartbeat echoing the test request id) is sent at once.
            final String testReqId = fields.get(112);
            owner.getPushConnection().send(new TestRequest("0", testReqId));
            // The time is captured now rather than inside the task, so the summary shows when the
            // reply was sent, not when the timer ran.
            final String timestamp = PushJobSchedulerService.timeFormat.format(new Date());
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    if (heartbeatLog.length() > 0) {
                        heartbeatLog.append(",");
                    }
                    // Reply times accumulate comma-separated until the next summary clears them.
                    heartbeatLog.append(timestamp);
                }
            }, 0);
        } else if (BaseUtils.equalsOrBothEmpty(msgType, "A")) {
            logFiltered(String.format("processFixMsg: AUTH%s completed:%s", (isSafe ? " ENCRYPTED" : ""), text), true);
            // Logon reply: field 6651 equal to "1" redirects to the target in 7010; any other
            // value, including an absent one, stops the owner.
            if (BaseUtils.equalsOrBothEmpty(fields.get(6651), "1")) {
                onRedirect(fields.get(7010));
            } else {
                owner.onStopped();
            }
        } else {
            // Unknown message types are logged and otherwise ignored.
            AppLog.error("PushDispatcher.processFixMsg Failed to parse FIX message:" + text);
        }
    }

    private void processPushMessage(FixFieldMap fields, String text, boolean isSafe) {
        // Only sub-type 245 in field 6040 is handled; other sub-types are logged as errors.
        logDebug(String.format("onPushMessage:%s %s", (isSafe ? "[ENCRYPTED]" : ""), text));
        String msgSubType = fields.get(6040);
        if (BaseUtils.equalsOrBothEmpty("245", msgSubType)) {
            String reqId = fields.get(6556);
            // A new request id from 6556 is acknowledged and its text from tag 58 is passed to the
            // owner; a repeated id is dropped and logged only when the context is ready.
            if (isNewReqId(reqId)) {
                String data = fields.get(58);
                LogonFieldRequest resp =  new LogonFieldRequest(reqId);
                logDebug(String.format("onPushMessage: ReqId=\"%s\" data=\"%s\" responding with ACK", reqId, data));
                // The acknowledgement goes out before the owner handles the data.
                owner.getPushConnection().send(resp);
                owner.onLogError(data);
            } else if (ContextHolder.isReady()) {
                logFiltered("onPushMessage: ignoring dup. message " + text, true);
            }
        } else {
            AppLog.error(String.format("PushDispatcher.processMsg: unknown RaltaRa msg sub-type=\"%s\" in %s",
                    msgSubType, text));
        }
    }

    /**
     * Returns false for an id already cached. Otherwise it evicts the oldest id when 20 or more
     * are held, appends the new one, and writes the whole cache back through setEndpoints, the
     * same list that seeds it on first use. With 20 ids cached, a new id removes the first, so the
     * size stays 20.
     */
    private boolean isNewReqId(String reqId) {
        boolean result;
        if (recentReqIds == null) {
            recentReqIds = new LinkedTransferQueue();
            recentReqIds.addAll(owner.getEndpoints());
        }
        if (recentReqIds.contains(reqId)) {
            result = false;
        } else {
            final int kReqIdCacheSize = 20;
            if (recentReqIds.size() >= kReqIdCacheSize) {
                recentReqIds.poll();
            }
            recentReqIds.put(reqId);
            // The queue is copied into an array, so the owner receives a fixed-size list rather
            // than the live queue.
            String[] buf = new String[recentReqIds.size()];
            recentReqIds.toArray(buf);
            List<String> endpoints = Arrays.asList(buf);
            owner.setEndpoints(endpoints);
            result = true;
        }
        return result;
    }

    @Override protected void handlePlainBytes(byte[] buf, MobileAuthParams.TokenEncoding encoding) {
        try {
            // Padded through AuthUtils.padWithZeroWords with a count of 2 before the session sees
            // it; any failure is logged and the bytes are dropped.
            byte[] padded = AuthUtils.padWithZeroWords(buf, 2);
            authSession.processMessage(padded, padded.length);
        } catch (Exception e) {
            AppLog.logError("PushDispatcher.processMsg: failed to process auth message", e);
        }
    }

    @Override protected void handleBytes(byte[] buf, int ofs, int len) {
        // Out-of-band bytes are only logged.
        AppLog.error("---------PushDispatcher.processOutOfBandMsg not implemented yet");
    }

    @Override protected void onDisconnect(String msg) {
        // Every disconnect reason becomes a silent communication failure on the owner, built from
        // the push connection's parameters.
        owner.disconnectWithError(CommunicationFailure
                .createSilent(owner.getPushConnection().getParams(), msg), true);
    }

    private void handleAuthStart(String msg) {
        // The message is split on SOH, and the first field is skipped. The second field must hold
        // the auth type, a numeric message type and then text, separated by semicolons; for
        // example, "7;520;rest" gives authType "7", msgType 520 and tokens from "rest".
        logFiltered(String.format("onAuthStarted:\"%s\"", msg), true);
        FieldTokenizer tk = new FieldTokenizer(msg, FixUtils.SOH_STRING);
        tk.nextToken();
        String auth = tk.hasMoreTokens() ? tk.nextToken() : null;
        if (BaseUtils.isEmptyText(auth)) {
            AppLog.error("PushDispatcher.onAuthStarted: Failed to handle auth start:" + msg);
        } else {
            FieldTokenizer subtk = new FieldTokenizer(auth, ";");
            String authType = subtk.nextToken();
            // A non-numeric message type throws NumberFormatException to the caller.
            int msgType = Integer.parseInt(subtk.nextToken());
            String text = subtk.nextToken();
            // Error response: the text token is an error type number, and the following token, if
            // any, is the message. Type 1 is reported to the owner as a log message, type 5 as a
            // state change, and any other type disconnects.
            if (BaseUtils.equalsNullSafe(msgType, MessageHeader.NS_ERROR_RESPONSE)) {
                int type = Integer.parseInt(text);
                text = subtk.hasMoreTokens() ? subtk.nextToken() : null;
                AppLog.error(String.format("PushDispatcher.onAuthStarted failed with '%s'", text));
                if (BaseUtils.equalsNullSafe(type, 1)) {
                    owner.onLogMessage(text);
                } else if (BaseUtils.equalsNullSafe(type, 5)) {
                    owner.onStateChanged();
                } else {
                    AppLog.error(String.format("PushDispatcher.onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", msgType, msg));
                    onDisconnect(String.format("Unknown auth config type=\"%s\"", msgType));
                }
            } else if (BaseUtils.equalsNullSafe(msgType, 520)) {
                // parseAuthConfig reads the remaining tokens; only a soft level equal to SST_TYPE
                // is accepted, and anything else disconnects silently.
                int tokenType = AuthHandler.parseAuthConfig(Integer.valueOf(authType), subtk, null).getSoftLevel();
                if (tokenType != AuthMethod.SST_TYPE.getCode()) {
                    String err = String.format("PushDispatcher.onAuthStarted: Unexpected auth token type=\"%s\" in msg \"%s\"", tokenType, msg);
                    AppLog.error(err);
                    owner.disconnectWithError(CommunicationFailure.createSilent(owner.getPushConnection().getParams(),
                            err), true);
                } else {
                    // The first accepted start builds the session token from the account's token
                    // type data, name and flags; later starts reuse the same session.
                    if (authSession == null) {
                        LoadedTokenData tk2 = owner.getState().getAccount();
                        XyzSessionToken token = XyzSessionToken.of(new BigBytes(1, tk2.getTokenType().getData()),
                                tk2.getTokenName(), tk2.getFlags());
                        authSession = new AuthenticationHandler(authCallbacks);
                        authSession.setCurrentToken(token);
                    }
                    // The raw text after the first "authType;msgType;" is passed on instead of the
                    // parsed tokens, so separators inside it survive; for example, "...7;520;a;b"
                    // hands over "a;b".
                    String sep = authType + ";" + msgType + ";";
                    int pos = msg.indexOf(sep);
                    String str = msg.substring(pos + sep.length());
                    authSession.processAuthStart(authType, str, null);
                }
            } else {
                // Any message type other than an error response or 520 is logged and disconnects.
                AppLog.error(String.format("PushDispatcher.onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", msgType, msg));
                onDisconnect(String.format("Unknown auth config type=\"%s\"", msgType));
            }
        }
    }

    /**
     * Consumer loop. Under the buffer lock it waits for data, copies it into the input buffer,
     * resets the shared buffer and marks it closed. It releases the lock while drainInput parses
     * the messages, then reopens the buffer. The loop ends when the thread is stopped,
     * interrupted, or no longer alive and running.
     */
    @Override protected void execute() {
        AppLog.info("PushDispatcher.started");
        final MessageBuffer b = getSharedBuffer();
        outer:
        while (isAlive() && isRunning()) {
            int size;
            synchronized (b) {
                while (true) { // wake to check interruption
                    if (b.getSize() != 0) {
                        break;
                    }
                    // An empty buffer with end of input set means everything has been dispatched,
                    // so the flag is cleared and waiting threads are woken.
                    if (b.isEndOfInput()) {
                        b.setEndOfInput(false);
                        AppLog.warn("PushDispatcher - all dispatched - notify");
                        b.notifyAll();
                    }
                    if (AppLog.isTraceEnabled()) {
                        logDebug(": no data - WAITing...");
                    }
                    if (AppLog.isTraceEnabled()) {
                        logDebug(": no data - WAITing...");
                    }
                    // Stop is only checked while the buffer is empty, so pending data is
                    // dispatched before the thread exits.
                    if (isStopped()) {
                        logDebug("flushAndDie");
                        break outer;
                    }
                    // awaitData returning false means the wait was interrupted, which ends the
                    // loop.
                    if (!b.awaitData()) {
                        logDebug("interrupted");
                        break outer;
                    }
                }
                size = b.getSize();
                if (AppLog.isTraceEnabled()) {
                    logDebug("got data: " + Integer.toString(size) + " bytes");
                }
                getInBuffer().append(b.getData(), size);
                b.reset();
                // Closed stays set until this chunk has been dispatched and the lock is taken
                // again.
                b.setClosed(true);
            }

            long start = System.currentTimeMillis();
            try {
                int msgProcessed = drainInput();
                if (msgProcessed > 1 && AppLog.isInfoEnabled()) {
                    AppLog.trace("PushDispatcher: " + Integer.toString(msgProcessed) + " messages processed in one chunk");
                }
                long stop = System.currentTimeMillis() - start;
                // Chunks that take over one second are logged with their byte size and message
                // count.
                if (stop > 1000) {
                    AppLog.warn("PushDispatcher: dispatching time: " + Long.toString(stop) + "ms, data size: " +
                            Integer.toString(size) + ", msgProcessed: " + Integer.toString(msgProcessed));
                }
            } catch (Throwable ex) {
                // Any throwable from dispatching is logged and the loop goes on, so one bad chunk
                // does not end the thread.
                AppLog.logError("PushDispatcher: Exception during dispatching: " + AppLog.describe(ex), ex);
            }

            synchronized (b) {
                b.setClosed(false);
            }
        }
        if (AppLog.isDebugEnabled()) {
            AppLog.info("PushDispatcher:dispatcher thread finished");
        }
    }

    @Override protected void onFinished() {
        super.onFinished();
        // Cancelling the timer ends its thread, along with any summary or timestamp task not yet
        // run.
        if (timer != null) {
            timer.cancel();
        }
    }
    @Override public void onSecureConnect() {
        // Marks activity, launches the owner and clears secure mode. It then builds a logon from
        // the connection label, account name, user and extra text, encodes it with the crypto
        // handler and sends it inside a secure header. Nothing is sent when there is no push
        // connection.
        lastActivityMillis = System.currentTimeMillis();
        owner.launch();
        secureMode.getAndSet(false);
        PushConnection pc = owner.getPushConnection();
        if (pc != null) {
            ConnectionParams params = pc.getParams();
            ConnectionDetails state = owner.getState();
            String tag = params != null ? params.getLabel() : null;;
            String targetId = state.getAccountName();
            if (isRaltaraUrl(targetId)) {
                int pos = targetId.indexOf("@");
                if (pos != -1) {
                    targetId = targetId.substring(pos + 1);
                }
            }
            String m2 = new LogonRequest(tag, targetId, state.getUser(), state.getExtra()).getText();
            logFiltered("onSecureConnect-logon:" + m2, true);
            String text = getCryptoHandler().getEncoder().encode(m2);
            pc.send(new SecureMessageHeader(text));
        }
    }

    public static boolean isRaltaraUrl(String url) {
        return BaseUtils.isNotEmpty(url) && url.startsWith("raltara://");
    }

    @Override public void onRedirect(String text) {
        owner.redirectToPeer(text);
    }

    @Override public void onSecureConnectError() {
        // Both secure-connect failure callbacks, with or without a certificate status, go to the
        // same owner method.
        owner.onNsSecureConnectFailed();
    }

    @Override public void onSecureConnectError(CertificateStatus status) {
        owner.onNsSecureConnectFailed();
    }

    /**
     * The auth handshake callbacks. They are kept apart from the dispatcher because getState
     * would clash with Thread.getState.
     */
    private final AuthenticationHandler.AuthenticationCallback authCallbacks = new AuthenticationHandler.AuthenticationCallback() {
        @Override public boolean isReady() { return true;}
        @Override public LoginSettings getUser() { return authContext; }
        // The device string from the owner's state serves as the password.
        @Override public String getPassword() {  return owner.getState().getDevice(); }

        @Override public void onBytes(byte[] bytes) {
            // Bytes produced by the auth handler go out as a raw message on the push connection.
            owner.getPushConnection().send(new RawFixMessage(bytes));
        }

        @Override public void onText(String text) {
            AppLog.error("PushDispatcher.authError:" + text);
            owner.onLogMessage(text);
        }

        // The same MobileAuthParams instance is shared across every auth step.
        @Override public MobileAuthParams getState() { return messageHandler; }
        @Override public AuthListener getController() { return authCallback; }
        // These hooks only log their name and take no other action.
        @Override public void onStart() { AppLog.error("PushDispatcher.onAuthenticationCompleted"); }
        @Override public void setProtocolListener(AuthHandler.AuthConfig authConfig) { }
        @Override public void setMessageListener(BinaryToken binaryToken) { AppLog.error("PushDispatcher.showBingoDialog"); }
        @Override public void setTokenListener(AuthProcessor authProcessor, SwcrMessage.SwtkInfo swtkInfo) { AppLog.error("PushDispatcher.showAlpineDialog"); }
        @Override public void setResponseListener(TextToken textToken) { AppLog.error("PushDispatcher.showPlatinumDialog"); }
        @Override public void setPasswordExpiry(long l) { if (l != -1) AppLog.error("PushDispatcher.passwordExpiry=" + l); }
        @Override public void setTstListener(TokenSource tokenSource) { AppLog.error("PushDispatcher.migrateFromStToTst"); }
        @Override public void setTokenListener(AuthProcessor authProcessor) {  AppLog.error("PushDispatcher.showTemporaryDialog"); }
        @Override public void setSecondFactorListener(SelectableAuthMethod selectableAuthMethod) { AppLog.error("PushDispatcher.showSelectAuthTokenDialog"); }
        @Override public void onStop() { AppLog.error("PushDispatcher.receivedSMSPassthru"); }
        @Override public boolean isAllowed() { return true; }
        // Logs, then returns the same one-account list that authContext builds.
        @Override public LoadedTokenDataList getSession() { AppLog.error("PushDispatcher.allAvailableTokens"); return authContext.getAuthenticator(); }
    };

    public void onAuthStart(String msg) {
        // Runs the same auth start handling that an "S" frame triggers in processAuthMsg.
        handleAuthStart(msg);
    }

    private static class FixFieldMap extends HashMap<Integer, String> implements FixUtils.FieldHandler {
        /**
         * Stores fields by tag number as parsing reports them; a repeated tag keeps its last
         * value.
         */
        @Override public void onField(int tag, String value) { put(tag, value); }
    }
}
