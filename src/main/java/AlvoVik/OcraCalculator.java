/*
 * Computes an OCRA response. The suite string is parsed into the HMAC algorithm, the digit count
 * and the inputs it uses. The message is the suite bytes, one zero byte, then each used input
 * decoded from hex into a fixed-width slot, in a fixed order: counter, question, password hash,
 * session, time stamp. That message is MACed with the hex key and truncated to a zero-padded
 * decimal string. No state is kept; calculate is the entry point and the private helpers pad and
 * copy the inputs.
 */
package AlvoVik;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA one-time responses (RFC 6287, OATH challenge-response). A suite such as
 * "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1" names the HMAC function, the number of digits and the inputs;
 * the inputs are given as hex strings (counter, question, password hash, session, time stamp).
 */
final class OcraCalculator {

    private OcraCalculator() {
    }

    /**
     * The response of the suite for the key and inputs; inputs the suite does not use may be null.
     */
    static String calculate(String ocraSuite, String key, String counter, String question, String password,
                            String sessionInformation, String timeStamp) {
        // Exactly three colon-separated fields are required, for example version, crypto function
        // and data input in "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1"; any other count throws.
        String[] parts = ocraSuite.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("invalid OCRA suite: " + ocraSuite);
        }
        // Lower-casing lets the checks below match the suite whatever case it is written in.
        String cryptoFunction = parts[1].toLowerCase();
        String dataInput = parts[2].toLowerCase();

        String algorithm;
        if (cryptoFunction.contains("sha512")) {
            algorithm = "HmacSHA512";
        } else if (cryptoFunction.contains("sha256")) {
            algorithm = "HmacSHA256";
        } else {
            algorithm = "HmacSHA1";
        }
        // The digit count is the text after the last dash, so "hotp-sha1-8" gives 8; a non-numeric
        // tail throws NumberFormatException.
        int digits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

        byte[] suiteBytes = ocraSuite.getBytes();
        int counterLength = 0;
        int questionLength = 0;
        int passwordLength = 0;
        int sessionLength = 0;
        int timeLength = 0;

        if (dataInput.startsWith("c")) {
            counter = leftPad(counter, 16);
            counterLength = 8;
        }
        // The question is padded on the right, not the left, to 256 hex digits (128 bytes); a null
        // question becomes all zeros.
        if (dataInput.startsWith("q") || dataInput.contains("-q")) {
            question = rightPad(question == null ? "" : question, 256);
            questionLength = 128;
        }
        if (dataInput.contains("psha1")) {
            password = leftPad(password, 40);
            passwordLength = 20;
        } else if (dataInput.contains("psha256")) {
            password = leftPad(password, 64);
            passwordLength = 32;
        } else if (dataInput.contains("psha512")) {
            password = leftPad(password, 128);
            passwordLength = 64;
        }
        // The session size runs from "-s" to the next dash, so "-s064-t1m" gives "064", 64 bytes,
        // padded to 128 hex digits.
        int sessionIndex = dataInput.indexOf("-s");
        if (sessionIndex >= 0) {
            String size = dataInput.substring(sessionIndex + 2);
            int end = size.indexOf('-');
            sessionLength = Integer.parseInt(end < 0 ? size : size.substring(0, end));
            sessionInformation = leftPad(sessionInformation, sessionLength * 2);
        }
        if (dataInput.startsWith("t") || dataInput.contains("-t")) {
            timeStamp = leftPad(timeStamp, 16);
            timeLength = 8;
        }

        // For "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1" this is 31 suite bytes + 1 + 8 counter + 128
        // question + 20 password = 188 bytes.
        byte[] msg = new byte[suiteBytes.length + 1 + counterLength + questionLength + passwordLength + sessionLength + timeLength];
        System.arraycopy(suiteBytes, 0, msg, 0, suiteBytes.length);
        msg[suiteBytes.length] = 0;
        int pos = suiteBytes.length + 1;
        // Each copy advances by the full slot width, so later inputs keep their offsets even when
        // one decodes to fewer bytes; unused slots have width 0.
        pos = copy(msg, pos, counter, counterLength);
        pos = copy(msg, pos, question, questionLength);
        pos = copy(msg, pos, password, passwordLength);
        pos = copy(msg, pos, sessionInformation, sessionLength);
        copy(msg, pos, timeStamp, timeLength);

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
            hash = mac.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }

        // The low four bits of the last MAC byte choose where four bytes are read; masking the top
        // bit with 0x7f keeps the value non-negative.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // With 6 digits, binary 1234567890 gives 567890; a result with fewer digits gets its
        // leading zeros back in the loop below.
        int otp = binary % (int) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Integer.toString(otp));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Returns the position after the slot. With length 0 the string is never decoded, so an unused
     * input may be null.
     */
    private static int copy(byte[] msg, int pos, String hex, int length) {
        if (length > 0) {
            byte[] bytes = hexToBytes(hex);
            System.arraycopy(bytes, 0, msg, pos, Math.min(length, bytes.length));
        }
        return pos + length;
    }

    /**
     * A null input becomes all zeros; an input already at or above the length is returned
     * unchanged.
     */
    private static String leftPad(String hex, int length) {
        StringBuilder s = new StringBuilder(hex == null ? "" : hex);
        while (s.length() < length) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static String rightPad(String hex, int length) {
        StringBuilder s = new StringBuilder(hex);
        while (s.length() < length) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * Hex to bytes, without the sign byte BigInteger may add.
     */
    private static byte[] hexToBytes(String hex) {
        // The "10" prefix keeps the top byte non-zero, so leading zero bytes of the hex survive
        // and no sign byte is added; dropping that first byte leaves the hex's bytes, e.g. "00ff"
        // becomes 0x1000ff, then {0x00, 0xff}.
        byte[] withSign = new BigInteger("10" + hex, 16).toByteArray();
        byte[] bytes = new byte[withSign.length - 1];
        System.arraycopy(withSign, 1, bytes, 0, bytes.length);
        return bytes;
    }
}
