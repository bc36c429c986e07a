package com.connection.auth2;

/**
 * Parses a type-2 auth reply that holds a token set value and a length-prefixed token.
 */
public class TokenResponse extends AuthRequest {
    private LengthPrefixedBytes tokenSet;

    public TokenResponse() {
        super(2, 0);
    }

    /**
     * Four-byte length fields are read with AuthMessage.readLength. With n at 0, the token-set
     * value sits at 12, the token length at 16 and the token from 20, and the token must end
     * exactly at length. A failed check only sets ok to false.
     */
    public boolean parseToken(int length, byte[] data, int n) {
        boolean ok = true;

        byte[] lengthBytes = new byte[4];
        System.arraycopy(data, 4, lengthBytes, 0, 4);
        int expectedLength = AuthMessage.readLength(lengthBytes);

        if (length < expectedLength + 8) {
            ok = false;
        }

        System.arraycopy(data, (n += 12), lengthBytes, 0, 4);
        setTokenSet(AuthMessage.readLength(lengthBytes));

        System.arraycopy(data, (n += 4), lengthBytes, 0, 4);
        int tokenLength = AuthMessage.readLength(lengthBytes);

        if (length == n + 4 + tokenLength) {
            byte[] token = new byte[tokenLength];
            System.arraycopy(data, n + 4, token, 0, tokenLength);
            this.tokenSet = new LengthPrefixedBytes(token);
        } else {
            ok = false;
        }

        return ok;
    }

    public byte[] getTokenBytes() {
        return tokenSet.getData();
    }
}
