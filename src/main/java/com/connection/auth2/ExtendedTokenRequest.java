package com.connection.auth2;

/**
 * Builds an auth request of type 3 that carries token data: the parent's serialized header comes
 * first, followed by the token bytes with their length prefix.
 */
public class ExtendedTokenRequest extends AuthRequest {
    private final LengthPrefixedBytes tokenData;

    public ExtendedTokenRequest(byte[] tokenData, int s) {
        super(3, s);
        this.tokenData = new LengthPrefixedBytes(tokenData);
    }

    @Override
    public byte[] toBytes() {
        byte[] header = super.toBytes();
        byte[] result = tokenData.withHeader();
        byte[] extended = new byte[header.length + result.length];
        System.arraycopy(header, 0, extended, 0, header.length);
        System.arraycopy(result, 0, extended, header.length, result.length);
        header = extended;
        return header;
    }
}
