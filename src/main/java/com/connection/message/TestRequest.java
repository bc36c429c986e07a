/*
 * Message whose type is chosen by the caller and whose only field, 112, carries the request id. It
 * is neither encrypted, compressed nor logged, and encrypt returns the text unchanged.
 */
package com.connection.message;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

public class TestRequest extends FixUtils implements Message2 {
    private final String requestId, type;

    @Override
    public String encrypt(String text) {
        return text;
    }

    @Override
    protected void onInvalidField() {

    }

    @Override
    public void appendBody(StringBuffer buffer) {
        appendField(buffer, 112, requestId);
    }

    @Override
    public String getText() {
        // The type given to the constructor is passed straight to createMessage.
        return createMessage(type);
    }

    @Override
    public boolean isEncrypted() {
        return false;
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
    public void setEncrypted(boolean val) {

    }

    @Override
    public long getTimestamp() {
        return Long.MAX_VALUE;
    }

    @Override
    public String getMsgType() {
        return null;
    }

    @Override
    public String toString() {
        return String.format("TestRequest [type=%s, req ID=%s]", type, requestId);
    }

    /**
     * Arguments are type then request id, the reverse of the order in which the fields are
     * declared.
     */
    public TestRequest(final String type, final String requestId) {
        this.requestId = requestId;
        this.type = type;
    }
}
