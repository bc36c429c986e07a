/*
 * Secure message of type 534, version 8, whose text is the common header followed by a
 * caller-supplied value and a semicolon. If an encrypted value was given, encrypt returns it in
 * place of the text.
 */
package com.connection.message;

import com.connection.connect.Message2;
import com.connection.util.BaseUtils;

public class SecureMessageHeader extends MessageHeader implements Message2 {


    @Override
    public boolean isEncrypted() {
        return BaseUtils.isNotEmpty(encryptedValue);
    }

    @Override
    public String encrypt(String text) {
        // Unlike in EncryptedField, the encrypted value is returned without any tag.
        return BaseUtils.isNotEmpty(encryptedValue) ? encryptedValue : text;
    }

    @Override
    public boolean isCompressed() {
        return true;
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

    private final String value, encryptedValue;

    public SecureMessageHeader(String value) {
        // No encrypted value is set, so isEncrypted is false and encrypt leaves the text
        // unchanged.
        this(value, null);
    }

    public SecureMessageHeader(String value, String encryptedValue) {
        super(NS_SECURE_MESSAGE, 8);
        this.value = value;
        this.encryptedValue = encryptedValue;
    }

    @Override
    public String toMessageString() {
        // A value of abc gives #%#%00008;534;abc;.
        StringBuilder sb = new StringBuilder(super.toMessageString())
                .append(value)
                .append(';');
        return sb.toString();
    }

    @Override
    public String getText() {
        return toMessageString();
    }

    @Override
    public String toString() {
        return toMessageString();
    }
}
