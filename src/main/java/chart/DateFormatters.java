package chart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared date formats. SimpleDateFormat is not thread safe, so each thread formats with its own
 * copy of the pattern.
 */
public class DateFormatters {
    /** Axis labels of daily and weekly scales. */
    public static final DateFormatters dayFormat = new DateFormatters("MMM d");
    /** Axis labels of intraday scales. */
    public static final DateFormatters timeFormat = new DateFormatters("HH:mm");
    /** Axis labels of monthly and longer scales. */
    public static final DateFormatters monthFormat = new DateFormatters("MMM yyyy");
    public static final DateFormatters dateFormat = new DateFormatters("yyyy-MM-dd");
    public static final DateFormatters receiptDate = new DateFormatters("yyyy-MM-dd HH:mm:ss");
    /** Time of the bar under the chart cursor. */
    public static final DateFormatters TOOLTIP_DATE = new DateFormatters("EEE MMM d, yyyy HH:mm");
    /** Timestamps sent back to the server. */
    public static final DateFormatters TIMESTAMP_FORMAT = new DateFormatters("yyyyMMdd-HH:mm:ss");

    private final String pattern;
    private final ThreadLocal<SimpleDateFormat> formats = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(pattern, Locale.US);
        }
    };

    public DateFormatters(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public String format(Date date) {
        return formats.get().format(date);
    }
}
