/*
 * Token message with protocol type 774, used to request a code by SMS or voice and to carry the
 * user's answer and the server's result. From protocol version 36, outgoing requests take a token
 * number from the session. The token number and the subtype decide which optional fields
 * toByteArray writes and which version it announces. handle reacts to result messages with id 2
 * and SMS result messages with id 5. startSmsAuth and sendSwtkInfo build the first request or hand
 * the listener a TokenBase whose methods send further requests.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SwcrMessage extends AuthenticationMessage {

    private int type = 0;
    private String securityCode;
    private String status;
    private String tokenNumber;
    /**
     * Integer.MAX_VALUE marks no subtype; nothing is then written for it, and it does not raise
     * the version.
     */
    private int subType = Integer.MAX_VALUE;
    private String smsPrompt;
    private int smsFlags;
    /**
     * Only raises the announced version to 18 in computeVersion; it is not written itself.
     */
    private boolean retryAllowed;

    public SwcrMessage() {
    }

    /**
     * From protocol version 36, subtype id 2 gives the token number 2 and id 0 gives an empty
     * string. Below 36 the token number stays null, which drops the optional fields and keeps
     * version 1.
     */
    public SwcrMessage(int type, AuthSession session) {
        this.type = type;
        tokenNumber = session.getProtocolVersion() >= 36 ?
                ((session.getSubTypeId() == 0) ? "" : String.valueOf(session.getSubTypeId())) : null;
    }

    @Override
    public int getProtocolType() {
        return 774;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getStatus() {
        return status;
    }


    public int getMessageId() {
        return type;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * For id 2, PASSED only logs. Otherwise a non-empty security code goes to onText before FAILED
     * is checked, and FAILED with no code reports INCORRECT_SECURITY_CODE; any other status with
     * no code does nothing. For id 5, the listener is offered a method built from the session's
     * subtype and the received prompt and flags.
     */
    @Override
    public void handle(AuthSession session, AuthSession.Listener listener) {
        int id = getMessageId();
        if (id == 2) {
            if (isLoggingEnabled()) {
                AppLog.logWithFlag("Received Result", true);
            }
            String state = getStatus();
            if ("PASSED".equals(state)) {
                if (isLoggingEnabled()) {
                    AppLog.logWithFlag("Passed token authentication.", true);
                }
            } else if (getSecurityCode() != null && getSecurityCode().length() > 0) {
                listener.onText(getSecurityCode());
            } else if ("FAILED".equals(state)) {
                if (isLoggingEnabled()) {
                    AppLog.logWithFlag("Failed token authentication.", true);
                }
                listener.onError(AuthSession.ErrorCode.INCORRECT_SECURITY_CODE);
            }
        } else if (id == 5) {
            SwtkInfo info = new SwtkInfo(session.getSubTypeId(), smsPrompt, smsFlags);
            if (isLoggingEnabled()) {
                AppLog.logWithFlag("Received Result_Sms:" + info, true);
            }
            sendSwtkInfo(listener, session, info);
        } else {
            AppLog.error("Received unknown msg id " + id);
        }
        listener.onMessage((AuthenticationMessage) null);
    }

    /**
     * An OTP device at protocol version 36 or later gets an id 4 request; when a retry is allowed,
     * that request carries the SMS flag, which is also recorded as the session's token flags. Any
     * other device gets method info directly and null is returned, which dispatchStage passes on
     * to onMessage.
     */
    static AuthenticationMessage startSmsAuth(AuthSession.Listener listener, AuthSession session) {
        AuthenticationMessage result = null;
        int deviceType = session.getSubTypeId();
        if (DeviceType.isOtpValue(deviceType) && session.getProtocolVersion() >= 36) {
            if (isLoggingEnabled()) {
                AppLog.logWithFlag("Requesting Sms", true);
            }
            if (!session.isRetryAllowed()) {
                result = new SwcrMessage(4, session);
            } else {
                SwcrMessage sms = createWithFlag(4, session);
                session.setTokenFlags(sms.subType);
                result = sms;
            }

        } else {
            SwtkInfo info = new SwtkInfo(deviceType);
            sendSwtkInfo(listener, session, info);
            if (isLoggingEnabled()) {
                AppLog.logWithFlag("Started " + info, true);
            }
        }
        return result;
    }

    /**
     * Offers the listener an anonymous TokenBase. Its submit sends the code as an id 1 request and
     * begin makes the permanent key. start asks for the code by SMS and stop asks for it by voice,
     * each recording the chosen flag in the session.
     */
    private static void sendSwtkInfo(final AuthSession.Listener listener, final AuthSession session, final SwtkInfo info) {
        TokenBase currentToken = new TokenBase(session.getMethods(), info) {

            @Override
            public void submit(String result) {
                if (isLoggingEnabled()) {
                    AppLog.logWithFlag("securityCode:" + (result == null ? "null" : "<hidden>"), true);
                }
                // Replaced so that the request carries an empty code rather than a null one.
                if (result == null) {
                    result = "";
                }
                SwcrMessage req = new SwcrMessage(1, session);
                req.retryAllowed = session.isRetryAllowed();
                req.setSecurityCode(result);
                listener.onMessage(req);
            }

            @Override
            public BigBytes begin() {
                return createToken(session, listener);
            }

            @Override
            public void start() {
                SwcrMessage request = createWithFlag(4, session);
                session.setTokenFlags(request.subType);
                listener.onMessage(request);
            }

            @Override
            public void stop() {
                SwcrMessage request = new SwcrMessage(4, session);
                request.subType = voiceFlag;
                session.setTokenFlags(voiceFlag);
                listener.onMessage(request);
            }

            @Override
            public boolean isActive() {
                // Active while the session's token flags share no bit with the offered flags. For
                // example, offered flags 3 after start has set token flags to 1 give false.
                return (session.getTokenFlags() & info.flags) == 0;
            }
        };
        listener.onMethodInfo(currentToken, info);
    }

    /**
     * Example: with the SMS flag 1 and a token number present, this gives an id 4 request whose
     * subtype 1 is written and raises the version to 18.
     */
    private static SwcrMessage createWithFlag(int requestTypeSms, AuthSession session) {
        SwcrMessage requestSms = new SwcrMessage(requestTypeSms, session);
        requestSms.subType = smsFlag;
        return requestSms;
    }

    /**
     * Clears only the id, user name, code and status; the token number, subtype, retry flag and
     * SMS fields keep their values.
     */
    @Override
    public void reset() {
        this.type = 0;
        this.checkNoUserName((String) null);
        this.securityCode = null;
        this.status = null;
    }

    public String toString() {
        return this.getHeaderString();
    }

    /**
     * The first integer is the version, and it decides the optional fields: 16 or later adds the
     * token number, and 18 or later adds the prompt and flags for id 5 or the subtype for id 4.
     * Example: version 18 with id 4 reads four integers, then the user name, code, token number,
     * subtype and status. A malformed array is logged and leaves the fields read before the
     * failure set.
     */
    public void fromByteArray(byte[] bytes) {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        try {
            int protocolVersion = this.readInt(stream);
            this.readInt(stream);
            this.readInt(stream);
            this.type = this.readInt(stream);
            this.checkNoUserName(this.readString(stream));
            this.securityCode = this.readString(stream);
            if (protocolVersion >= 16) {
                tokenNumber = this.readString(stream);
            }
            if (protocolVersion >= 18) {
                if (getMessageId() == 5) {
                    this.smsPrompt = this.readString(stream);
                    this.smsFlags = this.readInt(stream);
                } else if (getMessageId() == 4) {
                    this.subType = this.readInt(stream);
                }
            }
            this.status = this.readString(stream);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * The version comes from computeVersion, and the reader uses it to decide which optional
     * fields follow. A failure is logged, and the bytes written so far are returned.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);

        try {
            this.writeInt(stream, computeVersion());
            this.writeInt(stream, 774);
            this.writeInt(stream, 1);
            this.writeInt(stream, this.type);
            this.writeString(stream, (String) null);
            this.writeString(stream, this.securityCode);
            if (tokenNumber != null) {
                this.writeString(stream, this.tokenNumber);
            }
            // The subtype is written only for id 4 requests with a token number, matching the read
            // side, which expects it only when the id is 4 and the version is 18 or later.
            if (tokenNumber != null && subType!=Integer.MAX_VALUE && type==4) {
                this.writeInt(stream, subType);
            }
            this.writeString(stream, this.status);
        } catch (Throwable e) {
            AppLog.error("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " + AppLog.describe(e));
        }
        return stream.toByteArray();
    }

    /**
     * Example: no token number gives 1, a token number with no subtype gives 16, and adding
     * subtype 1 or a retry flag gives 18.
     */
    private int computeVersion() {
        int result = 1;
        if (tokenNumber != null) {
            result = Math.max(result, 16);
            if (subType != Integer.MAX_VALUE || retryAllowed) {
                result = Math.max(result, 18);
            }
        }
        return result;
    }

    private enum DeviceType {

        ALPINE_DEVICE(0, "Alpine Device"),
        DIGITAL_SECURITY_CARD(1, "Digital Security Card"),
        OTP(2, "OTP");

        private final int id;
        private final String label;

        int getId() {
            return id;
        }

        DeviceType(int id, String label) {
            this.id = id;
            this.label = label;
        }

        static boolean isOtpValue(int value) {
            return value == OTP.getId();
        }

        /**
         * Returns null for any id other than 0, 1 or 2, and SwtkInfo shows such a type as unknown.
         */
        static DeviceType fromId(int id) {
            for (DeviceType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Describes an offered token method through its device type, the SMS prompt code and the
     * delivery flags.
     */
    public static class SwtkInfo {

        private final DeviceType deviceType;
        private final String code;
        private final int flags;

        public boolean isOtp() {
            return BaseUtils.equalsNullSafe(deviceType, DeviceType.OTP);
        }

        public boolean isSmsCapable() {
            // The value Integer.MAX_VALUE, set by the one-argument constructor, marks info without
            // delivery details and is excluded here.
            return isOtp() && BaseUtils.isNotEmpty((CharSequence) code) && flags != Integer.MAX_VALUE;
        }

        public String getCode() {
            return code;
        }

        public boolean hasSms() {
            // Integer.MAX_VALUE has all low bits set, so hasSms and hasVoice both report true for
            // info from the one-argument constructor.
            return (smsFlag & flags) == smsFlag;
        }

        public boolean hasVoice() {
            return (voiceFlag & flags) == voiceFlag;
        }

        /**
         * The code can be sent by text message.
         */
        public boolean isTextAvailable() {
            return isOtp() && hasSms();
        }

        /**
         * The code can be told by a voice call.
         */
        public boolean isVoiceAvailable() {
            return isOtp() && hasVoice();
        }

        /**
         * Label of the device type; null for an unknown type.
         */
        public String getDisplayName() {
            return deviceType != null ? deviceType.label : null;
        }

        public SwtkInfo(int deviceTypeId) {
            this(deviceTypeId, null, Integer.MAX_VALUE);
        }

        public SwtkInfo(int deviceTypeId, String code, int flags) {
            super();
            deviceType = DeviceType.fromId(deviceTypeId);
            this.code = code;
            this.flags = flags;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("SWTK");
            // An unknown device type is shown as null here and as "unknown" on the next line.
            sb.append(String.format("(%s.%s)", Integer.valueOf(4), deviceType != null ? Integer.valueOf(deviceType.getId()) : null));
            sb.append(":");
            sb.append(deviceType != null ? deviceType.label : "unknown");
            if (isOtp()) {
                if (hasSms()) {
                    sb.append("+SMS");
                }
                if (hasVoice()) {
                    sb.append("+VOICE");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Delivery bit masks, 1 for SMS and 2 for voice, so flags 3 offer both.
     */
    private static int smsFlag = 1;
    private static int voiceFlag = 2;
}
