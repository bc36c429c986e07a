package com.connection.auth2;

/**
 * Notices the server gives about the user's auth setup during login.
 */
public final class AuthNotice {

    public enum Type {
        /** The password expires soon. */
        PASSWORD_EXPIRING,
        /** The password must be changed before the session can be used. */
        PASSWORD_EXPIRED,
        /** A second factor should be set up for the account. */
        SECOND_FACTOR_RECOMMENDED,
        /** The stored token was refused and has been dropped. */
        TOKEN_REVOKED
    }

    private AuthNotice() {
    }
}
