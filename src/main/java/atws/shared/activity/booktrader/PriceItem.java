/*
 * Wraps an order type so list widgets that call toString show its token; the item must be non-null
 * then.
 */
package atws.shared.activity.booktrader;

import app.order.OrderType;

public class PriceItem {

    private OrderType item;

    public OrderType getItem() {
        return item;
    }

    public PriceItem(OrderType item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return item.getToken();
    }
}
