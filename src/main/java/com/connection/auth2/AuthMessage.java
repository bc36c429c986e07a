package com.connection.auth2;

/**
 * Packet of the farm password authentication: a big-endian class id (1690 request, 1691
 * challenge, 1692 challenge answer, 1693 result) followed by the request bytes. The transport adds
 * the "#%#%" marker and the length in front.
 */
public class AuthMessage {
    private final int classId;
    private final byte[] payload;

    public AuthMessage(int classId, byte[] payload) {
        this.classId = classId;
        this.payload = payload;
    }

    public int getClassId() {
        return classId;
    }

    public byte[] toByteArray() {
        byte[] id = intToBytes(classId);
        byte[] result = new byte[id.length + payload.length];
        System.arraycopy(id, 0, result, 0, id.length);
        System.arraycopy(payload, 0, result, id.length, payload.length);
        return result;
    }

    public static byte[] intToBytes(int value) {
        return AuthenticationMessage.intToBytes(value);
    }

    /**
     * Reads the first four bytes as a big-endian int.
     */
    public static int bytesToInt(byte[] bytes) {
        return AuthenticationMessage.bytesToInt(bytes);
    }

    public static int readLength(byte[] bytes) {
        return bytesToInt(bytes);
    }
}
