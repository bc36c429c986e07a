/*
 * Builds the FIX messages the client sends while logging in: the logon ("A") with credentials,
 * device stats and capability fields, keep-alives, logout ("5"), and auth messages that carry
 * hex-encoded token bytes. Each static factory creates an instance through a private constructor,
 * calls assignId where the message needs an id, and then adds fields through FixTags. The login
 * overloads call createLogin and then change the protocol version, session id and logging state.
 * The anonymous flag, fixed at construction, is what hasBody reports and is the starting value of
 * active, which isLogged returns. encrypt hides the username inside strings through
 * StringUtils.replaceEncrypted.
 */
package app.login;

import app.DeviceIdentity;
import app.LogUtils;
import static app.LogUtils.padLeft;
import app.StringUtils;
import atws.shared.util.FeedbackSender;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;
import com.connection.auth2.AuthUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.AuthenticationMessageReceiver;
import com.connection.auth2.AuthenticationMessageST;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.ResponseMessage;
import com.connection.connect.FixMessage;
import com.connection.connect.Packet;
import com.connection.connect.RawFixMessage;
import com.connection.util.ByteCipher;
import marketdata.Bitmask;
import marketdata.Flags;
import messages.Message2;
import messages.core.FixTags;
import notifications.NotificationOptions;
import pricing.CapabilityBits;
import pricing.TradingControl;

import java.util.Arrays;

public class LoginMessage extends Message2 implements FixMessage {
    /**
     * Lower-cased login, set only by createLogin; in every other message it stays null when
     * encrypt uses it.
     */
    private String username;
    /**
     * True only for the logon built by createLogin.
     */
    private final boolean anonymous;
    /**
     * Starts equal to anonymous and is cleared for competing, read-only and silent logons, so
     * those are not logged.
     */
    private boolean active;

    @Override
    public String encrypt(String s) {
        return StringUtils.replaceEncrypted(s, username);
    }

    @Override
    public boolean isLogged() {
        return active;
    }

    @Override
    public boolean hasBody() {
        return anonymous;
    }

    /**
     * Field order follows the code below, and assignId runs before the first field is added.
     * TradingControl.newsEnabled moves the userName, protocol version, device tag and email fields
     * out, and moves device info into changeableCapability instead.
     */
    public static LoginMessage createLogin(
            UserCredentials credentials,
            long clientId,
            boolean competing,
            String deviceTag,
            boolean isFirstTime,
            String delegateServer,
            final MobileAuthParams mobileInfo,
            boolean redirectParam,
            boolean inPortings,
            Bitmask clientCapabilities,
            boolean readOnly,
            Integer autoLogoutTimeout,
            SessionSettings sessionSettings,
            boolean sendPrivLabel) {
        // Anonymous, so hasBody is true and active starts true.
        LoginMessage message = new LoginMessage(true);
        if (competing || readOnly) {
            message.active = false;
        }
        // Without a delegate server, the session key is built with "iserver".
        String server = LogUtils.isNotEmpty(delegateServer) ? delegateServer : "iserver";
        // nullToEmpty keeps toLowerCase from failing on a null login, and the lower-cased name is
        // reused in the session key and the userName field.
        message.username = LogUtils.nullToEmpty(credentials.getLogin()).toLowerCase();
        String statsInfo = buildStatsInfo();

        message.assignId();
        String comanRouting = UserCredentials.buildSessionKey(message.username, server);
        message.addField(FixTags.comanRouting.create(comanRouting));
        message.addField(FixTags.clientVersion.create(DeviceIdentity.getInstance().getOsVersion()));

        if (!TradingControl.newsEnabled) {
            message.addField(FixTags.userName.create(message.username));
            message.addField(FixTags.protocolVersion.create(6));
        }

        if (mobileInfo.hasRequestFlags()) {
            message.addField(FixTags.authParamsBitMask.create(mobileInfo.getRequestFlags()));
        }
        if (mobileInfo.hasKeepFlags()) {
            message.addField(FixTags.authKeepSessionTokensBitMask.create(mobileInfo.getKeepFlags()));
        }

        message.addField(FixTags.appName.create("Sample Trader"));

        message.addField(FixTags.statsInfo.create(statsInfo));
        if (!TradingControl.newsEnabled) {
            message.addField(FixTags.deviceTag.create(deviceTag));
            message.addField(FixTags.emailAddress.create(""));
        }

        // 1 marks a competing logon and 0 a normal one; createKeepAlive uses 2.
        message.addField(FixTags.competeState.create(competing ? 1 : 0));
        message.addField(FixTags.clientId.create(clientId));
        message.addField(FixTags.firstTimeUser.create(isFirstTime));
        if (inPortings || redirectParam) {
            message.addField(FixTags.redirectParam.create(true));
        }
        if (TradingControl.isReleaseBuild()) {
            message.addField(FixTags.whiteLabeledWbTws.create(true));
        }
        // The capabilities go as base64 with a "$" prefix; a null bitmask sends no field.
        if (clientCapabilities != null) {
            String value = Bitmask.toBase64(clientCapabilities);
            value = "$" + value;
            message.addField(FixTags.clientCapabilitiesExtended.create(value));
        }

        if (readOnly) {
            message.addField(FixTags.readOnlyAccessManagement.create(2));
        }

        // Only a real account, neither empty nor demo, sends a given auto-logout timeout.
        if (!credentials.isEmptyAccount() && !credentials.isDemoAccount() && autoLogoutTimeout != null) {
            message.addField(FixTags.autoLogoutTimeout.create(autoLogoutTimeout));
        }

        if (TradingControl.getInstance().isReadOnlyFlag()) {
            message.addField(FixTags.usedSsl.create(true));
        }

        // The value is the merged session settings; under newsEnabled it becomes, for example,
        // settings + ";" + "d=...;s=...;" from buildDeviceInfo.
        if(!credentials.isEmptyAccount() && sessionSettings != null) {
            String changeableCapability = CapabilityChange.mergeFrom(sessionSettings)
                + (TradingControl.newsEnabled ? (";" + buildDeviceInfo()) : "");
            message.addField(FixTags.changeableCapability.create(changeableCapability));
        }

        // A client already logged in allows a heartbeat timeout of 4, a new one 2.
        int timeout = credentials.isLoggedIn() ? 4 : 2;
        message.addField(FixTags.loginHeartbeatTimeout.create(timeout));

        if(UserCredentials.isDemoCredential(credentials)) {
            String demoLogin = credentials.getDemoLogin().toLowerCase();
            message.addField(FixTags.demoEmail.create(demoLogin));
        }

        String privateLabel = "";
        if (sendPrivLabel && LogUtils.isNotEmpty(privateLabel)) {
            message.addField(FixTags.privLabel.create(privateLabel));
        }
        // The paper flag is sent as gdprAllowed only when the credentials carry one.
        if(credentials.getPaperFlag() != null) {
            message.addField(FixTags.gdprAllowed.create(credentials.getPaperFlag()));
        }
        message.addField(FixTags.versionRange.create(mobileInfo.getServerRange()));

        return message;
    }

    /**
     * The login TradingControl sends: reusing a session competes for it, a fresh login counts as
     * first time, a restored session asks for the redirect parameter, the flags are the client
     * capabilities, a given login version replaces the protocol version and a given session id is
     * sent with it. The publish mask of the tokens is already in the auth params.
     */
    public static LoginMessage login(UserCredentials credentials, long clientId, boolean publishTokens, String deviceTag,
            boolean reuseSession, String sessionId, MobileAuthParams authParams, boolean freshLogin, boolean silentLogin,
            Flags flags, boolean switchToRw, Integer loginVersion, NotificationOptions options, boolean restoreSession) {
        return login(credentials, clientId, publishTokens, deviceTag, reuseSession, sessionId, authParams, freshLogin,
                silentLogin, flags, switchToRw, loginVersion, options, restoreSession, null);
    }

    /**
     * The login with the session settings of the client (sent as its changeable capabilities;
     * null sends none).
     */
    public static LoginMessage login(UserCredentials credentials, long clientId, boolean publishTokens, String deviceTag,
            boolean reuseSession, String sessionId, MobileAuthParams authParams, boolean freshLogin, boolean silentLogin,
            Flags flags, boolean switchToRw, Integer loginVersion, NotificationOptions options, boolean restoreSession,
            SessionSettings sessionSettings) {
        // Null or empty flags give null capabilities, so createLogin leaves out
        // clientCapabilitiesExtended. reuseSession is passed as competing, freshLogin as
        // isFirstTime and restoreSession as redirectParam. The delegate server, read-only mode,
        // auto-logout timeout and private label are all off.
        Bitmask capabilities = flags != null && !flags.getValues().isEmpty() ? Bitmask.fromFlags(flags) : null;
        LoginMessage message = createLogin(credentials, clientId, reuseSession, deviceTag, freshLogin, null, authParams,
                restoreSession, false, capabilities, false, null, sessionSettings, false);
        if (loginVersion != null) {
            // Runs after createLogin, so a given version overrides the protocol version 6 set
            // there.
            message.replaceField(FixTags.protocolVersion.create(loginVersion));
        }
        if (LogUtils.isNotEmpty(sessionId)) {
            message.addField(FixTags.sessionId.create(sessionId));
        }
        // A silent login is not written to the log.
        if (silentLogin) {
            message.active = false;
        }
        return message;
    }

    /**
     * The session logout, a FIX Logout ("5") message with an id.
     */
    public static LoginMessage logout() {
        // Not anonymous, so this message has no body and isLogged is false.
        LoginMessage message = new LoginMessage("5", false);
        message.assignId();
        return message;
    }

    /**
     * Auth data that is sent as the raw bytes given, not as a FIX message.
     */
    public static Packet authPlain(byte[] data) {
        return createPacket(data);
    }

    /**
     * A keep-alive is a logon-type message that is not anonymous; competeState 2 and protocol
     * version 1 mark it.
     */
    public static LoginMessage createKeepAlive() {
        LoginMessage message = new LoginMessage();
        message.assignId();
        message.addField(FixTags.competeState.create(2));
        message.addField(FixTags.protocolVersion.create(1));
        return message;
    }

    private static void appendParam(StringBuffer buf, String name, String value) {
        appendParamWithPadding(buf, name, value, 0);
    }

    /**
     * Writes "name=value;" with the value passed through padLeft; an empty value writes nothing,
     * not even the name.
     */
    private static void appendParamWithPadding(StringBuffer buf, String name, String value, int padding) {
        if (!LogUtils.isEmpty(value)) {
            buf.append(name).append('=').append(padLeft(value, padding)).append(';');
        }
    }

    private static void appendDeviceInfo(StringBuffer buf, DeviceIdentity deviceId) {
        String model = LogUtils.nullToEmpty(deviceId.getDeviceModel());
        String screenSize = LogUtils.nullToEmpty(deviceId.getScreenSize());
        // Pads the model so both parts fill 16 characters; for example, a 9-character size leaves
        // 7 for the model.
        final String locSizeStr = screenSize + padLeft(model, 16 - screenSize.length());
        if (locSizeStr.length()>0) {
            buf.append("d=").append(locSizeStr).append(';');
        }
    }

    /**
     * Returns semicolon-separated pairs such as "d=...;s=...;m=...;u=...;pp=...;". Under
     * newsEnabled the d= and s= parts are left out, because buildDeviceInfo puts them into
     * changeableCapability. The result is logged only while LogUtils is recording.
     */
    public static String buildStatsInfo() {
        DeviceIdentity deviceId = DeviceIdentity.getInstance();
        StringBuffer buf = new StringBuffer();
        if (!TradingControl.newsEnabled) {
            appendDeviceInfo(buf, deviceId);
            appendParam(buf, "s", deviceId.getBrand());
        }
        appendParam(buf, "m", deviceId.getSerial());
        appendParam(buf, "u", deviceId.getHardwareId());
        appendParam(buf, "pp", deviceId.getDeviceType());
        String str = buf.toString();
        if (LogUtils.isRecording()) {
            LogUtils.logMessage("StatsInfo: " + str);
        }
        return str;
    }

    /**
     * The d= and s= pairs that buildStatsInfo drops when newsEnabled is set.
     */
    private static String buildDeviceInfo() {
        DeviceIdentity deviceId = DeviceIdentity.getInstance();
        StringBuffer buf = new StringBuffer();
        appendDeviceInfo(buf, deviceId);
        appendParam(buf, "s", deviceId.getBrand());
        return buf.toString();
    }

    /**
     * Sends the token bytes as hex in authMessage. The publish flags are added only when the
     * parsed token turns out to be a response.
     */
    public static LoginMessage createFromResponse(long clientId, MobileAuthParams loginResponse) {
        byte[] responseBytes = loginResponse.getTokenBytes();

        LoginMessage message = new LoginMessage();

        message.addField(FixTags.clientId.create(clientId));
        String data = ByteCipher.bytesToHex(responseBytes);
        message.addField(FixTags.authMessage.create(data));

        if (loginResponse.hasPublishFlags()) {
            AuthenticationMessageReceiver receiver = new AuthenticationMessageReceiver();
            // The header is stripped over the whole array and the result is word-prefix padded, so
            // the receiver can parse it as an authentication message.
            AuthenticationMessage receivedMessage = receiver.parseMessage(AuthUtils.padWithWordPrefix(AuthenticationHandler.stripHeader(responseBytes, responseBytes.length))); // try to parse what we got

            // Either parsed type must report isResponse; any other result, including null, adds no
            // publish flags.
            if ((receivedMessage instanceof ResponseMessage && ((ResponseMessage) receivedMessage).isResponse()) ||
                    (receivedMessage instanceof AuthenticationMessageST && ((AuthenticationMessageST) receivedMessage).isResponse())) {
                message.addField(FixTags.authParamsBitMask.create(loginResponse.getPublishFlags()));
            }
        }

        return message;
    }

    public static LoginMessage createFromMessage(MobileAuthParams authParams) {
        LoginMessage message = new LoginMessage();
        // A base64 bitmask in which only the CapabilityBits.AUTH_DATA bit is set.
        String value = Bitmask.toBase64(Bitmask.fromIndices(Arrays.asList(new Integer[]{CapabilityBits.AUTH_DATA})));
        message.addField(FixTags.authDataFlag.create(value));
        message.addField(FixTags.authParamsBitMask.create(authParams.getPublishFlags()));
        return message;
    }

    /**
     * Wraps the bytes in a RawFixMessage with no fields or id of its own.
     */
    public static Packet createPacket(byte[] data) {
        return new RawFixMessage(data);
    }

    private LoginMessage() {
        this(false);
    }

    private LoginMessage(boolean anonymous) {
        this("A", anonymous);
    }

    /**
     * Every other constructor ends here: the no-argument one gives ("A", false) and the boolean
     * one gives ("A", anonymous).
     */
    private LoginMessage(String msgType, boolean anonymous) {
        super(msgType);
        this.anonymous = anonymous;
        this.active = anonymous;
    }

    /**
     * Drops the first 4 bytes; for example, 10 bytes give 6. Fewer than 4 bytes make the array
     * size negative and the allocation throws.
     */
    static byte[] stripHeader(byte[] result) {
        byte[] newResult = new byte[result.length - 4];
        System.arraycopy(result, 4, newResult, 0, newResult.length);
        return newResult;
    }

    /**
     * authData, auth and authRequest only forward to createAuthRequest, createFromResponse and
     * createFromMessage.
     */
    public static LoginMessage authData(long clientId, String serviceName, byte[] data, String authParams, Integer protocol) {
        return createAuthRequest(clientId, serviceName, data, authParams, protocol);
    }

    public static LoginMessage auth(long clientId, MobileAuthParams loginResponse) {
        return createFromResponse(clientId, loginResponse);
    }

    public static LoginMessage authRequest(MobileAuthParams authParams) {
        return createFromMessage(authParams);
    }

    /**
     * authParams is added only when it is not empty, and protocol only when it is not null;
     * protocol travels in the authSessionId field.
     */
    public static LoginMessage createAuthRequest(long clientId, String serviceName, byte[] data, String authParams, Integer protocol) {
        LoginMessage message = new LoginMessage();
        message.addField(FixTags.clientId.create(clientId));
        message.addField(FixTags.serviceName.create(serviceName));
        if (LogUtils.isNotEmpty(authParams)) {
            message.addField(FixTags.authParams.create(authParams));
        }
        String data2 = ByteCipher.bytesToHex(data);
        message.addField(FixTags.authMessage.create(data2));
        if (protocol != null) {
            message.addField(FixTags.authSessionId.create(protocol));
        }
        return message;
    }

    /**
     * Shows only the masked user name and the compete state, so no other field reaches logs
     * through toString.
     */
    @Override
    public String toString() {
        final String userName = FixTags.userName.get(this);
        final Integer competing = FixTags.competeState.getValue(this);
        return "LoginMessage[username=" + FeedbackSender.maskMiddle(StringUtils.obfuscate(userName)) + ", competingState=" + competing + "]";
    }
}
