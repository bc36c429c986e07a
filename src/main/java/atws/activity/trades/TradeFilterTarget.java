package atws.activity.trades;

import app.orders.Ticker;

/*
 Interface to filtering object push to trades screen
*/
public interface TradeFilterTarget<T extends Ticker> {
    /**
     * Returns true when the filter changed; callers use that to decide whether to resubscribe.
     */
    boolean applyFilter(T filter, Object source, boolean refresh);
}
