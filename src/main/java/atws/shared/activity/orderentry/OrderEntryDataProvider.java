package atws.shared.activity.orderentry;

import app.order.OrderTypeSpec;

/**
 * Order entry data others may read and drive: the order side and the selected order type.
 */
public interface OrderEntryDataProvider {

    /**
     * @return 'B' for buy, 'S' for sell.
     */
    char getSide();

    /**
     * Selects the given order type when it is among the allowed ones.
     */
    void setOrderType(OrderTypeSpec desiredType);
}
