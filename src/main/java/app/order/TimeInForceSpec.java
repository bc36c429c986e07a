/*
 * Parses a spec string of the form TIF or TIF/tok1,tok2 into a TimeInForce, a list of capability
 * tokens and a list of order types. The tokens "o" and "a" become capabilities, read back through
 * isOutsideRthAllowed and isAlgoAllowed. Any other token is looked up as an order type name, and
 * unknown ones are logged and dropped. Equality compares the TimeInForce only.
 */
package app.order;

import com.connection.util.FieldTokenizer;
import app.Filter;
import app.ObjectVector;
import app.StringVector;

import static app.LogUtils.equalsSafe;
import static app.LogUtils.logFailure;

/**
 * It accompanies {@link TimeInForce},
 * because those types can have optional things like capabilities.
 */
public class TimeInForceSpec {
    private final StringVector capabilityTokens = new StringVector();
    /**
     * Holds the shared OrderType constants returned by fromToken, in the order the tokens appear.
     */
    private final ObjectVector orderTypes = new ObjectVector();

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    /**
     * The parsing constructor adds "o" and "a" to capabilityTokens when they are present in
     * the spec.
     */
    public boolean hasOCapability() {
        // Searches with the shared oMatcher filter.
        return capabilityTokens.indexWhere(oMatcher) >= 0;
    }

    public boolean hasACapability() {
        return capabilityTokens.indexWhere(aMatcher) >= 0;
    }

    public boolean isOutsideRthAllowed() {
        return hasOCapability();
    }

    public boolean isAlgoAllowed() {
        return hasACapability();
    }

    public ObjectVector getOrderTypes() {
        return orderTypes;
    }

    private final TimeInForce timeInForce;

    /**
     * Create TIF from the string.
     */
    public TimeInForceSpec(final String sourceValue) {
        // Passes false, so an unknown time in force becomes DAY instead of a custom value.
        this(sourceValue, false);
    }

    /**
     * We parse and cache capabilities delimited by ','.
     * Saved results can be accessed later via getter.
     */
    public TimeInForceSpec(final String sourceValue, final boolean createOrderType) {
        // Example: "GTC/o,LIMIT,XYZ" has its slash at index 3 and gives GTC. "o" goes to
        // capabilities and LIMIT to orderTypes, while "XYZ" is logged and dropped.
        final int capabilitiesIndex = sourceValue.indexOf('/');
        // The createOrderType flag is passed as unknownAsCustom, so it decides whether an unknown
        // time in force is kept as a custom value. It has no effect on how order type tokens are
        // handled.
        timeInForce = TimeInForce.fromString(capabilitiesIndex == -1 ? sourceValue : sourceValue.substring(0, capabilitiesIndex), createOrderType);
        FieldTokenizer fieldTokenizer = null;
        if (capabilitiesIndex != -1) {
            fieldTokenizer = new FieldTokenizer(sourceValue.substring(capabilitiesIndex + 1), ",");
        }
        while (fieldTokenizer != null && fieldTokenizer.hasMoreTokens()) {
            String token = fieldTokenizer.nextToken();

            // The match is case-sensitive: "O" is treated as an order type name, is not found, and
            // is logged.
            if (equalsSafe(token, "o") || equalsSafe(token, "a")) {
                capabilityTokens.add(token);
            } else {
                OrderType orderType = OrderType.fromToken(token);
                if (!OrderType.isNoneType(orderType)) {
                    orderTypes.add(orderType);
                } else {
                    logFailure("Unknown TIFs specific capability token '" + token + "' in " + sourceValue);
                }

            }
        }
    }

    /**
     * One shared filter instance per capability, reused by every spec.
     */
    private static final Filter oMatcher = new Filter() {
        @Override
        public boolean accept(Object value) {
            return equalsSafe(value, "o");
        }
    };

    private static final Filter aMatcher = new Filter() {
        @Override
        public boolean accept(Object value) {
            return equalsSafe(value, "a");
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeInForceSpec that = (TimeInForceSpec) o;

        // Capabilities and order types are ignored, so "GTC/o" equals "GTC".
        if (!equalsSafe(timeInForce, that.getTimeInForce())) return false;

        return true;
    }

    @Override
    public String toString() {
        // Each list that is present is printed with a trailing comma, and empty lists are left
        // out.
        return timeInForce + ";" + (capabilityTokens.size() > 0 ? "capabilities=" + capabilityTokens.toString() + "," : "") + (orderTypes.size() > 0 ? "order types=" + orderTypes.toString() + "," : "");
    }

    public static TimeInForceSpec ofDefault() {
        // BLANK's wire name is a single space, which fromString finds, so the result is BLANK with
        // no capabilities and no order types.
        return new TimeInForceSpec(TimeInForce.BLANK.getWireName());
    }
}
