package chart;

/**
 * Price range of a chart, widened tick by tick.
 */
public interface ChartRange {
    long getMaxPrice();

    long getMinPrice();

    void setMaxPrice(long maxPrice);

    void setMinPrice(long minPrice);
}
