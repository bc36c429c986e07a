/*
 * Wraps already encoded bytes as a FIX message of type X, and prefixes a generated version and
 * body-length header when the bytes are requested. The remaining interface methods report fixed
 * values: not encrypted, compressed or logged, no body, no message type, and the largest possible
 * timestamp.
 */
package com.connection.connect;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.io.ByteArrayOutputStream;

public class RawFixMessage implements FixMessage, Packet {
    private final byte[] payload;

    public RawFixMessage(byte[] payload1) {
        this.payload = payload1;
    }

    @Override
    public byte[] getBytes2() {
        int bodyLen = this.payload.length;
        ByteArrayOutputStream array = new ByteArrayOutputStream(8000);
        StringBuffer buf = new StringBuffer();
        buf.append(8).append('=').append("1").append(FixUtils.SOH_STRING);
        buf.append(9).append('=').append("0000").append(FixUtils.SOH_STRING);
        int msgBegin = buf.length();
        buf.append(35).append('=').append("X").append(FixUtils.SOH_STRING);
        // Offsets 6 to 10 hold the four-zero placeholder after 8=1, SOH and 9=. It is replaced by
        // the length from 35= onward plus the payload, so 5 header characters and a 20-byte
        // payload give 0025.
        buf.replace(6, 10, BaseUtils.zeroPad(buf.length() - msgBegin + bodyLen, 4));
        try {
            array.write(buf.toString().getBytes());
            array.write(this.payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toByteArray();
    }

    @Override
    public String getText() {
        return new String(this.payload);
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public void setEncrypted(boolean f) {
    }

    @Override
    public String encrypt(String password) {
        return password;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public boolean isLogged() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public String getMsgType() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return Long.MAX_VALUE;
    }
}
