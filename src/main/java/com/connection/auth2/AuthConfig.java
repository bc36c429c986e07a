package com.connection.auth2;

/**
 * The client's side of the auth setup. A token auth request comes with the state of the session
 * it is for, which decides how the user is asked.
 */
public final class AuthConfig {

    public static class TokenState {
        private final boolean regularSession;
        private final boolean oauthSession;

        public TokenState(boolean regularSession, boolean oauthSession) {
            this.regularSession = regularSession;
            this.oauthSession = oauthSession;
        }

        /**
         * The token is asked for a regular (password based) session.
         */
        public boolean isRegularSession() {
            return regularSession;
        }

        /**
         * The token is asked for a session opened through OAuth.
         */
        public boolean isOauthSession() {
            return oauthSession;
        }

        @Override
        public String toString() {
            return "TokenState[" + (regularSession ? "regular" : "") + (oauthSession ? "oauth" : "") + "]";
        }
    }

    private AuthConfig() {
    }
}
