package com.connection.auth2;

/**
 * Where an auth exchange stands; a result is reported together with the phase it ends.
 */
public final class AuthState {

    public enum Phase {
        /** The password (or stored token) step. */
        PRIMARY,
        /** The second factor step. */
        SECOND_FACTOR,
        /** The session key is being set up after the user is known. */
        SESSION,
        /** Auth is over. */
        COMPLETE
    }

    private AuthState() {
    }
}
