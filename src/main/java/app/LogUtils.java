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

    private static String padLeft(String text, int newLength) {
        StringBuilder result = new StringBuilder();
        int oldLength = text.length();
        for (int i = oldLength; i < newLength; i++) {
            result.append(" ");
        }
        result.append(text);
        return result.toString();
    }

}
