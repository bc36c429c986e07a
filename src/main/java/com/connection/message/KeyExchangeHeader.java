/*
 * Builds the client's key-exchange message, type 532 and version 8, from the client random and
 * public value of a KeyContext. Both values are read once in the constructor, and BigInteger is
 * immutable, so later changes to the context are not reflected. toMessageString appends them
 * Base64-encoded after the common header, preceded by a flags field and a version comparison.
 */
package com.connection.message;

import com.connection.auth2.AuthUtils;
import com.connection.connect.FixMessage;
import com.connection.connect.Message2;
import com.connection.crypto.KeyContext;
import com.connection.util.BaseUtils;

import java.math.BigInteger;

public class KeyExchangeHeader extends MessageHeader implements FixMessage, Message2 {

    private final int compareResult;
    private final BigInteger first, second;

    public KeyExchangeHeader(KeyContext keyContext) {
        super(532, 8);
        // getVersion is 8, so compareField(38, 8) returns 38; the result would be 0 only if the
        // version were 38.
        compareResult = compareField(38, getVersion());
        first = keyContext.getClientRandom();
        second = keyContext.getPublicValue();
    }

    @Override
    public String toMessageString() {
        // Output shape: the header, then flags, comparison, random and public value, each followed
        // by a semicolon. The random is fitted to 32 bytes; the public value is passed through
        // AuthUtils.stripLeadingZeros and then fitted to 128 bytes.
        StringBuilder sb = new StringBuilder(super.toMessageString())
                .append(getFlags())
                .append(';')
                .append(compareResult)
                .append(';')
                .append(BaseUtils.encodeBase64(BaseUtils.fitToLength(first.toByteArray(), 32)))
                .append(';')
                .append(BaseUtils.encodeBase64(BaseUtils.fitToLength(AuthUtils.stripLeadingZeros(second.toByteArray()), 128)))
                .append(';');
        return sb.toString();
    }

    private int getFlags() {
        // Always 0; no flag bits are set.
        int flags = 0;

        return flags;
    }

    @Override
    public String toString() {
        return toMessageString();
    }

    @Override
    public String getText() {
        return toMessageString();
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public String encrypt(String text) {
        return text;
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
}
