package com.connection.auth2;

/**
 * A challenge the user must answer during login: the second factor it is for and the challenge
 * text shown to the user (empty when the method needs no text, such as a push approval).
 */
public class AuthChallenge {
    private final AuthToken method;
    private final String challenge;

    public AuthChallenge(AuthToken method, String challenge) {
        this.method = method;
        this.challenge = challenge;
    }

    public AuthToken method() {
        return method;
    }

    public String challenge() {
        return challenge;
    }

    @Override
    public String toString() {
        return "AuthChallenge[" + method + ", challenge=" + challenge + "]";
    }
}
