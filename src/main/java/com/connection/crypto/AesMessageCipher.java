/*
 * Wraps an AES-CBC cipher keyed from a KeyExchange key block so that one instance either encrypts
 * outgoing strings or decrypts incoming ones, adding or checking a 20-byte HMAC-SHA1 tag at the
 * end. The constructor takes the client-write or server-write slices of the key block according to
 * direction. It sets `ready` only when every setup step succeeds. After each successful message,
 * the last ciphertext block is copied into chainIv and the cipher is re-initialised, so both sides
 * must process messages in the same order. Encrypt returns Base64 text, and decrypt takes Base64
 * text as input.
 */
package com.connection.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesMessageCipher implements MessageCipher {

    /**
     * Created in the constructor and re-initialised with the current chainIv after each successful
     * message.
     */
    private Cipher cipher;

    /**
     * Fixed per instance: decrypt refuses to run when this is true, and encrypt refuses when it is
     * false.
     */
    private boolean encrypting;
    /**
     * Stays false if any constructor step returns early, so both operations then log and return
     * null.
     */
    private boolean ready;

    private final KeyExchange handshake;

    /**
     * Starts as the 16-byte IV slice of the key block and is replaced by the last ciphertext block
     * of each processed message; it is also the first input to every MAC.
     */
    private byte[] chainIv;
    /**
     * 20-byte HMAC-SHA1 key taken from the key block.
     */
    private byte[] macKey;
    private byte[] aesKey;

    @Override
    public boolean isValid() {
        return ready;
    }

    /**
     * The context must really be a KeyExchange, or the cast throws ClassCastException.
     */
    AesMessageCipher(final KeyContext context, final boolean _encrypting) {
        super();
        handshake = (KeyExchange) context;

        // Each early return below leaves ready false, and may leave the key arrays or the cipher
        // null.
        if (!handshake.isInitialized()) {
            com.connection.util.AppLog.error("Error: CipherContext is not inited");
            return;
        }

        this.encrypting = _encrypting;

        chainIv = new byte[16];
        macKey = new byte[20];
        aesKey = new byte[16];

        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            com.connection.util.AppLog.error("Error: Cipher creating error");
            return;
        }

        // The encryptor takes client-side slices and the decryptor takes server-side slices; for
        // example, a decryptor's AES key is bytes 16..31.
        if (this.encrypting) { // for encrypting
            try {
                /* The key block is arranged as follows:
                 * client_write_key      bytes   0..15
                 * server_write_key      bytes  16..31
                 * client_write_IV       bytes  32..47
                 * server_write_IV       bytes  48..63
                 * client_write_MAC_key  bytes  64..83
                 * server_write_MAC_key  bytes  84..103
                 */
                System.arraycopy(handshake.getKeyBlock(), 0, aesKey, 0, 16);  // client_write_key (16)
                System.arraycopy(handshake.getKeyBlock(), 32, chainIv, 0, 16); // client_write_IV (16)
                System.arraycopy(handshake.getKeyBlock(), 64, macKey, 0, 20);  // client_write_MAC_key (20)
                this.initCipher(Cipher.ENCRYPT_MODE, aesKey);
            } catch (Exception e) {
                com.connection.util.AppLog.error("Error: Cipher init error " + e.getMessage() + " : " + e.toString());
                return;
            }

        } else { // for decrypting
            try {
                System.arraycopy(handshake.getKeyBlock(), 16, aesKey, 0, 16); // server_write_key (16)
                System.arraycopy(handshake.getKeyBlock(), 48, chainIv, 0, 16); // server_write_IV (16)
                System.arraycopy(handshake.getKeyBlock(), 84, macKey, 0, 20); // server_write_MAC_key (20)
                this.initCipher(Cipher.DECRYPT_MODE, aesKey);
            } catch (Exception e) {
                com.connection.util.AppLog.error("Error: Cipher init error");
                return;
            }
        }

        // Only reached when every step above succeeded; AES always reports a 16-byte block.
        if (cipher.getBlockSize() == 16) {
            ready = true;
        }
    }

    /**
     * Builds a fresh IvParameterSpec from chainIv on every call, so updating chainIv and then
     * calling this is what chains one message to the next.
     */
    private void initCipher(final int encryptDecryptMode, final byte[] aesKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        final IvParameterSpec advancedSpec = new IvParameterSpec(chainIv);
        final SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
        cipher.init(encryptDecryptMode, aesKeySpec, advancedSpec);
    }

    @Override
    public byte[] decrypt(final String msgToEncrypt) {
        byte[] result = null;

        // The parameter holds the Base64 ciphertext-plus-tag received from the other side.
        if (encrypting || !ready || com.connection.util.BaseUtils.isEmpty((CharSequence) msgToEncrypt)) {
            com.connection.util.AppLog.error("You try to decrypt the message with encryptor; or decryptor is inValid; or message of zero length");
            return result;
        }

        final int blockSize = cipher.getBlockSize();
        final byte[] encr = com.connection.util.BaseUtils.decodeBase64(msgToEncrypt);

        // Length of the ciphertext without its 20-byte trailing tag.
        final int len = encr.length - 20;

        // Needs at least one block plus the tag, with the ciphertext a whole number of blocks: 52
        // decoded bytes give len 32 and pass, while 40 bytes give len 20 and are rejected.
        if (encr.length < blockSize + 20 || len % blockSize != 0) {
            com.connection.util.AppLog.error("CipherContext error: decrypt(): wrong msg length");
            return result;
        }

        // The tag is checked over chainIv followed by the ciphertext before anything is decrypted,
        // so a mismatch leaves chainIv and the cipher unchanged.
        if (!verifyMac(macKey, chainIv, encr)) {
            com.connection.util.AppLog.error("CipherContext error: decrypt(): MAC mismatch");
            return result;
        }

        byte[] tempOut = new byte[len];

        int lastPosition;
        try {
            byte intermediateMessage[];
            // Rounds the scratch buffer up to a block multiple; for example, 52 bytes with block
            // 16 gives ceil(3.25) = 4 blocks, which is 64 bytes.
            if ((encr.length % blockSize) == 0) {
                intermediateMessage = new byte[encr.length];
            } else {
                intermediateMessage = new byte[(int)Math.ceil((float)encr.length / blockSize) * blockSize];
            }
            int offsetInResponse = 0;
            while (true) {
                lastPosition = cipher.update(encr, 0, len, intermediateMessage);
                if (lastPosition == 0 || lastPosition == len) {
                    break;
                }

                java.lang.System.arraycopy(intermediateMessage, 0, tempOut, offsetInResponse, lastPosition);
                offsetInResponse += lastPosition;
            }

            final byte[] lastBuf = cipher.doFinal();

            java.lang.System.arraycopy(lastBuf, 0, tempOut, offsetInResponse, lastBuf.length);
            offsetInResponse += lastBuf.length;
            // Trims to the number of plaintext bytes actually written.
            result = Arrays.copyOf(tempOut, offsetInResponse);
        } catch (Exception ex) {
            String exceptionMessage = "CipherContext error: decrypt(): decryption error: " + ex;
            com.connection.util.AppLog.error(exceptionMessage);
            // A decryption failure returns before chainIv is advanced.
            return null;
        }

        // The next IV is the last ciphertext block, just before the tag; for 52 decoded bytes that
        // is offset 52 - 20 - 16 = 16, so bytes 16..31.
        java.lang.System.arraycopy(encr, encr.length - 20 - blockSize, chainIv, 0, blockSize);

        try {
            // A failure here is only logged; the decrypted result is still returned.
            this.initCipher(Cipher.DECRYPT_MODE, aesKey);
        } catch (Exception ex) {
            com.connection.util.AppLog.error("CipherContext.decrypt: cipher reinit failed");
        }

        return result;
    }

    @Override
    public String encrypt(final String secureData) {
        String result = null;

        if (!encrypting || !ready || com.connection.util.BaseUtils.isEmpty((CharSequence) secureData)) {
            com.connection.util.AppLog.error("You try to encrypt the message with decryptor; or encryptor is inValid; or message of zero length");
            return result;
        }
        // getBytes uses the platform default charset.
        final byte[] srcBytes = secureData.getBytes();
        final int blockSize = cipher.getBlockSize();
        // pad2 is always 1..blockSize: 20 bytes give pad2 = 12 and 32 padded bytes, while 32 bytes
        // give a full extra block of 16.
        final int pad2 = blockSize - (srcBytes.length % blockSize);
        final byte[] padded = new byte[srcBytes.length + pad2];
        // Every byte is first set to the pad value, and the copy below then overwrites the prefix
        // with the message.
        Arrays.fill(padded, (byte) pad2);
        java.lang.System.arraycopy(srcBytes, 0, padded, 0, srcBytes.length);

        // The 20 bytes past the ciphertext are the slot where computeMac writes the tag.
        byte[] enBytes = new byte[padded.length + 20];

        int l = 0;
        try {
            l = cipher.update(padded, 0, padded.length, enBytes);
            cipher.doFinal();
        } catch (Exception ex) {
            com.connection.util.AppLog.error("CipherContext error: encrypt(): encryption error");
            return result;
        }

        // Requires that update produced exactly the padded input length and at least one block.
        if (l != (enBytes.length - 20) || l < blockSize) {
            com.connection.util.AppLog.error("CipherContext error: encrypt(): wrong length");
            return result;
        }
        // compute the mac
        if (!computeMac(macKey, chainIv, enBytes, l)) {
            com.connection.util.AppLog.error("CipherContext error: encrypt(): MAC calc failed");
            return result;
        }
        // The last ciphertext block, enBytes[l-16..l), becomes the IV for the next message.
        java.lang.System.arraycopy(enBytes, l - blockSize, chainIv, 0, blockSize);
        try {
            this.initCipher(Cipher.ENCRYPT_MODE, aesKey);
        } catch (Exception ex) {
            com.connection.util.AppLog.error("CipherContext.encrypt: cipher reinit failed");
        }

        // Base64 of the ciphertext followed by its tag.
        result = com.connection.util.BaseUtils.encodeBase64(enBytes);
        return result;
    }

    /**
     * Dual use: with len null it compares the computed tag against the last 20 bytes of data;
     * otherwise it writes the tag into data at offset len. The HMAC input is iv followed by all of
     * data except its final 20 bytes. Any exception yields false.
     */
    private boolean computeMac(final byte[] mkey, final byte[] iv, final byte[] data, final Integer len) {

        boolean ret = false;
        SecretKeySpec keySpec = new SecretKeySpec(mkey, "SHA1");

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            mac.update(iv);
            // Data must hold at least 20 bytes; its last 20 are the tag slot and are excluded from
            // the hash.
            byte[] dataCopy = new byte[data.length - 20];
            java.lang.System.arraycopy(data, 0, dataCopy, 0, data.length - 20);
            mac.update(dataCopy);
            byte[] macBytes = mac.doFinal();
            if (len == null) {
                // verify mac
                byte[] givenMac = new byte[20];
                java.lang.System.arraycopy(data, data.length - 20, givenMac, 0, 20);
                ret = Arrays.equals(macBytes, givenMac);
            } else {
                // replace the mac
                java.lang.System.arraycopy(macBytes, 0, data, len, 20);
                ret = true;
            }

        } catch (Exception ex) {
            com.connection.util.AppLog.error("Error during MAC generating/verification");
        }
        return ret;
    }

    private boolean verifyMac(final byte[] macKey, final byte[] chainIv, final byte[] data) {
        return computeMac(macKey, chainIv, data, null);
    }
}
