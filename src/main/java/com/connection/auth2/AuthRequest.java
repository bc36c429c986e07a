package com.connection.auth2;

/**
 * Body header of an AuthMessage: three big-endian ints, the request type, the version and the
 * token set the server assigned (echoed back in the answer to its challenge). Subclasses append
 * their fields.
 */
public class AuthRequest {
    private static final int VERSION = 1;

    private final int type;
    private int tokenSet;

    public AuthRequest(int type, int tokenSet) {
        this.type = type;
        this.tokenSet = tokenSet;
    }

    public int getType() {
        return type;
    }

    public int getTokenSet() {
        return tokenSet;
    }

    protected void setTokenSet(int tokenSet) {
        this.tokenSet = tokenSet;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[12];
        System.arraycopy(AuthMessage.intToBytes(type), 0, result, 0, 4);
        System.arraycopy(AuthMessage.intToBytes(VERSION), 0, result, 4, 4);
        System.arraycopy(AuthMessage.intToBytes(tokenSet), 0, result, 8, 4);
        return result;
    }

    /**
     * The whole request, header and the fields a subclass adds.
     */
    public byte[] toBytes() {
        return toByteArray();
    }
}
