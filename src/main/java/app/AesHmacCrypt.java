/*
 * Encrypts strings with AES under a key hashed from one seed, puts an HMAC-SHA256 tag in front,
 * and carries the result as URL-safe Base64 without padding or line breaks. decrypt reverses this
 * after checking the tag. Both seeds pass through deriveKey, so any non-empty string becomes a
 * 32-byte key. The WithDefaults pair take their seeds from the hardware id and the trading client
 * key and pass them in the same order, so their outputs round-trip while both sources return the
 * same values.
 */
package app;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import atws.shared.app.ClientEnvironment;
import pricing.TradingControl;

public class AesHmacCrypt {

    /**
     * Calls to encrypt or decrypt that take longer than this are logged with their duration in
     * nanoseconds; faster calls leave no trace.
     */
    private static final long TIMING_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(500); // 500 milliseconds

    /**
     * Example: "hi" gives bytes 0x68 0x69 and returns "aGk", where standard Base64 would give
     * "aGk="; the URL-safe flag also swaps '+' and '/' for '-' and '_'.
     */
    public static String encodeUtf8Base64(String source) throws UnsupportedEncodingException {
        byte[] dataB64 = encodeBase64(source.getBytes("UTF-8"));
        return new String(dataB64, "UTF-8");
    }

    public static byte[] encodeBase64(byte[] dataB64) {
        return Base64.encode(dataB64, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String decodeUtf8Base64(String source) throws UnsupportedEncodingException {
        byte[] dataB64 = source.getBytes("UTF-8");
        return new String(decodeBase64(dataB64), "UTF-8");
    }

    /**
     * Input must have been made with the same flags; decodeUtf8Base64 undoes encodeUtf8Base64 this
     * way.
     */
    public static byte[] decodeBase64(byte[] dataB64) {
        return Base64.decode(dataB64, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * The argument order matches decryptWithDefaults, which is what lets the two round-trip;
     * changing one without the other breaks decryption of values stored earlier.
     */
    public static String encryptWithDefaults(String source) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encrypt(source, getHmacSeed(), getAesSeed());
    }

    public static String decryptWithDefaults(String source) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decrypt(source, getHmacSeed(), getAesSeed());
    }

    /**
     * The output layout is [32-byte tag][ciphertext], with the tag computed over the ciphertext
     * only, so decrypt can verify before decrypting.
     */
    public static String encrypt(String source, String aesSeed, String hmacSeed) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        long start = System.nanoTime();
        byte[] aesKey = deriveKey(aesSeed);

        SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");

        // Only the algorithm is named, so the provider's default mode and padding apply; decrypt
        // uses the same string and must keep matching it.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encoded = cipher.doFinal(source.getBytes("UTF-8"));

        byte[] hmacKey = deriveKey(hmacSeed);
        SecretKeySpec key = new SecretKeySpec(hmacKey, "HMACSHA256");
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(key);

        byte[] digest = mac.doFinal(encoded);

        // Tag first, then ciphertext; decrypt relies on this order and on the tag being exactly 32
        // bytes, the SHA-256 output size.
        byte[] signatures = new byte[digest.length + encoded.length];
        System.arraycopy(digest, 0, signatures, 0, digest.length);
        System.arraycopy(encoded, 0, signatures, digest.length, encoded.length);

        String retVal = new String(Base64.encode(signatures, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));

        long stop = System.nanoTime();
        long ticks = stop - start;
        if (ticks > TIMING_THRESHOLD_NANOS) {
            LogUtils.logValue("AesHmacCrypt.encrypt took " + ticks + "ns", true);
        }
        return retVal;
    }

    /**
     * Decrypts mac + Ciphertext, which looks like:
     *    [mac bytes][ciphertext bytes]
     */
    public static String decrypt(String source, String aesSeed, String hmacSeed) throws
        UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        long start = System.nanoTime();
        // If the decoded input is shorter than 32 bytes, the second copyOfRange throws
        // IllegalArgumentException, because its start exceeds its end.
        byte[] dataB64 = Base64.decode(source, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        byte[] mac = Arrays.copyOfRange(dataB64, 0, 32);
        byte[] ciphertext = Arrays.copyOfRange(dataB64, 32, dataB64.length);

        byte[] hmacKey = deriveKey(hmacSeed);
        SecretKeySpec key = new SecretKeySpec(hmacKey, "HMACSHA256");
        Mac macObj = Mac.getInstance("HMACSHA256");
        macObj.init(key);
        // MessageDigest.isEqual compares in time that does not depend on where the first mismatch
        // lies. On a mismatch the method throws before any AES work, so a wrong HMAC seed or
        // altered data shows up as InvalidKeyException rather than as a padding error.
        if (!MessageDigest.isEqual(mac, macObj.doFinal(ciphertext))) {
            throw new InvalidKeyException("HMAC signatures does not match!");
        }

        byte[] aesKey = deriveKey(aesSeed);

        SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decoded = cipher.doFinal(ciphertext);

        long stop = System.nanoTime();
        long ticks = stop - start;
        if (ticks > TIMING_THRESHOLD_NANOS) {
            LogUtils.logValue("AesHmacCrypt.decrypt took " + ticks + "ns", true);
        }
        return new String(decoded, "UTF-8");
    }

    /**
     * Hashes the seed's UTF-8 bytes with SHA-256, giving a 32-byte key for both AES-256 and HMAC;
     * the same seed always yields the same key. A seed that LogUtils.isEmptyText reports as empty
     * is rejected with InvalidKeyException.
     */
    private static byte[] deriveKey(String str) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        if (LogUtils.isEmptyText(str)) {
            throw new InvalidKeyException("AES or HMAC seed is empty!");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = str.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        return digest.digest();
    }

    private static String getAesSeed() {
        return ClientEnvironment.getInstance().getHardwareId();
    }

    private static String getHmacSeed() {
        return TradingControl.getClientKey();
    }
}
