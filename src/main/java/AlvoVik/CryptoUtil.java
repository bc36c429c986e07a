/*
 * Provides RSA key building, hashing, zero padding, XOR and hex helpers. digest and sha1Hex drop
 * leading zero bytes before hashing, so BigInteger byte arrays hash the same with or without a
 * sign byte.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Low level crypto and encoding helpers.
 *
 */
final class CryptoUtil {
    static PublicKey createPublicKey(BigInteger modulus, BigInteger exponent)
        throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }

    static byte[] digest(String algorithm, byte[] input) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // Leading zero bytes are dropped first, so {0, 0, 5} and {5} give the same digest.
        messageDigest.update(stripLeadingZero(input));
        return messageDigest.digest();
    }

    /**
     * Removes leading zero bytes, such as the sign padding BigInteger adds in toByteArray().
     */
    protected static byte[] stripLeadingZero(byte[] bytes) {
        byte[] result;
        int index;
        if ((bytes.length == 0) || (bytes[0] != 0)) return bytes;
        final int length = bytes.length;
        // Moves index past every zero; an all-zero input stops at length and yields an empty
        // array.
        for (index = 1; (index < length) && (bytes[index] == 0); index++) {}
        result = new byte[length - index];
        System.arraycopy(bytes, index, result, 0, length - index);
        return result;
    }

    /**
     * Left-pads the input with zero bytes to a multiple of 16 bytes.
     */
    static byte[] padToBlockSize(byte[] input) {
        byte[] result;
        int index;    // The position in the result where the copied input begins
        // A length that is already a multiple of 16, including 0, returns the same array unpadded.
        if (input.length % 16 != 0) {
            final int inputLength = input.length;
            // Example: 20 bytes gives 20 + (16 - 4) = 32, with the input copied to positions 12
            // through 31.
            final int paddedLength = inputLength + (16 - inputLength % 16);
            result = new byte[paddedLength];
            index = paddedLength - inputLength;
            for (int i = 0; i < inputLength; i++) result[index++] = input[i];
            for (int i = paddedLength - inputLength; --i > -1; ) result[i] = 0;
        }
        else return input;
        return result;
    }

    /**
     * Both inputs must hold at least lenght bytes or indexing throws
     * ArrayIndexOutOfBoundsException; extra bytes are ignored.
     */
    protected static byte[] xor(byte[] input1, byte[] input2, int lenght) {
        byte[] result = new byte[lenght];

        for (int i = 0; i < lenght; i++) {
            result[i] = (byte) (input1[i] ^ input2[i]);
        }

        return result;
    }

    static String toHex(final byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The byte widens to a sign-extended int, yet masking after the shift keeps the right
            // nibble: 0xA5 gives 0xA and 5, printed as a5.
            hex[i * 2] = HEX_DIGITS[data[i] >>> 4 & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(hex).toLowerCase();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static String sha1Hex(String b1, String b2)
        throws UnsupportedEncodingException, NoSuchAlgorithmException {
        b1 = SrpCalculator.stripLeadingZeroHex(b1);
        // The second value's UTF-8 bytes become lowercase hex padded to at least 40 digits, then
        // pass through stripLeadingZeroHex before being appended to the first.
        b2 = toPaddedHex(b2);
        b1 += SrpCalculator.stripLeadingZeroHex(b2);
        // BigInteger adds a 0x00 sign byte when the top bit is set, which the next line removes.
        byte[] bytes = hexToBytes(b1);
        bytes = stripLeadingZero(bytes);
        return SrpCalculator.stripLeadingZeroHex(SrpCalculator.hashBytesHex("SHA-1", new byte[][]{bytes}));
    }

    private static String toPaddedHex(final String p) throws UnsupportedEncodingException {
        return String.format("%040x", new BigInteger(1, p.getBytes("UTF-8")));
    }

    static byte[] hexToBytes(final String str) {
        return new BigInteger(str, 16).toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
