package atws.activity.trades;

import app.orders.Ticker;

/**
 * Told when a filter is applied to a list it shows: the trades screen's filter target under the
 * name its screens implement.
 *
 * @param <T> - filter type.
 */
public interface FilterListener<T extends Ticker> extends TradeFilterTarget<T> {
}
