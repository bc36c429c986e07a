/*
 * Reversible byte scrambling keyed by an 8-byte array, plus hex conversion used to store the
 * result as text. encrypt prepends four random bytes, then chains each output byte to the previous
 * one by subtraction and XOR with the key byte at that position mod 8. decrypt undoes the chain
 * and drops the first four characters. Only the low 8 bits of each character survive.
 */
package com.connection.util;

import java.util.Random;

public class ByteCipher {
    private static final Random random = new Random();

    public static byte[] encrypt(String s, byte[] xkey) {
        // The chain starts from key byte 7, which decrypt also uses as its first previous value;
        // keys shorter than 8 bytes throw.
        int prev = xkey[7];
        byte[] input = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            input[i] = (byte) s.charAt(i);
        }
        byte[] input2 = withRandomPrefix(input);
        byte[] result = new byte[input2.length];
        for (int i2 = 0; i2 < result.length; i2++) {
            prev = (byte) ((input2[i2] - prev) ^ xkey[i2 % 8]);
            result[i2] = (byte) prev;
        }
        return result;
    }

    public static String decrypt(byte[] input, byte[] xkey) {
        int p = 0;
        int len = input.length;
        StringBuffer sb = new StringBuffer(len * 2);
        byte key = xkey[7];
        while (p < len) {
            byte b = input[p];
            // Reverses encrypt's step: XOR with the key byte, then add the previous cipher byte,
            // which becomes the next key.
            byte d = (byte) ((b ^ xkey[p % 8]) + key);
            key = b;
            sb.append((char) d);
            p++;
        }
        sb.delete(0, 4);
        return sb.toString();
    }

    private static byte[] withRandomPrefix(byte[] bytes) {
        byte[] prefix = new byte[4];
        fillRandom(prefix);
        byte[] result = new byte[(bytes.length + 4)];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(bytes, 0, result, 4, bytes.length);
        return result;
    }

    /**
     * Fills four bytes from each random int, lowest byte first; a final group shorter than four
     * uses only the low bytes.
     */
    public static void fillRandom(byte[] buf) {
        int i = 0;
        int len = buf.length;
        while (i < len) {
            int rnd = random.nextInt();
            int n = Math.min(len - i, 4);
            while (true) {
                int remaining = n;
                n = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                buf[i] = (byte) rnd;
                i++;
                rnd >>= 8;
            }
        }
    }

    public static byte[] hexToBytes(String s) {
        byte[] result = null;
        if (s != null && s.length() >= 2) {
            // A trailing odd hex digit is ignored, and strings shorter than two characters give
            // null.
            int len = s.length() / 2;
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = (byte) Integer.parseInt(s.substring(i * 2, (i * 2) + 2), 16);
            }
        }
        return result;
    }

    public static String bytesToHex(byte[] input) {
        if (input == null) {
            return null;
        }
        int i = 0;
        int len = input.length;
        StringBuffer o = new StringBuffer(len);
        int length = input.length;
        while (i < length) {
            if ((input[i] & 255) < 16) {
                o.append('0');
            }
            o.append(Integer.toHexString(input[i] & 255));
            i++;
        }
        return o.toString().toUpperCase();
    }
}
