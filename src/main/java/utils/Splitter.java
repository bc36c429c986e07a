package utils;

import app.StringUtils;

/**
 * Splits text at a separator: split("A,B,,C", ",") gives A, B, the empty string, C. A separator
 * at the very end gives no trailing empty item.
 */
public final class Splitter {

    private Splitter() {
    }

    public static StringList split(String text, String separator) {
        return new StringList(StringUtils.splitToStrings(text, separator).toStringArray());
    }
}
