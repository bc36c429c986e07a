package app;

import app.i18n.AppStrings;
import app.login.UserCredentials;
import app.storage.CloudStorage;
import com.connection.util.ByteCipher;
import contract.SecType;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class StringUtils {
    private static final Hashtable replacements = new Hashtable();

    /**
     * Removes all non-overlapping occurrences of "what"
     * from the StringBuffer "buf",
     * by constantly invoking buf.delete(...).
     * <p/>
     * Does change given String buffer
     */
    public static void removeAll(StringBuffer buf, String what) {
        int len = what.length();
        int pos = 0;
        while ((pos = indexOf(buf, what, pos)) != -1) {
            buf.delete(pos, pos + len);
        }
    }

    /**
     * Create new string by replaces all non-overlapping occurrences of "what"
     * with "repl", by constantly invoking StringBuffer.insert(...) and
     * StringBuffer.delete(...).
     */
    public static String replaceAll(String str, String what, String repl) {
        StringBuffer sb = new StringBuffer(str);
        replaceAll(sb, what, repl);
        return sb.toString();
    }

    /**
     * Replaces all non-overlapping occurrences of "what"
     * with "repl", by constantly invoking StringBuffer.insert(...) and
     * StringBuffer.delete(...).
     * <p/>
     * Does change original string
     */
    public static void replaceAll(StringBuffer sb, String what, String repl) {
        int len = what.length();
        int pos = 0;
        while ((pos = indexOf(sb, what, pos)) != -1) {
            sb.delete(pos, pos + len);

            if (LogUtils.isNotEmpty(repl)) {
                sb.insert(pos, repl);
                // resume where a match can no longer lie wholly inside the inserted text
                pos += Math.max(0, repl.length() - len + 1);
            }
        }
    }

    /**
     * Starting at the position start, do a lookup and return
     * the index of the first occurrence of b in a, or -1 if b
     * is not contained in a. Modified version if String.indexOf(..)
     * but for StringBuffer
     */
    public static int indexOf(StringBuffer a, String b, int start) {
        int lenA = a.length();
        int lenB = b.length();

        for (int i = start; i < lenA; i++) {
            boolean found = true;
            for (int j = 0, k = i; j < lenB; j++) {
                if (k >= lenA) {
                    found = false;
                    break;
                }
                if (a.charAt(k++) != b.charAt(j)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Splits the string "a" into components, separated by "splitter",
     * and returns the components in a string Vector. The splitter
     * must be >= 1 chars long.
     * <p/>
     * Ex: splitToStrings("a\nb\ncd\nef", "\n") returns ["a","b","cd","ef"]
     *
     * @param a        args
     * @param splitter splitter string
     * @return split results
     */
    public static StringVector splitToStrings(String a, String splitter) {
        int lenS = splitter.length();
        int lenA = a.length();
        int index = 0;
        StringVector ret = new StringVector();

        while (index < lenA) {
            int pos = a.indexOf(splitter, index);
            if (pos == -1) {
                ret.appendString(a.substring(index));
                index = lenA;
            } else {
                ret.appendString(a.substring(index, pos));
                index = pos + lenS;
            }
        }
        return ret;
    }


    /**
     * Splits the string "a" into components, separated by "splitter",
     * and returns the components in a list. The splitter
     * must be >= 1 chars long.
     * <p/>
     * Ex: splitToList("a\nb\ncd\nef", "\n") returns ["a","b","cd","ef"]
     *
     * @param a        args
     * @param splitter splitter string
     * @return split results
     */
    public static List<String> splitToList(String a, String splitter) {
        int lenS = splitter.length();
        int lenA = a.length();
        int index = 0;
        List<String> ret = new ArrayList<>();

        while (index < lenA) {
            int pos = a.indexOf(splitter, index);
            if (pos == -1) {
                ret.add(a.substring(index));
                index = lenA;
            } else {
                ret.add(a.substring(index, pos));
                index = pos + lenS;
            }
        }
        return ret;
    }


    /**
     * Concatenates the non-null objects in the given order.
     */
    public static String concat(Object o1, Object o2) {
        return concat(o1, o2, null);
    }

    public static String concat(Object o1, Object o2, Object o3) {
        StringBuffer sb = new StringBuffer();
        if (o1 != null) {
            sb.append(o1);
        }
        if (o2 != null) {
            sb.append(o2);
        }
        if (o3 != null) {
            sb.append(o3);
        }
        return sb.toString();
    }

    /**
     * @param o1 object
     * @param o2 object
     * @return String  concatenation of passed objects
     */
    public static String concat(Object o1, Object o2, Object o3, Object o4) {
        return concat(o1, o2, o3, o4, null);
    }

    /**
     * @param o1 o1
     * @param o2 o2
     * @param o3 o3
     * @param o4 o4
     * @param o5 o5
     * @return String  concatenation of passed objects
     */
    public static String concat(Object o1, Object o2, Object o3, Object o4, Object o5) {
        return concat(o1, o2, o3, o4, o5, null);
    }

    /**
     * @param o1 o1
     * @param o2 o2
     * @param o3 o3
     * @param o4 o4
     * @param o5 o5
     * @param o6 o6
     * @return String  concatenation of passed objects
     */
    public static String concat(Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5,
                                Object o6) {
        return concat(o1, o2, o3, o4, o5, o6, null);
    }

    /**
     * Concat function for 7 objects.
     * Non-null objects are concatenated in provided order
     *
     * @param o1 object 1
     * @param o2 o2
     * @param o3 o3
     * @param o4 o4
     * @param o5 o5
     * @param o6 o6
     * @param o7 o7
     * @return String concatenation of all arguments
     */
    public static String concat(Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5,
                                Object o6,
                                Object o7) {
        StringBuilder sb = new StringBuilder();
        if (o1 != null) {
            sb.append(o1);
        }
        if (o2 != null) {
            sb.append(o2);
        }
        if (o3 != null) {
            sb.append(o3);
        }
        if (o4 != null) {
            sb.append(o4);
        }
        if (o5 != null) {
            sb.append(o5);
        }
        if (o6 != null) {
            sb.append(o6);
        }
        if (o7 != null) {
            sb.append(o7);
        }
        return sb.toString();
    }

    /**
     * Creates the following reference string: <conid>+'@'+strInstance,
     * or just <conid> when strInstance is empty
     */
    public static String withQualifier(int conid, String strInstance) {
        return LogUtils.isEmpty(strInstance) ? String.valueOf(conid) : String.valueOf(conid) +
                '@' +
                strInstance;
    }

    /**
     * Replaces every RECORD_SEPARATOR (0x1E) char that separates the parts of the input with a
     * space.
     */
    public static String replaceInputSeparator(String str) {
        return LogUtils.isEmpty(str) ? str : str.replace('\u001e', ' ');
    }

    /**
     * As splitToStrings, but a null string gives an empty vector and an empty splitter splits at
     * the default separator, ";".
     */
    public static StringVector splitToVector(String a, String splitter) {
        if (LogUtils.isEmpty(a)) {
            return new StringVector();
        }
        return splitToStrings(a, LogUtils.isEmpty(splitter) ? ";" : splitter);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !LogUtils.isEmpty(text);
    }

    public static boolean equalsNullSafe(Object lhs, Object rhs) {
        return LogUtils.areEqual(lhs, rhs);
    }

    public static String replaceSeparator(String str) {
        // replacing RECORD_SEPARATOR (0x1E) char with locale relative
        // DecimalFormatSymbols.getInfinity()
        String infinitySymbol = DecimalFormatSymbols.getInstance().getInfinity();
        if (!LogUtils.isEmpty(str) &&
                !str.contains(infinitySymbol) &&
                str.indexOf('\u001e') > -1) {
            str = str.replaceFirst(String.valueOf('\u001e'), infinitySymbol);
        }
        return str;
    }

    /**
     * Apply the text replacements defined within this class.
     *
     * @param sNativeText native text
     * @param side        side string
     * @return updated text
     */
    public static String applyReplacements(String sNativeText, char side) {
        if ('S' == side && !LogUtils.isEmpty(sNativeText)) {
            StringBuffer sb = new StringBuffer();

            int replaceFrom = -1;
            int copyFrom = 0;
            while (copyFrom >= 0) {
                Enumeration enumeration = replacements.keys();
                String replaceText = null;
                while (enumeration.hasMoreElements()) {
                    String buySellText = (String) (enumeration.nextElement());
                    int nextOffset = sNativeText.indexOf(buySellText, copyFrom);
                    if (replaceFrom == -1 || (nextOffset >= 0 && nextOffset < replaceFrom)) {
                        replaceFrom = nextOffset;
                        replaceText = buySellText;
                    }
                }
                if (replaceFrom >= 0) {
                    sb.append(sNativeText.substring(copyFrom, replaceFrom));
                    sb.append(replacements.get(replaceText));
                    copyFrom = replaceFrom + replaceText.length();
                    replaceFrom = -1; // reset to lookup again
                } else {
                    sb.append(sNativeText.substring(copyFrom));
                    copyFrom = -1; // stop
                }
            }

            return sb.toString();
        } else {
            return sNativeText;
        }
    }

    /**
     * Returns pretty string representation
     * (i.e. converts string representation back to real string).
     * Each escape sequence followed by two hex digits
     * is converted back into the character with that code.
     *
     * @param s string
     * @return unescaped string
     */
    public static String unescape(String s) {
        final String escape = "";
        if (escape.isEmpty()) {
            // The escape sequence is blank here: splitting at it would never end (the study
            // config's names hung the reader thread), so the text is taken as it is.
            return s;
        }
        StringVector parts = splitToStrings(s, "");

        boolean startsWithEscape = s.startsWith("");

        StringBuffer sb = new StringBuffer(s.length());

        int size = parts.size();
        for (int idx = 0; idx < size; ++idx) {
            String next = parts.getString(idx);
            if (idx > 0 || startsWithEscape) {
                if (next.length() >= 2) {
                    char c = (char) ((Character.digit(next.charAt(0), 16) << 4)
                            | Character.digit(next.charAt(1), 16));
                    sb.append(c);
                    sb.append(next.substring(2));
                } else {
                    sb.append(next);
                }
            } else {
                sb.append(next);
            }
        }
        return sb.toString();
    }

    /**
     * For futures shortDesc1 contains long description with expiry, but without short symbol
     * so make short description from shortDesc1
     *
     * @param secType      SecType
     * @param shortDesc1   description
     * @return short description
     */
    public static String extractShortDescription(String secType, String shortDesc1) {
        String res = null;
        if (SecType.FUTURE.matchesCode(secType) && LogUtils.isNotEmpty(shortDesc1)) {
            int pos = shortDesc1.indexOf("(");
            if (pos >= 0 && shortDesc1.endsWith(")")) {
                try {
                    res = shortDesc1.substring(0, pos).trim();
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.logError("Failed to parse short description1=" + shortDesc1, e);
                }
            }
        }
        return res;
    }

    public static final String[] maskedWords = new String[]{"", "", "mobile", "acme", "markets"};

    public static String maskSensitiveWords(String text) {
        String s = text.toLowerCase();
        for (int i = 0; i < maskedWords.length; i++) {
            String word = maskedWords[i];
            int len = word.length();
            int len2 = s.indexOf(word);
            if (len2 != -1) {
                String asterisks = "";
                for (int j = 0; j < len; j++) {
                    asterisks += "*";
                }
                s = s.substring(0, len2) + asterisks + s.substring(len2 + len);
            }
        }
        return s;
    }

    /**
     * Easy way to insert "\n" symbol to get more symmetrical strings.
     * <p/>
     * [Some Long String Case] will be formated like [Some Long\nString Case]
     */
    public static String wrapText(String s, int maxLen) {
        if (LogUtils.isNotEmpty(s)) {
            int len = s.length();
            if (len > maxLen) {
                int mid = len / 2;
                int within3 = s.indexOf(' ', mid);
                int within5 = s.lastIndexOf(' ', mid);

                if (within3 == -1) {
                    if (within5 != -1) {
                        s = replaceWithNewline(s, within5);
                    }
                } else if (within5 == -1) {
                    if (within3 != -1) {
                        s = replaceWithNewline(s, within3);
                    }
                } else {
                    // Chose nearest to the middle space
                    int dif5 = mid - within5;
                    int dif3 = within3 - mid;
                    int replacable = dif5 >= dif3 ? within3 : within5;

                    s = replaceWithNewline(s, replacable);
                }
            }
        }
        return s;
    }

    private static String replaceWithNewline(String s, int point) {
        return s.substring(0, point) + '\n' + s.substring(point + 1);
    }

    /**
     * Obfuscate any string using simple scramble.
     */
    public static String obfuscate(String string) {
        if (!LogUtils.isEmpty(string)) {
            if (UserCredentials.isPlainLogin(string)) {
                return CloudStorage.encodeToLetters(string);
            } else {
                return scramble(string);
            }
        }
        return string;
    }

    /**
     * Warning: lossy conversion in this string to string
     */
    public static String scramble(String str) {
        if (LogUtils.isEmpty(str)) {
            return str;
        }

        if (str.length() > "".length()) {
            LogUtils.logFailure("encrypt: too long string");
            return str;
        }
        StringBuffer sbEncoded = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            sbEncoded.append((char) ((str.charAt(i) ^ "".charAt(i)) % 26 + 'a'));
        }
        return sbEncoded.toString();
    }

    private static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (((int) data[i] ^ (int) key[i % (key.length)]) & 0xFF);
        }
        return out;
    }

    public static byte[] xorBytesDefault(byte[] value) {
        return xorBytes(value, "".getBytes());
    }

    /**
     * Encodes string with mac
     *
     * @param s string to be encoded
     * @return null if params are incorrect otherwise encoded string
     */
    public static String encryptWithMac(String s) {
        String ret = null;
        if (s != null) {
            DeviceIdentity di = DeviceIdentity.getInstance();
            if (di == null) {
                LogUtils.logFailure("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
            } else {
                byte[] b = ByteCipher.encrypt(s.intern(), di.getSerial().getBytes());
                ret = ByteCipher.bytesToHex(b);
            }
        }
        return ret;
    }

    /**
     * Decodes string with mac
     *
     * @param sCypherText string to be decoded
     * @return null if string to be decoded is null or cannot be decoded otherwise decoded string
     */
    public static String decryptWithMac(String sCypherText) {
        String ret = null;
        if (sCypherText != null) {
            byte[] cypherBytes = ByteCipher.hexToBytes(sCypherText);
            DeviceIdentity di = DeviceIdentity.getInstance();

            if (di == null) {
                LogUtils.logFailure("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
            } else if (cypherBytes != null) {
                ret = ByteCipher.decrypt(cypherBytes, di.getSerial().getBytes());
            }
        }
        return ret;
    }

    public static String removeNewlines(String content) {
        String result;
        if (LogUtils.isNotEmpty(content)) {
            result = content.replace("", "").replace("\n", "");
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Checks whether the second pipe-separated field of any comma-separated part contains the marker
     */
    public static boolean hasPipeField(final String line) {
        // check pipe field
        final String[] split = line.split(",");
        for (final String part : split) {
            final String pipeFields[] = part.split("\\|");
            if (pipeFields.length > 1) {
                if (pipeFields[1].contains("")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * return first prefix
     */
    public static String firstMatchingPrefix(final List<String> list) {
        String result = null;
        // check pipe field
        if (!LogUtils.isEmpty(list)) {
            for (final String line : list) {
                if (hasPipeField(line)) {
                    final String[] split = line.split("\\|");
                    result = split.length > 0 ? split[0] : null;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Replaces 0x1Bxxxx  by char having hex code xxxx
     */
    public static String decodeHexEscapes(String str) {
        char[] sourceArray = str.toCharArray();
        if (sourceArray.length <= 0 || sourceArray[0] != '#') { // strings starting with # are left as is
            char[] targetArray = new char[sourceArray.length * 2];
            int targetOffset = 0;
            int sourceOffset = 0;
            for (int sourceEnd = sourceArray.length + sourceOffset; sourceOffset < sourceEnd; ) {
                char c = sourceArray[sourceOffset++];
                if (c == '\u001b') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        char chx = sourceOffset < sourceEnd ? sourceArray[sourceOffset++] : 0;
                        switch (chx) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + chx - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + (10 + chx - 'a');
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + (10 + chx - 'A');
                                break;
                            default:
                                LogUtils.logFailure("Malformed 0x1Bxxxx encoding:" + str);
                                return str;
                        }
                    }
                    targetArray[targetOffset++] = (char) value;
                } else {
                    targetArray[targetOffset++] = c;
                }
            }
            str = new String(targetArray, 0, targetOffset);
        }

        return str;
    }

    static public String escapeNonAscii(String s) {
        boolean needToEscape = false;
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 128) {
                temp.append(ch);
            } else {
                needToEscape = true;
                String hex = Integer.toHexString(ch | 0x10000).substring(1);
                temp.append("" + hex);
            }
        }
        if (needToEscape) {
            s = temp.toString();
        }
        return s;
    }

    /**
     * Replaces each occurrence of the given string with its encoded form
     */
    public static String replaceEncrypted(String str, String toBeReplaced) {
        if (!LogUtils.isEmpty(str) && !LogUtils.isEmpty(toBeReplaced)) {
            str = str.replace(toBeReplaced, CloudStorage.encodeToLetters(toBeReplaced));
        }
        return str;
    }

    public static boolean hasNonPrintable(String msg) {
        if (!LogUtils.isEmpty(msg)) {
            for (int i = 0, len = msg.length(); i < len; i++) {
                char ch = msg.charAt(i);
                if (ch >= 128 || ch <= 0x1F) {
                    return true;
                }
            }
        }
        return false;
    }

    static {
        replacements.put(AppStrings.translate(AppStrings.BUY), AppStrings.translate(AppStrings.SELL));
        replacements.put(AppStrings.translate(AppStrings.SELL), AppStrings.translate(AppStrings.BUY));
    }

    final public static char[] DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9'
    };
}
