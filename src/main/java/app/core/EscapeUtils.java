package app.core;

import java.util.Collection;

/**
 * Escaping utils to convert between various text representations.
 */
public class EscapeUtils {
    public static String escapeUnicode(String str) {
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch > 128) {
                sb.append("\\u" + Integer.toHexString(0x10000 | ch).substring(1));
                escaped = true;
            } else {
                sb.append(ch);
            }
        }
        // Returns the input instance itself when no character was escaped.
        return escaped ? sb.toString() : str;
    }

    public static String join(Collection<String> items) {
        StringBuilder b = new StringBuilder();
        for (String item : items) {
            // The separator check uses the builder's length, so leading empty items add no pipe:
            // ["", "a"] gives "a". Pipes inside items are not escaped.
            if (b.length() != 0) {
                b.append("|");
            }
            b.append(item);
        }
        return b.toString();
    }

    public static String unescapeJava(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length > 0 && chars[0] == '#') {
            // text starting with '#' is returned unchanged
            return s;
        }
        int sz = chars.length;
        // Each escape of two or more characters emits at most two, so the output never outgrows
        // the input and doubling the size leaves spare room.
        char[] out = new char[sz * 2];
        int pos = 0;
        for (int i = 0; i < sz; ) {
            char ch = chars[i++];
            if (ch == '\\') {
                ch = chars[i++];
                if (ch == 'u') {
                    // \\uxxxx
                    int code = 0;
                    for (int k = 0; k < 4; k++) {
                        ch = chars[i++];
                        switch (ch) {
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
                                code = (code << 4) + (ch - '0');
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                code = (code << 4) + (10 + ch - 'a');
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                code = (code << 4) + (10 + ch - 'A');
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    out[pos++] = (char) code;
                    continue;
                }
                switch (ch) {
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    // Unknown escapes keep their backslash, so \q stays \q and an escaped
                    // backslash stays as two backslashes.
                    default:
                        out[pos++] = '\\';
                        break;
                }
            }
            out[pos++] = ch;
        }
        return new String(out, 0, pos);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * Only null and zero length count as blank; a string of spaces is not blank.
     */
    public static boolean isBlankText(String text) {
        return text == null || text.length() == 0;
    }
}
