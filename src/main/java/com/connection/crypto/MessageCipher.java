package com.connection.crypto;

/**
 * One direction of the secure session: an encrypting cipher turns text into Base64 cipher text,
 * a decrypting one turns Base64 cipher text back into bytes.
 */
public interface MessageCipher {

    boolean isValid();

    byte[] decrypt(String encoded);

    String encrypt(String plain);

    default String encode(String plain) {
        return encrypt(plain);
    }
}
