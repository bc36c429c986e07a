package chart;

/**
 * Value span collected over the visible bars of one or more series. It starts empty, with the
 * minimum at Long.MAX_VALUE and the maximum at Long.MIN_VALUE, so the first value replaces both.
 */
public class ValueRange implements ChartRange {
    private long minValue = Long.MAX_VALUE;
    private long maxValue = Long.MIN_VALUE;

    public long getMinValue() {
        return minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Widens the span to take in low..high; Long.MAX_VALUE marks a missing value and is skipped.
     */
    public void include(long low, long high) {
        if (low != Long.MAX_VALUE && low < minValue) {
            minValue = low;
        }
        if (high != Long.MAX_VALUE && high > maxValue) {
            maxValue = high;
        }
    }

    public boolean isEmpty() {
        return minValue > maxValue;
    }

    @Override
    public long getMaxPrice() {
        return maxValue;
    }

    @Override
    public long getMinPrice() {
        return minValue;
    }

    @Override
    public void setMaxPrice(long maxPrice) {
        maxValue = maxPrice;
    }

    @Override
    public void setMinPrice(long minPrice) {
        minValue = minPrice;
    }

    @Override
    public String toString() {
        return "ValueRange[" + minValue + ".." + maxValue + "]";
    }
}
