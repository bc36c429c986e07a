package atws.shared.chart;

/**
 * Price lines shown on a chart, keyed by price type.
 */
public interface ChartModel {

    Object getPrice(ChartPriceType priceType);

    /** Tells whether the chart trader (prices picked on the chart) can be used now. */
    void setChartTraderSupported(boolean supported);

    void setPrice(ChartPriceType type, double price);

    /** Opens the settings of the price lines. */
    void openSettings();
}
