/*
 * A type 3 request whose body is a string: the base request's bytes are followed by the string's
 * bytes, prefixed with their length.
 */
package com.connection.auth2;

public class PayloadRequest extends AuthRequest {

    private LengthPrefixedBytes payload;

    public PayloadRequest(String payload) {
        super(3, 0);
        // getBytes uses the platform default charset, so the encoded bytes and their count can
        // differ between systems.
        this.payload = new LengthPrefixedBytes(payload.getBytes());
    }

    @Override
    public byte[] toByteArray() {
        byte[] headerBytes = super.toByteArray();
        byte[] payloadBytes = this.payload.withHeader();
        byte[] result = new byte[headerBytes.length + payloadBytes.length];

        for (int i = 0; i < headerBytes.length; ++i) {
            result[i] = headerBytes[i];
        }

        for (int i = 0; i < payloadBytes.length; ++i) {
            result[headerBytes.length + i] = payloadBytes[i];
        }

        return result;
    }
}
