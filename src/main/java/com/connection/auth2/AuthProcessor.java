/*
 * Base for an authentication method offered to a listener: it keeps its own copy of the offered
 * tokens and leaves begin and submit to subclasses. Its createToken turns the session's key into a
 * permanent one and sends a type 6 session message when a key results.
 */
package com.connection.auth2;

import com.connection.util.BigBytes;
import java.util.ArrayList;
import java.util.List;

public abstract class AuthProcessor {

    private final List<AuthToken> options;

    public List<AuthToken> getOptions() {
        return options;
    }

    public List<AuthToken> getTokens() {
        return options;
    }

    public boolean requiresInput() {
        return false;
    }

    AuthProcessor(List<AuthToken> adoptedMethods) {
        // Copied, so later changes to the caller's list do not alter these options.
        this.options = new ArrayList<AuthToken>(adoptedMethods);
    }

    protected BigBytes createToken(AuthSession session, AuthSession.Listener listener) {
        BigBytes token = session.createPermanentKey();
        if (token != null) {
            listener.onMessage(new SessionMessage(6));
        }
        return token;
    }

    public abstract BigBytes begin();

    public abstract void submit(String value);

    /**
     * The user's answer to the method's prompt.
     */
    public void sendResponse(String response) {
        submit(response);
    }
}
