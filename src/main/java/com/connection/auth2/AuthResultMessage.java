/*
 * Reads an authentication result reply: parse checks the buffer bounds, compares a size field at
 * offset 4 with contentLen, then reads four 4-byte integers starting 16 bytes after pos and keeps
 * the first as the status that isSuccess tests for zero.
 */
package com.connection.auth2;

public class AuthResultMessage extends AuthRequest {
    /**
     * Starts at 1 so isSuccess is false until parse stores a zero status.
     */
    private int status = 1;

    public AuthResultMessage() {
        super(2, 0);
    }

    public boolean isSuccess() {
        return status == 0;
    }

    public boolean parse(int contentLen, byte[] content, int pos) {
        boolean full = true;

        // The last field read ends at pos + 32, so pos may be at most length − 32; a 40-byte
        // buffer accepts pos up to 8.
        if (content == null || pos < 0 || content.length < 8 || content.length - 32 < pos) {
            return false;
        }

        byte[] sizeTmp = new byte[4];
        System.arraycopy(content, 4, sizeTmp, 0, 4);

        int size = AuthMessage.bytesToInt(sizeTmp);

        // A short contentLen only makes the result false; the fields below are still read.
        if (contentLen < size + 8) {
            full = false;
        }
        pos = pos + 16;
        System.arraycopy(content, pos, sizeTmp, 0, 4);
        status = AuthMessage.bytesToInt(sizeTmp);
        System.arraycopy(content, pos+4, sizeTmp, 0, 4);
        int code = AuthMessage.bytesToInt(sizeTmp);
        System.arraycopy(content, pos+8, sizeTmp, 0, 4);
        int strlen = AuthMessage.bytesToInt(sizeTmp);
        System.arraycopy(content, pos+12, sizeTmp, 0, 4);
        int error_len = AuthMessage.bytesToInt(sizeTmp);

        if (error_len >= 0 && content.length - (pos + 16) == error_len) {
            byte[] error = new byte[error_len];
            System.arraycopy(content, pos+16, error, 0, error_len);
            LengthPrefixedBytes message = new LengthPrefixedBytes(error);
        }

        return full;
    }
}
