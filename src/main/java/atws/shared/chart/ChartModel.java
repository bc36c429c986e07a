package atws.shared.chart;

/**
 * Price lines shown on a chart, keyed by price type.
 */
public interface ChartModel {

    Object getPrice(ChartPriceType priceType);

    void setShowLiveOrders(boolean showLiveOrders);

    void setPrice(ChartPriceType type, double price);

    void clearPrices();
}
