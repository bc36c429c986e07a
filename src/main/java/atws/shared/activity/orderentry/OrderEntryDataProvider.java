package atws.shared.activity.orderentry;

import app.order.OrderTypeSpec;

/**
 * Order entry data others may read and drive: the order side and the selected order type. The
 * price wheel reaches the same data as a CharValueHolder, to switch the order to mid price.
 */
public interface OrderEntryDataProvider extends CharValueHolder {

    /**
     * @return 'B' for buy, 'S' for sell.
     */
    char getSide();

    /**
     * Selects the given order type when it is among the allowed ones.
     */
    void setOrderType(OrderTypeSpec desiredType);

    @Override
    default char getSeparator() {
        return getSide();
    }

    @Override
    default void setValue(OrderTypeSpec spec) {
        setOrderType(spec);
    }
}
