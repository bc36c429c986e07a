package contract;

import java.util.Locale;

/**
 * Brings a security type code to the one form records are keyed by.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * Trimmed and upper case; null or blank gives null.
     */
    public static String normalize(String secType) {
        if (secType == null) {
            return null;
        }
        String trimmed = secType.trim();
        return trimmed.length() == 0 ? null : trimmed.toUpperCase(Locale.US);
    }
}
