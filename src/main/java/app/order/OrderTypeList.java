/*
 * Keeps OrderTypeSpec entries in an ObjectVector and finds the first entry whose order type is a
 * given OrderType. findByToken resolves a name first, so an unknown name searches for EMPTY.
 */
package app.order;

import app.Filter;
import app.ObjectVector;

public class OrderTypeList extends ObjectVector {

    public OrderTypeList() {
        super();
    }

    public OrderTypeSpec getOrderTypeSpec(final int index) {
        return (OrderTypeSpec)elementAt(index);
    }

    public OrderTypeSpec findByType(final OrderType orderType) {
        final int matchIndex = indexWhere(new Filter() {
            @Override
            public boolean accept(Object value) {
                // Compares by identity; this works because fromToken returns the shared constants.
                return ((OrderTypeSpec)value).getOrderType() == orderType;
            }
        });
        // Returns null when no entry matches.
        return matchIndex >= 0 ? getOrderTypeSpec(matchIndex) : null;
    }

    public OrderTypeSpec findByToken(final String orderTypeToken) {
        return findByType(OrderType.fromToken(orderTypeToken));
    }

}
