/*
 * Wraps a byte array whose length is fixed at construction and serializes it with that length,
 * encoded by AuthMessage.intToBytes, in front.
 */
package com.connection.auth2;

public class LengthPrefixedBytes {

    private final int length;
    private final byte[] data;

    public byte[] getData() {
        return data;
    }

    LengthPrefixedBytes(byte[] data) {
        this.length = data.length;
        this.data = data;
    }

    /**
     * Example: three data bytes give the encoded length 3 followed by those three bytes.
     */
    byte[] withHeader() {
        byte[] headerBytes = AuthMessage.intToBytes(length);
        byte[] result = new byte[headerBytes.length + length];
        System.arraycopy(headerBytes, 0, result, 0, headerBytes.length);
        System.arraycopy(data, 0, result, headerBytes.length, length);
        return result;
    }
}
