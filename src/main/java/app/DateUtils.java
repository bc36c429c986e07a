package app;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
	private static final TimeZone	gmtZone = TimeZone.getTimeZone("GMT");
	private static final TimeZone	defaultZone = TimeZone.getDefault();
	private static final SimpleDateFormat formatter = new SimpleDateFormat ("");
	
	// Formatting routines
	
	/**
	 * create an instance of java.util.Date from a string in the format "YYYYMMDD-hh:mm:ss"
	 */
	public static Date parseDate(String datetime) { return parseDate(datetime, Calendar.getInstance()); }
    public static Date parseDate(String datetime, Calendar c) 
    {
        c.setTimeZone(gmtZone);
        final int y = 1000 * digitAt(datetime, 0) + 100 * digitAt(datetime, 1) + 10 * digitAt(datetime, 2) + digitAt(datetime, 3);
        final int mn = 10 * digitAt(datetime, 4) + digitAt(datetime, 5);
        final int d = 10 * digitAt(datetime, 6) + digitAt(datetime, 7);
        final int h = 10 * digitAt(datetime, 9) + digitAt(datetime, 10);
        final int m = 10 * digitAt(datetime, 12) + digitAt(datetime, 13);
        final int s = 10 * digitAt(datetime, 15) + digitAt(datetime, 16);
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, mn - 1);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static int digitAt(String s, int i) {
        return Character.digit(s.charAt(i), 10);
    }

    /**
     * @param datetime: String of the format YYYYMMDD-HH:mm:SS
     * @return String of the format HH:mm
     */
    public static String formatTime(String datetime, Calendar c) 
    {
        c = toLocalCalendar(datetime, c);
        StringBuffer sb = new StringBuffer();

        appendTwoDigits(c.get(Calendar.HOUR_OF_DAY), sb, true);
        appendTwoDigits(c.get(Calendar.MINUTE), sb, false);

        return sb.toString();
    }

    /**
     * @param datetime: String of the format YYYYMMDD-HH:mm:SS
     * @return String of the format HH:mm:SS
     */
    public static String formatTimeWithSeconds(String datetime, Calendar c) 
    {
        c = toLocalCalendar(datetime, c);
        StringBuffer sb = new StringBuffer();

        appendTwoDigits(c.get(Calendar.HOUR_OF_DAY), sb, true);
        appendTwoDigits(c.get(Calendar.MINUTE), sb, true);
        appendTwoDigits(c.get(Calendar.SECOND), sb, false);

        return sb.toString();
    }

    /** 
     * @param	datetime: String of the format YYYYMMDD-HH:mm:SS
     * @return	String of the format YYYY/MM/DD[ HH:mm]
     */
    public static String formatDate(String datetime, Calendar c, boolean dataOnly) 
    {
        c = toLocalCalendar(datetime, c);
        StringBuffer sb = new StringBuffer();
        appendTwoDigits(c.get(Calendar.YEAR), sb, false);
        sb.append("/");
        appendTwoDigits(c.get(Calendar.MONTH) + 1, sb, false);
        sb.append("/");
        appendTwoDigits(c.get(Calendar.DAY_OF_MONTH), sb, false);

        if (!dataOnly) {
            sb.append(" ");
            appendTwoDigits(c.get(Calendar.HOUR_OF_DAY), sb, true);
            appendTwoDigits(c.get(Calendar.MINUTE), sb, false);
        }
        return sb.toString();
    }

    /**
     * @param datetime String of the format YYYYMMDD-HH:mm:SS
     * @return String of the format MM/DD[ HH:mm]
     */
    public static String formatDateShort(String datetime, Calendar c, boolean timeOnly) {
        c = toLocalCalendar(datetime, c);
        StringBuffer sb = new StringBuffer();
        appendTwoDigits(c.get(Calendar.MONTH) + 1, sb, false);
        sb.append("/");
        appendTwoDigits(c.get(Calendar.DAY_OF_MONTH), sb, false);

        if (!timeOnly) {
            sb.append(" ");
            appendTwoDigits(c.get(Calendar.HOUR_OF_DAY), sb, true);
            appendTwoDigits(c.get(Calendar.MINUTE), sb, false);
        }

        return sb.toString();
    }

    /**
     * Formats short month name, day of month and time
     *
     * @param datetime: String of the format YYYYMMDD-HH:mm:SS
     * @param c         calendar
     * @return String of the format MMM D HH:mm:SS
     */
    public static String formatLongDate(String datetime, Calendar c) {
        c = toLocalCalendar(datetime, c);
        StringBuffer sb = new StringBuffer();
        sb.append(c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())).append(" ").append(c.get(Calendar.DAY_OF_MONTH)).append(" ");
        appendTwoDigits(c.get(Calendar.HOUR_OF_DAY), sb, true);
        appendTwoDigits(c.get(Calendar.MINUTE), sb, true);
        appendTwoDigits(c.get(Calendar.SECOND), sb, false);
        return sb.toString();
    }

    /**
     * Formatting for Headers
     *
     * @param datetime: String of the format YYYYMMDD-HH:mm:SS
     * @param c         calendar
     * @return String formatted with the default formatter
     */
    public static String formatDefault(String datetime, Calendar c) {
        Calendar cal = toLocalCalendar(datetime, c);
        return formatter.format(cal.getTime());
    }


	public static String formatDuration(long time) {
        boolean isEnglish = Locale.getDefault().getLanguage().equals("");
        long day;
        long hour;
        long minute;
        long second;
        String text = null;
        if ((day = TimeUnit.MILLISECONDS.toDays(time)) > 0) {
            text = ResourceLookup.getFormattedString( isEnglish ? AppResources.StringRes.TIME_DAY_1 : AppResources.StringRes.TIME_DAY_S, day );
        } else if ((hour = TimeUnit.MILLISECONDS.toHours(time)) > 0) {
            text = ResourceLookup.getFormattedString( isEnglish ? AppResources.StringRes.TIME_HOUR_1 : AppResources.StringRes.TIME_HOUR_S, hour );
		} else if ((minute = TimeUnit.MILLISECONDS.toMinutes(time)) > 0) {
            text = ResourceLookup.getFormattedString( isEnglish ? AppResources.StringRes.TIME_MINUTE_1 : AppResources.StringRes.TIME_MINUTE_S, minute );
		} else if ((second = TimeUnit.MILLISECONDS.toSeconds(time)) > 0) {
            text = ResourceLookup.getFormattedString( isEnglish ? AppResources.StringRes.TIME_MILLISECOND_1 : AppResources.StringRes.TIME_MILLISECOND_S, second );
        }
        return text;
    }


    public static boolean isDifferentDay(Calendar c1, Calendar c2) 
    {
        int d1 = c1.get(Calendar.DAY_OF_YEAR);
        int d2 = c2.get(Calendar.DAY_OF_YEAR);
        boolean differenceDays = d1 != d2;
        if (!differenceDays) {
            int y1 = c1.get(Calendar.YEAR);
            int y2 = c2.get(Calendar.YEAR);
            return y1 != y2;
        }
        return differenceDays;
    }

    /**
     * Populates a calendar with a date/time representing the String in format "YYYYMMDD-HH:mm:ss"
     * (for converting FIX times).
     *
     * @param datetime: String of the format YYYYMMDD-HH:mm:SS
     * @return calendar in the default time zone
     */
    public static Calendar parseCalendar(String datetime) {
        return toLocalCalendar(datetime, Calendar.getInstance());
    }


	/**
	 * Create a calendar from a string in format "YYYYMMDD-HH:mm:ss" (for converting FIX times)
	 */
    public static Calendar toLocalCalendar(String datetime, Calendar c) {
        Date date = parseDate(datetime, c);
        c.setTimeZone(defaultZone);
        c.setTime(date);
        return c;
	}


    private static void appendTwoDigits(int value, StringBuffer sb, boolean appColon) {
        if (value < 10)
            sb.append("0");
        sb.append(value);
        if (appColon)
            sb.append(":");
    }
}
