/*
 * Pairs a byte array with a tag for which of two encodings it is in; the constructor copies the
 * array, so later changes by the caller don't reach the stored data.
 */
package com.connection.auth2;

public class ByteData {
    /**
     * Null data here counts as empty in isEmpty, the same as a zero-length array.
     */
    public static ByteData EMPTY = new ByteData(null, ByteDataEncoding.STORAGE);

    private final ByteDataEncoding encType;
    private final byte[] data;

    public ByteDataEncoding getEncType() {
        return encType;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    public ByteData(byte[] data, ByteDataEncoding encType) {
        this.encType = encType;
        if (data != null) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
        } else {
            this.data = null;
        }
    }

    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    @Override
    public String toString() {
        return "ByteData: len:" + (data == null ? "null" : data.length) + " enc:" + encType;
    }

    public enum ByteDataEncoding {
        STORAGE,
        PC_READY
    }
}
