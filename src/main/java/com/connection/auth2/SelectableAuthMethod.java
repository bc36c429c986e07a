/*
 * Authentication method that always asks for user input and lets the caller pick one of the
 * offered tokens through select.
 */
package com.connection.auth2;

import java.util.List;

public abstract class SelectableAuthMethod extends AuthProcessor {

    @Override
    public boolean requiresInput() {
        return true;
    }

    SelectableAuthMethod(List<AuthToken> adoptedMethods) {
        super(adoptedMethods);
    }

    public abstract void select(AuthToken value);
}
