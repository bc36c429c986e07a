/*
 * Checks formatTime and formatDate against instants built in UTC and formatted with a UTC
 * calendar, so the expected strings don't depend on the machine's time zone. It also checks that
 * buildTimestampedName puts a fourteen-digit stamp between the prefix and the suffix.
 */
package atws.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class TimeFormatterTest {

    /**
     * clear() zeroes every field before the set, so no part of the current time leaks into the
     * instant. Months use the zero-based Calendar constants.
     */
    private static long utc(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTimeInMillis();
    }

    /**
     * A new calendar is passed on each call, and the formatter reads the fields in its UTC zone.
     */
    private static Calendar utcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    /** Every field is zero padded, the milliseconds to three digits. */
    @Test
    public void timeIsPaddedWithMillis() {
        assertEquals("04:05:06:007", TimeFormatter.formatTime(utc(2024, Calendar.JANUARY, 2, 4, 5, 6, 7), utcCalendar()));
        assertEquals("23:59:59:999", TimeFormatter.formatTime(utc(2024, Calendar.DECEMBER, 31, 23, 59, 59, 999), utcCalendar()));
    }

    /** The date keeps the last two digits of the year and a one-based month, without millis. */
    @Test
    public void dateKeepsTwoDigitYearAndOneBasedMonth() {
        // Year 2005 becomes "05", MARCH (zero-based 2) becomes "03" and day 2 becomes "02". The
        // 450 ms are not shown.
        assertEquals("050302 01:02:03", TimeFormatter.formatDate(utc(2005, Calendar.MARCH, 2, 1, 2, 3, 450), utcCalendar()));
        assertEquals("241231 23:00:00", TimeFormatter.formatDate(utc(2024, Calendar.DECEMBER, 31, 23, 0, 0, 0), utcCalendar()));
    }

    @Test
    public void timestampedNameWrapsAFourteenDigitStamp() {
        String name = TimeFormatter.buildTimestampedName("log", ".txt");
        // The name is passed as the failure message, so a mismatch shows the actual string.
        assertTrue(name, name.matches("log\\d{14}\\.txt"));
    }
}
