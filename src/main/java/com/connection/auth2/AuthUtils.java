/*
 * Static byte-array helpers for the auth code: trimming leading zero bytes, left-padding with zero
 * 4-byte words, running session-token decoding, and parsing big-number text with logging instead
 * of throwing.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigBytes;
import java.util.Random;

public class AuthUtils {

    public static final Random RANDOM = new Random();

    /**
     * Arrays under two bytes or not starting with zero come back as the same object; otherwise a
     * new array without the zeros is returned, so {0,0,7} gives {7} and {0,0} gives an empty
     * array.
     */
    public static byte[] stripLeadingZeros(byte[] a) {
        int i = 0;
        int len = a.length;
        // drop leading zero bytes
        if (len >= 2) {
            if (a[0] == 0) {
                while (i < len && a[i] == 0) {
                    i++;
                }

                byte[] newArray = new byte[len - i];
                System.arraycopy(a, i, newArray, 0, len - i);
                a = newArray;
            }
        }
        return a;
    }

    /**
     * The token's bytes are trimmed of leading zeros before use, and the output is wrapped as a
     * non-negative number with sign 1.
     */
    public static BigBytes encryptWithToken(byte[] in, BigBytes sessionToken) throws SessionCoding.CodingException {
        byte[] secondStart = in;
        byte[] b = stripLeadingZeros(sessionToken.getBytes());
        byte[] outDecryptedString = SessionCoding.decode(secondStart, b);
        return new BigBytes(1, outDecryptedString);
    }

    /**
     * Returns null on any parse exception, logging the given message, or a default one when it is
     * empty.
     */
    public static BigBytes parseBigIntegerOrLog(String bigIntString, int radix, String error) {
        BigBytes result = null;

        try {
            result = new BigBytes(bigIntString, radix);
        } catch (Exception e) {
            AppLog.error(BaseUtils.isEmptyText(error) ? "Failed to decode BigInteger String:" + bigIntString : error);
        }

        return result;
    }

    public static byte[] padWithWordPrefix(byte[] bi) {
        return padWithZeroWords(bi, 1);
    }

    /**
     * Prepends 4 × units zero bytes: 3 input bytes with units 2 give 11 bytes, with the input
     * starting at offset 8.
     */
    public static byte[] padWithZeroWords(byte[] bi, int units) {
        byte[] target = new byte[bi.length + 4 * units];
        System.arraycopy(bi, 0, target, 4 * units, bi.length);
        return target;
    }
}
