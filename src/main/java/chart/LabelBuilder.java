/*
 * Places date and time labels along the index axis of a ChartSeries. The constructor picks a main
 * Scale from the series' getMaxValue span. build then walks a caller-given array of scales from
 * coarsest to finest, aligning period boundaries back from the end time and mapping each one to a
 * data index through findIndex. Coarser scales yield BROAD labels, the main scale NORMAL ones and
 * up to two finer scales DENSE ones, and intraday scales may also add extended labels past the
 * last bar. All results go into one list that each build call clears and refills, and
 * getLabelCount and getLabel read it back.
 */
package chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LabelBuilder {

    /**
     * Pairs a Period with the formatter for its labels. The arrays below run from finest to
     * coarsest period, and build depends on that order when it walks them from the end.
     */
    public static class Scale {
        public static final Scale dailyPlain = new Scale(Period.daily, DateFormatters.dayFormat);
        public static final Scale fiveMinute = new Scale(Period.fiveMinutes, DateFormatters.timeFormat);
        public static final Scale fifteenMinute = new Scale(Period.fifteenMinutes, DateFormatters.timeFormat);
        public static final Scale thirtyMinute = new Scale(Period.thirtyMinutes, DateFormatters.timeFormat);
        public static final Scale oneHour = new Scale(Period.oneHour, DateFormatters.timeFormat);
        public static final Scale twoHour = new Scale(Period.twoHours, DateFormatters.timeFormat);
        public static final Scale threeHour = new Scale(Period.threeHours, DateFormatters.timeFormat);
        public static final Scale fourHour = new Scale(Period.fourHours, DateFormatters.timeFormat);
        public static final Scale sixHour = new Scale(Period.sixHours, DateFormatters.timeFormat);
        public static final Scale twelveHour = new Scale(Period.twelveHours, DateFormatters.timeFormat);
        public static final Scale dayScale = new Scale(Period.daily, DateFormatters.dayFormat);
        public static final Scale weekStart = new Scale(Period.weekly, DateFormatters.dayFormat);
        public static final Scale weekAlt = new Scale(Period.weekly, DateFormatters.dayFormat);
        public static final Scale monthScale = new Scale(Period.monthly, DateFormatters.monthFormat);
        public static final Scale quarterScale = new Scale(Period.quarterly, DateFormatters.monthFormat);
        public static final Scale halfYearScale = new Scale(Period.semiannual, DateFormatters.monthFormat);

        public static final Scale allScales[] = new Scale[] {fiveMinute, fifteenMinute, thirtyMinute, oneHour, twoHour, threeHour, fourHour, sixHour, twelveHour,
                                                             dayScale, weekStart, weekAlt, monthScale, quarterScale, halfYearScale};

        public static final Scale sixHourAndUp[] = new Scale[] {sixHour, twelveHour, dayScale, weekStart, weekAlt, monthScale, quarterScale, halfYearScale};

        public static final Scale dayAndUp[] = new Scale[] {dayScale, weekStart, weekAlt, monthScale, quarterScale, halfYearScale};

        public static final Scale upToTwelveHour[] = new Scale[] {fiveMinute, fifteenMinute, thirtyMinute, oneHour, twoHour, threeHour, fourHour, sixHour, twelveHour};

        private final Period period;
        private final DateFormatters format;

        public Scale(Period period, DateFormatters format) {
            this.period = period;
            this.format = format;
        }

        /**
         * Picks the scale by a span in milliseconds, and each bound is inclusive; plain overrides
         * the span and always gives dayScale. For example, a span of 3 days (259,200,000 ms)
         * passes the 2-day bound and meets the 4-day one, giving threeHour. Anything over 732 days
         * falls to halfYearScale.
         */
        public static Scale forSpan(long timeSpan, boolean plain) {
            return plain ? Scale.dayScale :
                    timeSpan <= 90 * 60 * 1000L ? Scale.fifteenMinute :
                            timeSpan <= 24 * 60 * 60 * 1000L ? Scale.thirtyMinute :
                                    timeSpan <= 2 * 24 * 60 * 60 * 1000L ? Scale.oneHour :
                                            timeSpan <= 4 * 24 * 60 * 60 * 1000L ? Scale.threeHour :
                                                    timeSpan <= 7 * 24 * 60 * 60 * 1000L ? Scale.dayScale :
                                                            timeSpan <= 31 * 24 * 60 * 60 * 1000L ? Scale.weekStart :
                                                                    timeSpan <= 93 * 24 * 60 * 60 * 1000L ? Scale.weekAlt :
                                                                            timeSpan <= 366 * 24 * 60 * 60 * 1000L ? Scale.monthScale :
                                                                                    timeSpan <= 732 * 24 * 60 * 60 * 1000L ? Scale.quarterScale :
                                                                                            Scale.halfYearScale;
        }

        public String format(Date time) {
            return format.format(time);
        }
    }

    /**
     * One placed label: index is the data index it sits at, extended is true only for labels from
     * addExtendedLabels, and labelType tells which pass of build produced it.
     */
    public class Label {
        private final int index;
        private final String label;
        private final boolean extended;
        private final LabelType labelType;

        public int getIndex() {
            return index;
        }

        public String getText() {
            return label;
        }

        public boolean isExtended() {
            return extended;
        }

        public LabelType getType() {
            return labelType;
        }

        public Label(int index, String label, boolean extended, LabelType labelType) {
            this.index = index;
            this.label = label;
            this.extended = extended;
            this.labelType = labelType;
        }

        @Override
        public String toString() {
            return "Label{" +
                    "index=" + index +
                    ", label='" + label + '\'' +
                    ", extended=" + extended +
                    ", labelType=" + labelType +
                    '}';
        }
    }

    public enum LabelType {
        BROAD, NORMAL, DENSE
    }

    private final ChartSeries source;
    /**
     * Each build clears this list first, so labels never carry over from one build to the next.
     */
    private List<Label> labels = new ArrayList<>();
    /**
     * Set once by init: true only for non-compact charts on a scale under a day whose first and
     * last points fall on different calendar dates.
     */
    private boolean dateRollover = false;
    /**
     * start and end first come from init, then build overwrites both with its arguments; addLabels
     * reads them as the window to label.
     */
    private Date start;
    /**
     * Date of the series' last point; addExtendedLabels measures its cutoff from here.
     */
    private Date dataEnd;
    private Date end;
    /**
     * Main scale, chosen once in init; build finds it in its array by identity, not by value.
     */
    private Scale scale;
    private final boolean compact;

    public boolean isDateRollover() {
        return dateRollover;
    }

    public LabelBuilder(ChartSeries data) {
        this(data, false);
    }

    public LabelBuilder(ChartSeries data, boolean compact) {
        this.source = data;
        this.compact = compact;
        init(compact);
    }

    /**
     * end is start plus getMinValue, while the scale comes from getMaxValue. The start field must
     * be set before dateRollover is computed, because spansDays reads it.
     */
    private void init(boolean compact) {
        this.start = this.source.getFirstDate().getDate();
        this.dataEnd = this.source.getLastDate().getDate();
        this.end = new Date(this.start.getTime() + this.source.getMinValue());
        this.scale = Scale.forSpan(this.source.getMaxValue(), compact);
        Period period = this.scale.period;
        // A period with no days and no months is a minute or hour period, so rollover is only
        // flagged for intraday scales.
        this.dateRollover = !compact && 0 == period.getMonths() && 0 == period.getDays() && spansDays();
    }

    /**
     * Visits scales from the last index down. Each scale visited before the main one adds BROAD
     * labels, and the main one adds NORMAL labels and ends the walk. If this.scale is not in the
     * array, mainIndex stays -1, every scale adds BROAD labels and the second pass does not run.
     */
    public void build(Scale[] scales, long start, long end, boolean extended) {
        this.start = new Date(start);
        this.end = new Date(end);
        labels.clear();
        Calendar calendar = Calendar.getInstance();
        Period prevPeriod = null;
        int mainIndex = -1;
        for (int i = scales.length - 1; i >= 0; i--) {
            Scale scale = scales[i];
            Period period = scale.period;
            boolean main = (scale == this.scale);
            // Periods are compared by identity, so a scale whose Period is the same object as the
            // one just visited adds no labels; weekStart and weekAlt share one weekly Period.
            if (prevPeriod != period)
                addLabels(calendar, scale, main ? LabelType.NORMAL : LabelType.BROAD);
            if (main) {
                mainIndex = i;
                break;
            }
            prevPeriod = period;
        }
        // the second pass
        if (mainIndex > 0 && !compact && !extended) {
            int N = 2;
            int n = 0;
            for (int i = mainIndex - 1; i >= 0; i--) {
                // n reaches this check as 0 and 1 and stops at 2, so at most two finer scales are
                // added. For example, with oneHour as main in allScales, thirtyMinute and
                // fifteenMinute get DENSE labels.
                if (n++ >= N) break;
                Scale scale = scales[i];
                addLabels(calendar, scale, LabelType.DENSE);
            }
        }
    }

    /**
     * Walks period boundaries backwards from end to start and adds one label for each boundary
     * that lands on a new data index. Then, for non-compact charts whose span and period are both
     * at most a day, it adds extended labels forward from end.
     */
    private void addLabels(Calendar calendar, Scale scale, LabelType labelType) {
        long startTime = start.getTime();
        long endTime = end.getTime();
        Period period = scale.period;
        // Minute, hour and daily periods truncate down, but weekly and longer periods round up to
        // the next boundary, which can pass end. Stepping back once then puts the first boundary
        // at or before end.
        Date time = period.align(this.end, calendar).getTime();
        long alignedTime = time.getTime();
        if (alignedTime > endTime) {
            time = shiftPeriod(calendar, time, period, false);
            alignedTime = time.getTime();
        }
        // Starting at getSize lets the first index found, which findIndex caps at size - 1, count
        // as new.
        int lastIndex = source.getSize();
        while (alignedTime >= startTime) {
            // Boundaries move backwards in time, so each search only reaches down from the
            // previous index. A result of -1 ends the walk.
            int index = findIndex(time, lastIndex);
            if (index == -1)
                break;
            // Only a strictly smaller index adds a label. When two boundaries map to the same bar,
            // only the later one, which is found first, is kept.
            if (lastIndex - index > 0) {
                // In compact mode a boundary that maps to index 0 is dropped.
                if (!compact || index > 0) {
                    String label = scale.format(time);
                    Label labelData = new Label(index, label, false, labelType);
                    labels.add(labelData);
                }
            }
            time = shiftPeriod(calendar, time, period, false);
            alignedTime = time.getTime();
            lastIndex = index;
        }
        if (!compact) {
            long span = source.getMaxValue();
            long periodMs = period.toMillis();
            if (isWithinOneDay(span)) {
                if (isWithinOneDay(periodMs)) {
                    // The boundary is realigned from end and, if it falls before end, moved
                    // forward one period, so extended labels start at or after end.
                    time = period.align(this.end, calendar).getTime();
                    alignedTime = time.getTime();
                    if (alignedTime < endTime) {
                        time = shiftPeriod(calendar, time, period, true);
                        alignedTime = time.getTime();
                    }
                    addExtendedLabels(calendar, scale, period, time, endTime, alignedTime);
                }
            }
        }
    }

    /**
     * Adds labels forward until the cutoff below, placing each one by whole bar steps past the
     * last index. With getTotal of 60, a step is 60,000 ms, so a boundary 30 minutes past endTime
     * gives 1,800,000 / 60,000 = 30 and lands at size - 1 + 30. The division truncates, so a
     * boundary part way into a step goes to the earlier bar.
     */
    private void addExtendedLabels(Calendar calendar, Scale scale, Period period, Date time, long endTime, long alignedTime) {
        long stepMillis = source.getTotal() * 1000L;
        // six and a half hours after the last data point
        long endOfDay = dataEnd.getTime() + 23400000L;
        int offsetToDataStart = source.getSize() - 1;
        while (alignedTime < endOfDay) {
            int index = (int) ((alignedTime - endTime) / stepMillis);
            String label = scale.format(time);
            Label labelData = new Label(offsetToDataStart + index, label, true, LabelType.NORMAL);
            labels.add(labelData);
            time = shiftPeriod(calendar, time, period, true);
            alignedTime = time.getTime();
        }
    }

    /**
     * Compares day, month and year of start with those of the last timestamp, so 23:00 on one day
     * to 01:00 the next gives true. With fewer than two points the result is false.
     */
    private boolean spansDays() {
        boolean spansDays = false;
        if (source.getSize() >= 2) {
            Calendar calendarFirst = Calendar.getInstance();
            calendarFirst.setTime(start);
            Calendar calendarLast = Calendar.getInstance();
            calendarLast.setTime(new Date(getTimestamp(source.getSize() - 1)));
            spansDays = calendarFirst.get(Calendar.DAY_OF_MONTH) != calendarLast.get(Calendar.DAY_OF_MONTH) ||
                    calendarFirst.get(Calendar.MONTH) != calendarLast.get(Calendar.MONTH) ||
                    calendarFirst.get(Calendar.YEAR) != calendarLast.get(Calendar.YEAR);
        }
        return spansDays;
    }

    public int getLabelCount() {
        return labels.size();
    }

    public Label getLabel(int index) {
        return labels.get(index);
    }

    /**
     * The bound is inclusive: exactly 86,400,000 ms counts as within one day.
     */
    public static boolean isWithinOneDay(long span) {
        return span <= 24L * 60 * 60 * 1000;
    }

    /**
     * Moves by the period's fixed milliseconds and then by its months through the calendar,
     * because toMillis leaves months out. For quarterly, toMillis is 0, so stepping back from 1
     * April adds -3 months and gives 1 January. The calendar passed in is overwritten.
     */
    private static Date shiftPeriod(Calendar calendar, Date time, Period period, boolean forward) {
        long span = period.toMillis();
        calendar.setTimeInMillis(time.getTime() + (forward ? span : -span));
        int months = period.getMonths();
        if (months > 0) {
            calendar.add(Calendar.MONTH, forward ? months : -months);
        }
        return calendar.getTime();
    }

    /**
     * Scans down from maxIndex, which is capped at size - 1, for the last timestamp at or before
     * time. It returns the index just after that one, or the final index when the match is the
     * final element (a boundary on the last bar). It returns -1 if none is found.
     */
    private int findIndex(Date time, int maxIndex) {
        long newPos = time.getTime();
        int size = source.getSize();
        maxIndex = Math.min(size - 1, maxIndex);
        for (int i = maxIndex; i >= 0; i--) {
            if (source.getVolumeAt(i) <= newPos && i + 1 < size)
                return i + 1;
        }
        return -1;
    }

    /**
     * Reads the series value at i through getVolumeAt; spansDays wraps it in a Date, so it is used
     * as a millisecond time.
     */
    public long getTimestamp(int i) {
        return source.getVolumeAt(i);
    }

    /**
     * Searches forward from {@code fromIndex} for the first timestamp not before {@code time}.
     *
     * @param time      the time to look for
     * @param fromIndex the index to start the search at
     * @return that index, or the one before it if its timestamp is at least as close to {@code time};
     *         -1 if every timestamp from {@code fromIndex} on is earlier than {@code time}
     */
    public int findIndexAfter(long time, int fromIndex) {
        // limit holds the latest timestamp seen before time, and it is read only once i is past
        // fromIndex, so by then it holds the previous element. Example: with timestamps 100 and
        // 200, time 140 and fromIndex 0, reaching 200 gives diff1 60 and diff2 40, so 0 is
        // returned; a tie also goes to the earlier index.
        long limit = 0;
        for (int i = fromIndex; i < source.getSize(); i++) {
            long value = source.getVolumeAt(i);
            if (time > value) {
                limit = value;
            } else {
                if (i != fromIndex) {
                    long diff1 = value - time;
                    long diff2 = time - limit;
                    if (diff2 <= diff1)
                        i = i - 1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * True for daily and longer main scales, whose Period has days or months.
     */
    public boolean usesCalendarPeriod() {
        return scale.period.isCalendarBased();
    }
}
