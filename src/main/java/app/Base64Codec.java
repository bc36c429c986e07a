/*
 * Standard Base64 with '=' padding, converting byte arrays through a 65-entry alphabet and a
 * 256-entry reverse table built once at class load. decode first drops every byte outside the
 * alphabet, so padding, whitespace and line breaks are ignored. The String helpers convert with
 * the platform default charset.
 */
package app;

/**
 * Provides Base64 encoding and decoding.
 */
@SuppressWarnings({"AssignmentToForLoopParameter"})
public class Base64Codec {

    private static final byte[] ALPHABET;
    private static final int[] DECODE_TABLE;

    public static String encodeString(String str) {
        return new String(encode(str.getBytes()));
    }

    public static String decodeString(String str) {
        return new String(decode(str.getBytes()));
    }
    
    public static byte[] encode(byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("Cannot encode null");
        }

        // Four output characters for each started group of three input bytes: 4 bytes give
        // (4+2)/3*4 = 8.
        byte[] output = new byte[(input.length + 2) / 3 * 4];

        byte b1, b2, b3;

        for (int inPointer = 0, outPointer = 0; inPointer < input.length; inPointer += 3) {

            b1 = input[inPointer];
            int pads;
            if (inPointer + 1 < input.length) {
                b2 = input[inPointer + 1];
                if (inPointer + 2 < input.length) {
                    b3 = input[inPointer + 2];
                    pads = 0;
                } else {
                    b3 = 0;
                    pads = 1;
                }
            } else {
                b2 = 0;
                b3 = 0;
                pads = 2;
            }

            byte c1 = ALPHABET[(b1 & 0xFC) >> 2];
            byte c2 = ALPHABET[( ((b1 & 0x3) << 4) | ((b2 & 0xF0) >> 4) )];
            byte c3 = ALPHABET[( ((b2 & 0x0F) << 2) | ((b3 & 0xC0) >> 6) )];
            byte c4 = ALPHABET[b3 & 0x3F];

            output[outPointer++] = c1;
            output[outPointer++] = c2;
            // Example: the single byte 'M' (0x4D) gives "TQ==". c1 comes from its top six bits, c2
            // from its last two bits followed by zeros, and both tail slots become padding.
            output[outPointer++] = (pads < 2) ? c3 : (byte) '=';
            output[outPointer++] = (pads < 1) ? c4 : (byte) '=';
        }

        return output;
    }

    public static byte[] decode(byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("Cannot decode null");
        }

        byte[] inputClone = new byte[input.length];
        System.arraycopy(input, 0, inputClone, 0, inputClone.length);

        // Keep only alphabet characters (table value < 64); padding and other characters are skipped.
        int length = 0;
        for (int i = 0; i < input.length; i++) {
            // Bytes are signed, so the >= 0 test keeps values 0x80 and above from indexing the
            // table with a negative number.
            if ((input[i] >= 0) && (DECODE_TABLE[input[i]] < 64)) {
                inputClone[length++] = input[i];
            }
        }

        byte[] output;
        int endingChars = length % 4;

        int outputLength = (length / 4) * 3;
        // Two leftover characters carry one byte and three carry two; for example "TQ" decodes to
        // one byte.
        outputLength += (endingChars == 2) ? 1 : (endingChars == 3) ? 2 : 0;

        output = new byte[outputLength];

        byte b1, b2, b3, b4;

        for (int inPointer = 0, outPointer = 0; inPointer < length; inPointer += 4) {
            b1 = inputClone[inPointer];
            // Missing positions take '=', whose table value 64 only feeds bits that the length
            // checks below never write.
            b2 = (inPointer + 1 < length) ? inputClone[inPointer + 1] : (byte) '=';
            b3 = (inPointer + 2 < length) ? inputClone[inPointer + 2] : (byte) '=';
            b4 = (inPointer + 3 < length) ? inputClone[inPointer + 3] : (byte) '=';

            int i1 = DECODE_TABLE[b1];
            int i2 = DECODE_TABLE[b2];
            int i3 = DECODE_TABLE[b3];
            int i4 = DECODE_TABLE[b4];

            // The byte casts drop whatever bits the shifts push above eight.
            output[outPointer++] = (byte) ( (i1 << 2) | (i2 >> 4) );
            // These checks stop the last group from writing past the computed length.
            if (outPointer < output.length) {
                output[outPointer++] = (byte) ( (i2 << 4) | (i3 >> 2) );
            }
            if (outPointer < output.length) {
                output[outPointer++] = (byte) ( (i3 << 6) | i4 );
            }
        }

        return output;
    }

    static {
        // '=' sits at index 64, so the table maps it to 64 like every non-alphabet byte, which
        // lets decode treat values below 64 as data.
        ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();
        DECODE_TABLE = new int[256];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = 64;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
    }
}
