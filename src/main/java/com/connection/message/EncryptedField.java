/*
 * Message carrying one plain value in fields 90 and 91, with an optional encrypted form that
 * replaces the text when encrypt is called.
 */
package com.connection.message;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class EncryptedField extends FixUtils implements Message2{

    @Override
    protected void onInvalidField() {

    }

    private final String plainValue, encryptedValue;

    @Override
    public String getText() {
        // Passes null as the type argument to createMessage.
        return createMessage(null);
    }

    @Override
    public boolean isEncrypted() {
        return BaseUtils.isNotEmpty(encryptedValue);
    }

    @Override
    public String encrypt(String text) {
        // When an encrypted value is present, the input text is discarded and the tagged encrypted
        // form is returned; otherwise the text passes through unchanged.
        return BaseUtils.isNotEmpty(encryptedValue) ? "[ENCRYPTED]:"+encryptedValue : text;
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

    public EncryptedField(String plainValue, String encryptedValue) {
        this.plainValue = plainValue;
        this.encryptedValue = encryptedValue;
    }

    @Override
    protected void appendBody(StringBuffer buffer) {
        // Field 90 carries the character count of the value and field 91 the value itself, e.g. 5
        // then hello; a null plainValue throws NullPointerException here.
        appendField(buffer, 90, String.valueOf(plainValue.length()));
        appendField(buffer, 91, plainValue);

    }

}
