/*
 * Pairs a byte array with a tag saying whether it belongs to the native API path or the fallback
 * path; the factory methods pick the tag, and the array is stored by reference, not copied.
 */
package com.connection.auth2;

import java.util.Arrays;

public class TokenBlob {
    private final byte[] data;
    private final TokenBlobType blobType;

    public byte[] getData() {
        return data;
    }

    public TokenBlobType getBlobType() {
        return blobType;
    }

    public boolean isNativeApi(){
        return blobType == TokenBlobType.NATIVE_API;
    }

    public boolean isFallback(){
        return blobType == TokenBlobType.FALLBACK;
    }

    /**
     * Defaults the tag to NATIVE_API; ofNative is its only caller here.
     */
    private TokenBlob(byte[] data) {
        this(data, TokenBlobType.NATIVE_API);
    }

    public TokenBlob(byte[] data, TokenBlobType blobType) {
        this.data = data;
        this.blobType = blobType;
    }

    public static TokenBlob ofNative(byte[] data) {
        return new TokenBlob(data);
    }

    public static TokenBlob ofFallback(byte[] data) {
        return new TokenBlob(data, TokenBlobType.FALLBACK);
    }

    public static TokenBlob create(byte[] data, TokenBlobType blobType) {
        return new TokenBlob(data, blobType);
    }

    @Override
    public String toString() {
        // Prints every byte, e.g. "FALLBACK:[1, 2]" for data {1, 2}.
        return blobType + ":" + Arrays.toString(data);
    }

    public enum TokenBlobType {
        NATIVE_API,
        FALLBACK
    }
}
