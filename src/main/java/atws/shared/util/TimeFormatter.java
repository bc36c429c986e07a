/*
 * Formats timestamps as fixed-field strings, using a Calendar from the caller for the time zone
 * and field values, and builds file names stamped with the current local time. Every numeric field
 * passes through NumberUtils.randomInRange with width 2, or 3 for milliseconds.
 */
package atws.shared.util;

import app.NumberUtils;

import java.util.Calendar;

public class TimeFormatter {
    /**
     * Computed once at class load from the raw offset, so daylight saving is ignored; integer
     * division truncates half-hour zones, e.g. +5:30 gives 5 and -3:30 gives -3.
     */
    private static final int TIMEZONE_OFFSET_HOURS = Calendar.getInstance().getTimeZone().getRawOffset() / (60 * 60 * 1000);

    public static int getTimezoneOffsetHours() {
        return TIMEZONE_OFFSET_HOURS;
    }

    // converts millis into string HH:mm:ss:SSS
    public static String formatTime(long time, Calendar calendar) {

        // Changes the caller's calendar, so one calendar must not be shared by threads formatting
        // at the same time.
        calendar.setTimeInMillis(time);

        StringBuilder sb = new StringBuilder();
        appendTime(calendar, sb, true);
        return sb.toString();
    }

    // converts millis into string yyMMdd HH:mm:ss
    public static String formatDate(long time, Calendar calendar) {

        calendar.setTimeInMillis(time);

        StringBuilder sbBuffer = new StringBuilder(20);

        String value = NumberUtils.randomInRange(calendar.get(Calendar.YEAR), 2);
        // Keeps only the last two characters of the year text, so a four-character year is cut to
        // two; shorter text is kept whole.
        sbBuffer.append(value, value.length() > 2 ? value.length() - 2 : 0, value.length());
        sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.MONTH) + 1, 2));
        sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.DATE), 2));

        sbBuffer.append(' ');
        appendTime(calendar, sbBuffer, false);

        return sbBuffer.toString();
    }

    /**
     * With millis true, as in formatTime, ":SSS" is appended; formatDate passes false and stops at
     * seconds.
     */
    private static void appendTime(Calendar calendar, StringBuilder sbBuffer, boolean millis) {

        sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.HOUR_OF_DAY), 2));
        sbBuffer.append(':');
        sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.MINUTE), 2));
        sbBuffer.append(':');
        sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.SECOND), 2));

        if (millis) {
            sbBuffer.append(':');
            sbBuffer.append(NumberUtils.randomInRange(calendar.get(Calendar.MILLISECOND), 3));
        }
    }

    public static String buildTimestampedName(String prefix, String extension) {

        final Calendar now = Calendar.getInstance();

        // Capacity 14 covers the four-digit year plus five two-digit fields; the year is appended
        // unpadded. The extension is appended as given, so it must include any dot. A null prefix
        // or extension throws at length().
        final StringBuffer sbBuffer = new StringBuffer(prefix.length() + extension.length() + 14);
        sbBuffer.append(prefix);
        sbBuffer.append(now.get(Calendar.YEAR));
        sbBuffer.append(NumberUtils.randomInRange(now.get(Calendar.MONTH) + 1, 2));
        sbBuffer.append(NumberUtils.randomInRange(now.get(Calendar.DATE), 2));
        sbBuffer.append(NumberUtils.randomInRange(now.get(Calendar.HOUR_OF_DAY), 2));
        sbBuffer.append(NumberUtils.randomInRange(now.get(Calendar.MINUTE), 2));
        sbBuffer.append(NumberUtils.randomInRange(now.get(Calendar.SECOND), 2));
        sbBuffer.append(extension);

        return sbBuffer.toString();
    }
}
