package control;

import com.connection.util.StatusCodeWithFlag;

/**
 * Login errors the app reacts to in its own way. Callers compare by reference, so a failure is
 * reported with these very instances.
 */
public final class ErrorCodes {
    /**
     * The SSL setting of the connection does not match what the server expects.
     */
    public static final StatusCodeWithFlag SSL_MISMATCH = new StatusCodeWithFlag(495, "SSL setting does not match the server");

    /**
     * The session token of a seamless login has expired; a fresh login is needed.
     */
    public static final StatusCodeWithFlag SESSION_TOKEN_EXPIRED = new StatusCodeWithFlag(440, "Session token expired");

    private ErrorCodes() {
    }
}
