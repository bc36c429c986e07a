package com.connection.auth2;

import java.util.List;

/**
 * Base for auth processors built on a token tier list and a source record; subclasses supply
 * start, stop and an activity check.
 */
public abstract class TokenBase extends AuthProcessor {
    private final SwcrMessage.SwtkInfo source;

    public SwcrMessage.SwtkInfo getSource() {
        return source;
    }

    TokenBase(List<AuthToken> tiers, SwcrMessage.SwtkInfo swtkInfo) {
        super(tiers);
        this.source = swtkInfo;
    }

    public abstract void start();

    public abstract void stop();

    public abstract boolean isActive();

}
