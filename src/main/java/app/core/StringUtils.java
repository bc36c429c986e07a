package app.core;

/**
 * Basic String utilities.
 */
public final class StringUtils {
    /**
     * Return true if provided string is null or empty.
     *
     * @param str String argument.
     * @return true if provided string is null or empty; false otherwise.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Compare two strings; treat null as low.
     *
     * @param s1 First string to compare; may be null.
     * @param s2 Second string to compare; may be null.
     * @return Integer less than, equal to, or greater than zero if first string is lower than, equal to, or greater than second.
     */
    public static int compareNullable(String s1, String s2) {
        // Null sorts before any non-null string, and two nulls compare equal.
        if (s1 == null) {
            if (s2 == null) {
                return 0;
            }
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        return s1.compareTo(s2);
    }

    /**
     * Accepts 1 up to Integer.MAX_VALUE - 1; zero, negatives and Integer.MAX_VALUE itself are
     * rejected.
     */
    public static boolean isValidCount(int count) {
        return count > 0 && count != Integer.MAX_VALUE;
    }

    /**
     * The same check on a long, e.g. a timestamp: 1 up to Long.MAX_VALUE - 1.
     */
    public static boolean isValidCount(long count) {
        return count > 0 && count != Long.MAX_VALUE;
    }
}
