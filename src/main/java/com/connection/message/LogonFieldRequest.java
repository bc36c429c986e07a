/*
 * Update message of type U that sends one value in field 6556 together with the fixed number 246
 * in field 6040. It is flagged as encrypted and as having a body, and it is not logged.
 */
package com.connection.message;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

public class LogonFieldRequest extends FixUtils implements Message2 {

    private final String value;

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public String encrypt(String text) {
        return text;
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
        return true;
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

    public LogonFieldRequest(String value) {
        this.value = value;
    }

    @Override
    protected void onInvalidField() {

    }

    @Override
    public String getText() {
        // The type letter U is fixed, so instances differ only in the value they carry.
        return createMessage("U");
    }

    @Override
    public void appendBody(StringBuffer buffer) {
        appendField(buffer, 6556, value);
        appendField(buffer, 6040, String.valueOf(246));
    }

}
