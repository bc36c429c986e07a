/*
 * Handles the handshake replies dispatched by MessageParser. The KeyContext is created from the
 * connection settings at construction. A start reply initialises the context and creates the pair
 * of ciphers. Each reply type ends in one SessionCallback call, except unknown and unexpected
 * messages, which are only logged.
 */
package com.connection.message;

import com.connection.connect.ConnectionParams;
import com.connection.crypto.CipherResult;
import com.connection.crypto.CryptoFactory;
import com.connection.crypto.KeyContext;
import com.connection.crypto.MessageCipher;
import com.connection.util.AppLog;

public class SecureSessionHandler {

    public static boolean enabled = false;

    /**
     * Returns the key context, not a cipher.
     */
    public KeyContext getEncryptor() {
        return keyContext;
    }

    /**
     * Returns the same object as getCipherContext, the cipher created with false; it is null until
     * a secure start succeeds.
     */
    public MessageCipher getDecryptor() {
        return cipherContext;
    }

    public MessageCipher getCipherContext() {
        return cipherContext;
    }

    /**
     * The encrypting cipher of the pair (the one created with true).
     */
    public MessageCipher getEncoder() {
        return decryptor;
    }

    /**
     * Both ciphers stay null until handleSecureStart succeeds, and each later successful start
     * replaces them.
     */
    private MessageCipher decryptor;
    private MessageCipher cipherContext;
    private final String tag;
    private final KeyContext keyContext;
    private final SessionCallback callback;

    public SecureSessionHandler(SessionCallback callback, String tag, ConnectionParams secureConfig) {
        this.tag = tag;
        keyContext = CryptoFactory.createKeyContext(secureConfig);
        this.callback = callback;
    }

    public void handleSecureStart(MessageParser.ParsedMessage message) {
        // A negative position means the type delimiter was not found, so there is no token to
        // initialise from.
        if(message.getPosition() >= 0) {
            // The token is everything after the delimiter, e.g. abc for 8;533;abc.
            String token = message.getText().substring(message.getPosition() + message.getDelimiter().length());
            CipherResult result = keyContext.init(token);
            if(result.isSuccess()) {
                decryptor = CryptoFactory.createCipher(keyContext, true);
                cipherContext = CryptoFactory.createCipher(keyContext, false);
                // Invalid ciphers are only logged; onSecureConnect is still called.
                if(!decryptor.isValid() || !cipherContext.isValid()) {
                    AppLog.info(tag + ": Decryptor or Encryptor is not valid");
                }

                callback.onSecureConnect();
            } else {
                AppLog.error(tag + ": Cannot init CipherContext for:" + message);
                // The status from the failed init is passed on, while the other failure paths use
                // the no-argument overload.
                callback.onSecureConnectError(result.getCertificateStatus());
            }
        } else {
            AppLog.warn(tag + ": Cannot parse NS_SECURE_CONNECTION_START for:" + message);
            callback.onSecureConnectError();
        }
    }

    public void handleSecureError(MessageParser.ParsedMessage message) {
        String errorMessage = message.getFields().nextToken();
        // Only the exact text 1 lets the connection proceed; any other value reports an error.
        boolean okToProceed = "1".equals(message.getFields().nextToken());
        AppLog.error(tag + ".NS_SECURE_ERROR: " +errorMessage+"; okToProceed: "+okToProceed );
        if(okToProceed) {
            callback.onSecureConnect();
        } else {
            callback.onSecureConnectError();
        }
    }

    public void handleErrorResponse(MessageParser.ParsedMessage message) {
            // The type must be an integer, otherwise NumberFormatException escapes before
            // onSecureConnectError is called.
            int type = Integer.parseInt(message.getFields().nextToken());
            String errorMessage = message.getFields().nextToken();
            AppLog.error(tag + ": Received NS_ERROR_RESPONSE type=" + type + "  msg=" +errorMessage);
            callback.onSecureConnectError();
    }

    public void handleRedirect(MessageParser.ParsedMessage message) {
        // The address is passed to the callback exactly as read.
        String redirectAddress = message.getFields().nextToken();
        AppLog.info(tag + ": NS_SECURE_REDIRECT redirect " + redirectAddress);
        callback.onRedirect(redirectAddress);
    }

    public void handleUnknown(MessageParser.ParsedMessage message) {
        AppLog.error(tag + ": Unknown message in:" + message);
    }

    public void handleUnexpected(MessageParser.ParsedMessage message) {
        AppLog.warn(tag + ": Received NS_SECURE_MESSAGE in unexpected context:" + message);
    }
}
