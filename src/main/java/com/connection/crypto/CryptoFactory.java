package com.connection.crypto;

import com.connection.connect.ConnectionParams;

/**
 * Creates the key exchange and the ciphers built on its key block.
 */
public final class CryptoFactory {

    private CryptoFactory() {
    }

    public static KeyContext createKeyContext(ConnectionParams params) {
        return new KeyExchange(params);
    }

    /**
     * @param encrypting true for the client-to-server cipher, false for the server-to-client one
     */
    public static MessageCipher createCipher(KeyContext context, boolean encrypting) {
        return new AesMessageCipher(context, encrypting);
    }
}
