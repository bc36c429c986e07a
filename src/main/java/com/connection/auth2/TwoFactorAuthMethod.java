package com.connection.auth2;

import java.util.List;

/**
 * A second factor answered on a device: the device it was sent to, the challenge token the
 * device signs and the sub type of the token the server asks for. It is the challenge's text
 * token: the token is its value, the device (the server's verifier) its text, the sub type its type.
 */
public abstract class TwoFactorAuthMethod extends TextToken {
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
    public String getValue() {
        return token;
    }

    @Override
    public String getText() {
        return device;
    }

    @Override
    public int getType() {
        return tokenSubType;
    }

    @Override
    public boolean requiresInput() {
        return true;
    }
}
