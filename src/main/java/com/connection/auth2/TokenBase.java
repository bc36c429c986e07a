package com.connection.auth2;

import java.util.List;

public abstract class TokenBase extends AuthMethod2 {
    private final SwtkAuth.SwtkInfo source;

    public SwtkAuth.SwtkInfo getSource() {
        return source;
    }

    TokenBase(List<AuthToken> tiers, SwtkAuth.SwtkInfo swtkInfo) {
        super(tiers);
        this.source = swtkInfo;
    }

    public abstract void start();

    public abstract void stop();

    public abstract boolean isActive();

}
