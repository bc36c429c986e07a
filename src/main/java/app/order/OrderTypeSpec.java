/*
 * Parses a spec string of the form NAME or NAME/cap1,cap2 into an OrderType and a list of
 * capability strings. The part before the first '/' is looked up by name, so an unknown name
 * yields EMPTY. Equality compares the order type alone.
 */
package app.order;

import com.connection.util.FieldTokenizer;
import app.Filter;
import app.StringVector;

import static app.LogUtils.equalsSafe;

/**
 * It accompanies {@link OrderType},
 * because those types can have optional things like capabilities.
 */
public class OrderTypeSpec {

    private final StringVector capabilities = new StringVector();
    private final OrderType orderType;

    public OrderTypeSpec(final String sourceValue) {
        // Example: "LIMIT/a,b" has its slash at index 5, so the type is LIMIT and the capabilities
        // are "a" and "b".
        final int capabilitiesIndex = sourceValue.indexOf('/');
        orderType = OrderType.fromToken(capabilitiesIndex == -1 ? sourceValue : sourceValue.substring(0, capabilitiesIndex));
        FieldTokenizer fieldTokenizer = null;
        if (capabilitiesIndex != -1) {
            fieldTokenizer = new FieldTokenizer(sourceValue.substring(capabilitiesIndex + 1), ",");
        }
        // With no slash the tokenizer stays null and the capability list stays empty.
        while (fieldTokenizer != null && fieldTokenizer.hasMoreTokens()) {
            capabilities.add(fieldTokenizer.nextToken());
        }
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public boolean hasCapability(final String capability) {
        return capabilities.indexWhere(new Filter() {
            @Override
            public boolean accept(Object value) {
                // An exact, case-sensitive match against each stored capability.
                return equalsSafe(value, capability);
            }
        }) >= 0;
    }

    @Override
    public String toString() {
        return "OrderType" + "[" + orderType.getName() + "," + capabilities + "]";
    }

    public static boolean isAnyOrderType(final OrderTypeSpec orderTypeSpec) {
        // A null spec, or one whose type has EMPTY's name, means any order type is acceptable.
        return orderTypeSpec == null || equalsSafe(orderTypeSpec.getOrderType().getName(), OrderType.EMPTY.getName());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderTypeSpec that = (OrderTypeSpec) o;

        // Capabilities are ignored, so "LIMIT/a" equals "LIMIT".
        return equalsSafe(orderType, that.getOrderType());
    }
}
