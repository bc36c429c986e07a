/*
 * Wraps a FIX date string together with its parsed Date. The raw text drives equality, hashing and
 * the time-series key, while the parsed value gives timestamps.
 */
package chart;

import app.DateUtils;
import app.LogUtils;

import java.util.Date;

public class FixDate {

    private final Date date;

    private final String dateString;

    public Date getDate() {
        return this.date;
    }

    public long getTimeMillis() {
        // A missing date reports Long.MAX_VALUE, the value Scaler.toPixel treats as "no value" and
        // maps to Integer.MAX_VALUE.
        return this.date == null ? Long.MAX_VALUE : getDate().getTime();
    }

    public String getDateString() {
        return this.dateString;
    }

    /** The date as the time series requests take it (the raw FIX text). */
    public String getTimeSeriesKey() {
        return this.dateString;
    }

    public FixDate(String fixDate) {
        // Only non-blank text is parsed, so null or blank input leaves date null while dateString
        // keeps the input as given.
        this.date = LogUtils.hasText(fixDate) ? DateUtils.parseDate(fixDate) : null;
        this.dateString = fixDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FixDate that = (FixDate) o;
        // Only the raw text is compared, so two strings that parse to the same instant but differ
        // in spelling are unequal.
        return LogUtils.sameString(this.dateString, that.dateString);
    }

    @Override
    public int hashCode() {
        return this.dateString != null ? this.dateString.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FixDateHolder{" +
                "m_date=" + this.date +
                ", m_fixDateStr='" + this.dateString + '\'' +
                '}';
    }

}
