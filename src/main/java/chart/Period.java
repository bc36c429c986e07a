/*
 * Defines a fixed set of label periods, each a length in minutes, hours, days and months plus an
 * align rule that snaps a time to a period boundary in the Calendar's time zone. Minute, hour and
 * daily periods truncate down to the current boundary. Weekly, monthly, quarterly and half-year
 * periods move up to the next boundary unless the time already lies on one. Each align call
 * overwrites the Calendar it is given and returns that same instance, so callers must read the
 * result before reusing it. toMillis gives the fixed length used for stepping and leaves months
 * out.
 */
package chart;

import java.util.Calendar;
import java.util.Date;

public abstract class Period {

    public static final Period fiveMinutes = new Period(5, 0, 0, 0) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateTo5Minutes(time, cal);
        }
    };

    public static final Period fifteenMinutes = new Period(15, 0, 0, 0) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateTo15Minutes(time, cal);
        }
    };

    public static final Period thirtyMinutes = new Period(30, 0, 0, 0) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateTo30Minutes(time, cal);
        }
    };

    public static final Period oneHour = new HourPeriod(0, 1, 0, 0);
    public static final Period twoHours = new HourPeriod(0, 2, 0, 0);
    public static final Period threeHours = new HourPeriod(0, 3, 0, 0);
    public static final Period fourHours = new HourPeriod(0, 4, 0, 0);
    public static final Period sixHours = new HourPeriod(0, 6, 0, 0);
    public static final Period twelveHours = new HourPeriod(0, 12, 0, 0);

    public static final Period daily = new Period(0, 0, 1, 0) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateDay(time, cal);
        }
    };

    public static final Period weekly = new Period(0, 0, 7, 0) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateWeek(time, cal);
        }
    };

    public static final Period monthly = new Period(0, 0, 0, 1) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateMonth(time, cal);
        }
    };

    public static final Period quarterly = new Period(0, 0, 0, 3) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateQuarter(time, cal);
        }
    };

    public static final Period semiannual = new Period(0, 0, 0, 6) {
        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateHalfYear(time, cal);
        }
    };

    /**
     * toMillis ignores months, so any months in a period have to be applied through Calendar by
     * the caller.
     */
    private final int minutes;
    private final int hours;
    private final int days;
    private final int months;

    /**
     * -1 marks the length as not yet computed. Monthly, quarterly and semiannual cache 0, since
     * they have only months.
     */
    private long cachedMillis = -1;

    public Period(int minutes, int hours, int days, int months) {
        this.minutes = minutes;
        this.hours = hours;
        this.days = days;
        this.months = months;
    }

    public int getHours() {
        return hours;
    }

    public int getDays() {
        return days;
    }

    public int getMonths() {
        return months;
    }

    /**
     * The 60L and 3600L factors make the arithmetic long. For example, twelveHours gives 12 ×
     * 3,600,000 = 43,200,000 ms and weekly gives 7 × 86,400,000 = 604,800,000 ms.
     */
    public long toMillis() {
        if (cachedMillis == -1)
            cachedMillis = minutes * 60L * 1000L + hours * 3600L * 1000L + days * 86400L * 1000L;
        return cachedMillis;
    }

    /**
     * Daily, weekly, monthly, quarterly and semiannual are calendar based; minute and hour periods
     * are not.
     */
    public boolean isCalendarBased() {
        return days > 0 || months > 0;
    }

    public abstract Calendar align(Date time, Calendar cal);

    /**
     * Gives every hour constant one align rule, which floors the hour of day to a multiple of
     * getHours.
     */
    private static class HourPeriod extends Period {
        public HourPeriod(int minutes, int hours, int days, int months) {
            super(minutes, hours, days, months);
        }

        @Override
        public Calendar align(Date time, Calendar cal) {
            return truncateHours(time, cal, getHours());
        }
    }

    /**
     * All of these truncations zero the second and the millisecond.
     */
    private static Calendar truncateDay(Date time, Calendar cal) {
        cal.setTime(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Floors the hour of day to a multiple of period, so with period 3, 14:40 becomes 12:00. The
     * date is left as it is.
     */
    private static Calendar truncateHours(Date time, Calendar cal, int period) {
        cal.setTime(time);
        cal.set(Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY) / period) * period);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Calendar truncateTo30Minutes(Date time, Calendar cal) {
        return truncateMinutes(time, cal, 30);
    }

    private static Calendar truncateTo15Minutes(Date time, Calendar cal) {
        return truncateMinutes(time, cal, 15);
    }

    private static Calendar truncateTo5Minutes(Date time, Calendar cal) {
        return truncateMinutes(time, cal, 5);
    }

    /**
     * Floors the minute to a multiple of period, so with 15, 10:47:30 becomes 10:45:00. The hour
     * and larger fields are kept.
     */
    private static Calendar truncateMinutes(Date time, Calendar cal, int period) {
        cal.setTime(time);
        cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / period) * period);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Weeks here are the fixed day-of-month marks 1, 7, 14, 21 and 28, not calendar weeks. A time
     * on one of those days goes to that day's midnight, and any other goes to the next mark. So
     * the 10th goes to the 14th, days 29 to 31 go to the 1st of the next month, and 30 December
     * becomes 1 January of the next year.
     */
    private static Calendar truncateWeek(Date time, Calendar cal) {
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        if (day == 1 || day == 7 || day == 14 || day == 21 || day == 28)
            return truncateDay(time, cal);

        if (day < 7) {
            cal.set(Calendar.DAY_OF_MONTH, 7);
        } else if (day < 14) {
            cal.set(Calendar.DAY_OF_MONTH, 14);
        } else if (day < 21) {
            cal.set(Calendar.DAY_OF_MONTH, 21);
        } else if (day < 28) {
            cal.set(Calendar.DAY_OF_MONTH, 28);
        } else {
            // move to the first day of the next month
            int monthOfYear = cal.get(Calendar.MONTH);
            // Calendar months count from 0, so 11 is December and moving past it rolls the year
            // over.
            if (monthOfYear == 11) {
                int year = cal.get(Calendar.YEAR);
                cal.set(Calendar.YEAR, year + 1);
                monthOfYear = 0;
            } else {
                monthOfYear = monthOfYear + 1;
            }
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Day 1 goes to midnight of that day; any later day moves to the 1st of the next month, so 15
     * March 09:30 becomes 1 April 00:00.
     */
    private static Calendar truncateMonth(Date time, Calendar cal) {
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        if (day == 1) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        // move to the first day of the next month
        int monthOfYear = cal.get(Calendar.MONTH);
        if (monthOfYear == 11) {
            int year = cal.get(Calendar.YEAR);
            cal.set(Calendar.YEAR, year + 1);
            monthOfYear = 0;
        } else {
            monthOfYear = monthOfYear + 1;
        }
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Quarters start on the 1st of months 0, 3, 6 and 9. Any other time goes to the next start, so
     * 20 May becomes 1 July and 2 October becomes 1 January of the next year.
     */
    private static Calendar truncateQuarter(Date time, Calendar cal) {
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);

        if (day == 1 && (month == 0 || month == 3 || month == 6 || month == 9)) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        // move to the first day of the next quarter
        if (month < 3) {
            cal.set(Calendar.MONTH, 3);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (month < 6) {
            cal.set(Calendar.MONTH, 6);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (month < 9) {
            cal.set(Calendar.MONTH, 9);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            int year = cal.get(Calendar.YEAR);
            cal.set(Calendar.YEAR, year + 1);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Half-years start on 1 January and 1 July. For example, 1 July 15:00 becomes 1 July 00:00, 3
     * March becomes 1 July, and 2 July becomes 1 January of the next year.
     */
    private static Calendar truncateHalfYear(Date time, Calendar cal) {
        cal.setTime(time);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);

        if (day == 1 && (month == 0 || month == 6)) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        // move to the first day of the next half-year
        if (month < 6) {
            cal.set(Calendar.MONTH, 6);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            int year = cal.get(Calendar.YEAR);
            cal.set(Calendar.YEAR, year + 1);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
