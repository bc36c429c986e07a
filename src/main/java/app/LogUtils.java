package app;

import com.connection.util.BaseUtils;
import com.connection.util.LogSink;
import com.connection.util.StatusCodeWithFlag;
import java.util.ArrayList;
import java.util.List;
import marketdata.Bitmask;
import marketdata.ColumnIds;
import messages.core.FixTags;
import pricing.ErrorReason;

public class LogUtils extends BaseUtils {
    public static boolean verbose;
    public static boolean multiLine;

    public static void logValue(String text, boolean override) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.log(text, override);
    }

    public static void logMessage(String text) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.log(text);
    }

    public static boolean isRecording() {
        LogSink logger = AsyncLogger.getFullLogger();
        return logger != null && logger.isRecording();
    }

    public static void logRecord(String text) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.record(text);
    }

    public static boolean isVerbose() {
        LogSink logger = AsyncLogger.getFullLogger();
        return logger != null && logger.isVerbose();
    }

    public static void logVerbose(String text) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.verbose(text);
    }

    public static void logError(String text, Throwable e) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.error(text, e);
    }

    public static void logError(String text) {
        logError(text, null);
    }

    public static void logFailure(String text) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.failure(text);
    }

    public static void logEvent(StatusCodeWithFlag event) {
        if (event == null) {
            LogUtils.logFailure(ErrorReason.unknownError.getMessage());
        } else {
            LogUtils.logFailure(event.getMessage());
        }
    }

    public static void logException(Exception e) {
        LogSink logger = AsyncLogger.getFullLogger();
        if (logger != null) logger.exception(e);
    }

    public static CharSequence nullToEmpty(CharSequence text) {
        return text == null ? "" : text;
    }

    public static boolean equalsIgnoreEmpty(String text1, String text2) {
        if (isEmptyText(text1)) return isEmptyText(text2);
        else return text1.equalsIgnoreCase(text2);
    }

    public static boolean isZero(double val) {
        return val == 0
                || val == 0 // -0.0 == 0.0 but unexpectedly not -0.0 < 0.0 ...
                || val == -0.0; // ...and not 0.0 < -0.0
    }

    public static boolean isNullOrZero(Double val) {
        return val == null || isZeroOrMaxValue(val);
    }

    public static boolean isZeroOrMaxValue(double val) {
        return isZero(val) || val == Double.MAX_VALUE;
    }

    public static boolean isZeroOrMaxLong(long val) {
        return val == 0 || val == Long.MAX_VALUE;
    }

    public static String join(List list, String separator) {
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                if (sb.length() > 0) sb.append(separator);
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    public static String capitalize(String text) {
        if (isEmptyText(text)) {
            text = "";
        } else {
            char c = text.charAt(0);
            if (!Character.isUpperCase(c)) {
                text = Character.toUpperCase(c) + text.substring(1);
            }
        }
        return text;
    }

    public static boolean orDefault(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int orDefault(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Double toDouble(Integer value) {
        return value != null ? value.doubleValue() : null;
    }

    public static Integer toInteger(Double value) {
        if (value == null) return null;
        else {
            if (value != Math.floor(value) || Double.isInfinite(value)) {
                logFailure("Cannot safely convert double to integer without precision loss, d=" + value);
            }
            return (int) (double) value;
        }
    }

    /**
     * Format message to user-friendly format.
     */
    public static String formatMessage(String inMessage) {
        List formattedPairs = new ArrayList(); // String[3]
        int maxLen1 = 0;
        int maxLen2 = 0;

        String[] nameValuePairs = inMessage.split("\u0001");
        for (String nameValue : nameValuePairs) {
            String[] pair = nameValue.split("=", 2);
            if (pair.length > 1) {
                String name = pair[0];
                String value = pair[1];
                try {
                    int idFix = Integer.parseInt(name);
                    FixTags.FixTag tag = FixTags.findTagById(idFix);
                    if (tag != null) {
                        String fieldName = tag.getName();
                        maxLen1 = Math.max(maxLen1, name.length());
                        maxLen2 = Math.max(maxLen2, fieldName.length());

                    	if (tag.equals(FixTags.extendedDataFlags)) {
                    		value = value + " " + describeBits(value);
                    	}
                        formattedPairs.add(new String[]{name, fieldName, value});
                    } else {
                        formattedPairs.add(new String[]{name, "", value});
                    }
                }
                catch (NumberFormatException ex) {
                    logFailure("Incoming message is malformed. Cannot convert it to user-friendly format for logging.");
                    return null;
                }
            } else {
                if (nameValue.contains("=")) {
                    formattedPairs.add(new String[]{pair[0], "", "null"});
                } else {
                    formattedPairs.add(new String[]{nameValue});
                }
            }
        }

        return buildTable(maxLen1, maxLen2, formattedPairs);
    }
    
	public static String describeBits(String bits) {
		StringBuffer buf = new StringBuffer();
		List<Integer> list = Bitmask.toIndices(Bitmask.fromBase64(bits));
		for (Integer i : list) {
			String name = ColumnIds.nameOf(i);
			buf.append("[").append(i).append("=").append(name != null ? name : "UNKNOWN").append("] ");
		}
		return list.size() > 0 ? buf.toString() : "no bits setted";
	}

    private static String buildTable(int maxLen1, int maxLen2, List<String[]> formattedPairs) {
        StringBuilder result = new StringBuilder(multiLine ? "\n" : "");
        for (String[] pair : formattedPairs) {
            if (pair.length == 3) {
                String name = pair[0];
                String fieldName = pair[1];
                String value = pair[2];
                name = multiLine ? padLeft(name, maxLen1) : name;
                fieldName = multiLine ? padLeft(fieldName, maxLen2) : fieldName;
                String arrow = multiLine ? " " : isNotEmpty(pair[1]) ? "|" : "";
                result
                        .append(multiLine ? fieldName : name).append(arrow)
                        .append(multiLine ? name : fieldName)
                        .append(multiLine ? " = " : "=")
                        .append(value)
                        .append(multiLine ? "\n" : "\u0001");
            } else {
                result.append(pair[0]);
            }
        }
        return result.toString();
    }

    public static String padLeft(String text, int newLength) {
        StringBuilder result = new StringBuilder();
        int oldLength = text.length();
        for (int i = oldLength; i < newLength; i++) {
            result.append(" ");
        }
        result.append(text);
        return result.toString();
    }


    public static boolean formatEnabled;

    public static void log(String text) {
        logMessage(text);
    }

    public static void log(String text, boolean override) {
        logValue(text, override);
    }

    public static void info(String text) {
        logMessage(text);
    }

    public static void logInfo(String text) {
        logMessage(text);
    }

    public static void debug(String text) {
        logRecord(text);
    }

    public static void logDebug(String text) {
        logRecord(text);
    }

    public static void trace(String text, boolean override) {
        if (isVerbose()) logValue(text, override);
    }

    public static boolean extLogEnabled() {
        return isVerbose();
    }

    public static void err(String text) {
        logFailure(text);
    }

    public static void error(String text) {
        logFailure(text);
    }

    public static void error(String text, Throwable e) {
        logError(text, e);
    }

    public static void warning(String text) {
        logFailure(text);
    }

    public static void logWarning(String text) {
        logFailure(text);
    }

    // ---- null-safe comparisons

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean areEqual(CharSequence s1, CharSequence s2) {
        return s1 == null ? s2 == null : s2 != null && s1.toString().equals(s2.toString());
    }

    public static boolean equals(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean equalsSafe(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean equalsValue(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean isEqual(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean isEqualTo(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean isSame(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean isSameValue(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    /**
     * True when both are the same non-null class; a subclass does not count.
     */
    public static boolean isSameClass(Class<?> c1, Class<?> c2) {
        return c1 != null && c1 == c2;
    }

    public static boolean isSameId(Long id1, Long id2) {
        return areEqual(id1, id2);
    }

    public static boolean safeEquals(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean sameValue(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean equalValues(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static boolean equalValues(long l1, long l2) {
        return l1 == l2;
    }

    public static boolean isSameAccount(Object account1, Object account2) {
        return areEqual(account1, account2);
    }

    public static boolean isNonEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean sameAccount(Object account1, Object account2) {
        return areEqual(account1, account2);
    }

    public static boolean sameAccountItem(Object item1, Object item2) {
        return areEqual(item1, item2);
    }

    /**
     * True when the selected account is the given account itself, false when a child of it
     * has been picked instead.
     */
    public static boolean isDescendantOf(Object account, Object selected) {
        return areEqual(account, selected);
    }

    public static boolean sameElements(java.util.Set<?> set1, java.util.Set<?> set2) {
        return areEqual(set1, set2);
    }

    public static boolean equalsText(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean isSameText(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean isSameAs(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean sameText(CharSequence s1, CharSequence s2) {
        return areEqual(s1, s2);
    }

    public static boolean sameString(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean stringsEqual(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsString(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsStrings(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsStrict(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsType(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsLayout(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean codeMatches(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean matches(Object s1, Object s2) {
        return areEqual(s1, s2);
    }

    public static boolean matchesFlag(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean matchesKey(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean isSubType(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean isVersion(String s1, String s2) {
        return areEqual(s1, s2);
    }

    public static boolean equalsOrEmpty(String s1, String s2) {
        return areEqual(nullToEmpty(s1), nullToEmpty(s2));
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static boolean equalsIgnoreCaseSafe(String s1, String s2) {
        return equalsIgnoreCase(s1, s2);
    }

    public static boolean isPlaceholder(String text, String placeholder) {
        return text != null && text.trim().equalsIgnoreCase(placeholder);
    }

    /**
     * True when the text is the given zero text or parses to a zero number.
     */
    public static boolean isZeroValue(String text, String zero) {
        if (areEqual(text, zero)) return true;
        try {
            return text != null && isZero(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- emptiness

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** For collections the callers mean an empty one too; BaseUtils' Object form counts only null and "". */
    public static boolean isNullOrEmpty(java.util.Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyList(java.util.Collection<?> list) {
        return isEmpty(list);
    }

    public static boolean isEmptyVector(java.util.Collection<?> vector) {
        return isEmpty(vector);
    }

    public static boolean isEmptyResult(java.util.Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isEmptyArray(org.json.JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNotEmptyText(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Whether every bit of the token type is set in the mask; false when either is missing.
     */
    public static boolean containsTokenType(Integer type, Integer mask) {
        return type != null && mask != null && (mask.intValue() & type.intValue()) == type.intValue();
    }

    public static boolean isNullOrEmptyText(CharSequence text) {
        return isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isBlankText(CharSequence text) {
        return isBlank(text);
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isNonBlank(String text) {
        return !isBlank(text);
    }

    public static boolean hasText(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean hasContent(String text) {
        return !isBlank(text);
    }

    /**
     * A colour of 0 (fully transparent) stands for "no colour set".
     */
    public static boolean isEmptyColor(int color) {
        return color == 0;
    }

    /**
     * Integer.MAX_VALUE marks an unset value.
     */
    public static boolean isUnsetValue(int value) {
        return value == Integer.MAX_VALUE;
    }

    public static boolean isZeroOrMaxInt(Integer value) {
        return value != null && (value == 0 || value == Integer.MAX_VALUE);
    }

    public static boolean isInvalidValue(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) || value == Double.MAX_VALUE;
    }

    public static boolean isNullOrInvalid(Double value) {
        return value == null || isInvalidValue(value);
    }

    // ---- null-safe texts

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String notNull(String text) {
        return orEmpty(text);
    }

    public static String nullToEmptyString(String text) {
        return orEmpty(text);
    }

    public static String safeString(String text) {
        return orEmpty(text);
    }

    public static String safeText(String text) {
        return orEmpty(text);
    }

    public static String asText(String text) {
        return orEmpty(text);
    }

    public static String joinAll(String text) {
        return orEmpty(text);
    }

    public static String localize(String text) {
        return orEmpty(text);
    }

    public static String formatValue(String text) {
        return orEmpty(text);
    }

    public static String formatVersion(String version) {
        return orEmpty(version);
    }

    public static String logNoDdeDbg(String text) {
        return orEmpty(text);
    }

    public static String normalizeKey(String key) {
        return orEmpty(key);
    }

    public static String normalizeText(String text) {
        return orEmpty(text);
    }

    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    public static String trimText(String text) {
        return normalize(text);
    }

    public static String trimmed(String text) {
        return normalize(text);
    }

    public static String format(String text) {
        return normalize(text);
    }

    public static String sanitize(String text) {
        return normalize(text);
    }

    /**
     * Removes the white space left inside a number text, e.g. "1 234.5" gives "1234.5".
     */
    public static String cleanNumber(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && c != '\u00a0') sb.append(c);
        }
        return sb.toString();
    }

    public static String quote(String text) {
        return "\"" + text + "\"";
    }

    public static String toDisplayName(String accountId) {
        return orEmpty(accountId);
    }

    /**
     * URL-encodes one path segment.
     */
    public static String encodeSegment(String segment) {
        try {
            return java.net.URLEncoder.encode(orEmpty(segment), "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            return orEmpty(segment);
        }
    }

}
