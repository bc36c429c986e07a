package pricing;

import com.connection.util.BaseUtils;
import com.connection.util.StatusCodeWithFlag;
import control.ErrorCodes;

/**
 * Login outcomes that end the session.
 */
public final class LoginErrors {
    /**
     * The server refused the login outright.
     */
    public static final StatusCodeWithFlag REJECTED = new StatusCodeWithFlag(610, "login rejected", true);
    /**
     * The SSL setting of the connection does not match the server's; the very instance the app
     * compares against.
     */
    public static final StatusCodeWithFlag SSL_MISMATCH = ErrorCodes.SSL_MISMATCH;
    /**
     * The session token of a seamless login has expired; the very instance the app compares
     * against.
     */
    public static final StatusCodeWithFlag SESSION_TOKEN_EXPIRED = ErrorCodes.SESSION_TOKEN_EXPIRED;

    /**
     * The status of a failed login with the server's error code, read as LoginResponseHandler reads
     * it: the two errors the app reacts to are handed out as their shared instances, a code the app
     * knows as its own message (with the reply's URL attached), an unknown or missing code as the
     * server's text.
     */
    public static StatusCodeWithFlag forCode(Integer code, String message, String url) {
        if (code == null) {
            return new StatusCodeWithFlag(message);
        }
        if (code.intValue() == SSL_MISMATCH.getCode()) {
            return SSL_MISMATCH;
        }
        if (code.intValue() == SESSION_TOKEN_EXPIRED.getCode()) {
            return SESSION_TOKEN_EXPIRED;
        }
        ResponseCode known = ResponseCode.fromCode(code);
        if (known == null) {
            return new StatusCodeWithFlag(message);
        }
        return BaseUtils.isNotEmpty(url) ? ResponseCode.withMessage(known, url) : known;
    }

    private LoginErrors() {
    }
}
