package com.connection.auth2;

import java.util.List;

/**
 * A second factor answered on a device: the device it was sent to, the challenge token the
 * device signs and the sub type of the token the server asks for.
 */
public abstract class TwoFactorAuthMethod extends AuthMethod2 {
    private final String device;
    private final String token;
    private final int tokenSubType;

    TwoFactorAuthMethod(List<AuthToken> methods, String device, String token, int tokenSubType) {
        super(methods);
        this.device = device;
        this.token = token;
        this.tokenSubType = tokenSubType;
    }

    public String getDevice() {
        return device;
    }

    public String getToken() {
        return token;
    }

    public int getTokenSubType() {
        return tokenSubType;
    }

    @Override
    public boolean requiresInput() {
        return true;
    }
}
