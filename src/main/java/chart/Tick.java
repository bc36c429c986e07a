/*
 * Holds one optional bar of open, close, high, low, volume and time, where Long.MAX_VALUE marks a
 * field as unset and a time of -1 marks the tick as empty. Fields are filled by setField from
 * short codes, or by merge, which copies only the fields the other tick has set and never takes
 * its time. copy and the Factory hook create both build a new tick through the copy constructor,
 * which merges and then takes the time as well.
 */
package chart;

import app.Factory;
import app.StringHelper;
import app.ThrottledLogger;

public class Tick implements Factory {

    private static final ThrottledLogger LOG = new ThrottledLogger("35=w TickData: ");

    private long open = Long.MAX_VALUE;
    private long close = Long.MAX_VALUE;
    private long high = Long.MAX_VALUE;
    private long low = Long.MAX_VALUE;
    private long volume = Long.MAX_VALUE;
    private long time = Long.MAX_VALUE;
    private String symbol = null;

    @Override
    public Object create() {
        return copy();
    }

    public Tick() {
    }

    /**
     * Sets high and a low of 0, leaving open, close, volume and time unset.
     */
    public Tick(long high) {
        this.high = high;
        this.low = 0;
    }

    /**
     * Merging into this all-unset tick copies every set field. Time is copied separately, because
     * merge never changes it, and it is copied even when unset or -1.
     */
    Tick(Tick tickData) {
        merge(tickData);
        this.time = tickData.time;
    }

    public long getVolume() {
        return volume;
    }

    public long getTime() {
        return time;
    }

    public long getClose() {
        return close;
    }

    public long getOpen() {
        return open;
    }

    public long getHigh() {
        return high;
    }

    public long getLow() {
        return low;
    }

    public boolean isEmpty() {
        // A tick with time set to -1 counts as empty.
        return time == -1;
    }

    /**
     * Both -1 and Long.MAX_VALUE count as no time.
     */
    public boolean hasTime() {
        return time != -1 && time != Long.MAX_VALUE;
    }

    /**
     * Codes other than the six listed are ignored, and a stored Long.MAX_VALUE later reads as
     * unset.
     */
    public void setField(String field, long value) {
        if ("%o".equals(field)) {
            open = value;
        } else if ("%c".equals(field)) {
            close = value;
        } else if ("%h".equals(field)) {
            high = value;
        } else if ("%l".equals(field)) {
            low = value;
        } else if ("%v".equals(field)) {
            volume = value;
        } else if ("%t".equals(field)) {
            time = value;
        }
    }

    /**
     * When both times are set and differ, the mismatch is only logged and the fields are merged
     * anyway.
     */
    public void merge(Tick other) {
        open = pick(open, other.getOpen());
        close = pick(close, other.getClose());
        high = pick(high, other.getHigh());
        low = pick(low, other.getLow());
        volume = pick(volume, other.getVolume());
        if (other.getTime() != Long.MAX_VALUE && time != Long.MAX_VALUE && other.getTime() != time) {
            LOG.logSevere("Attempt to merge different ticks! current time:" + time + " incoming:" + other.getTime());
        }
    }

    public Tick copy() {
        return new Tick(this);
    }

    /**
     * For example, pick(5, Long.MAX_VALUE) gives 5 and pick(5, 7) gives 7.
     */
    private static long pick(long currentValue, long valueOfInterest) {
        return valueOfInterest != Long.MAX_VALUE ? valueOfInterest : currentValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Tick:");
        sb.append(" open=").append(open);
        sb.append(" close=").append(close);
        sb.append(" high=").append(high);
        sb.append(" low=").append(low);
        sb.append(" vol=").append(volume);
        sb.append(" time=").append(time);
        return sb.toString();
    }

    /**
     * Volume and time are not checked.
     */
    public boolean hasOhlc() {
        return open != Long.MAX_VALUE && close != Long.MAX_VALUE && high != Long.MAX_VALUE && low != Long.MAX_VALUE;
    }
}
