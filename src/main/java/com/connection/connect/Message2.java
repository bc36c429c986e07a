/*
 * Contract for an outgoing message's text, type, timestamp and encryption, compression and logging
 * flags; BytesProvider supplies raw bytes.
 */
package com.connection.connect;

public interface Message2 {
    void setEncrypted(boolean encrypted);
    String  encrypt(String raw);
    boolean hasBody();
    String getText();
    boolean isEncrypted();
    boolean isCompressed();
    boolean isLogged();
    long getTimestamp();
    String getMsgType();

    public static interface BytesProvider {
        byte[] getBytes2();
    }

}
