/*
 * Defines a fixed set of order types as shared static instances. Each has a token (translated text
 * or a literal), a name that serves as the lookup key, an alias and a supported flag. fromToken
 * and fromAlias scan VALUES in order and fall back to EMPTY, which means nothing is selected.
 * Equality and isNoneType compare names only, so code can match by equals or by identity against
 * these constants.
 */
package app.order;

import app.i18n.AppStrings;

import static app.i18n.AppStrings.translate;
import static app.LogUtils.equalsSafe;
import static app.LogUtils.isNotEmpty;

public class OrderType {

    // OrderType.EMPTY means 'nothing selected'.

    public static final OrderType EMPTY = new OrderType("", "", true);
    /**
     * With three string arguments the order is token, alias, name. LIMIT therefore has the
     * translated token, alias "LMT" and name "LIMIT".
     */
    public static final OrderType LIMIT = new OrderType(translate(AppStrings.LIMIT), "LMT", "LIMIT");
    public static final OrderType MARKET = new OrderType(translate(AppStrings.MARKET), "MKT", "MARKET");
    public static final OrderType RELATIVE = new OrderType(translate(AppStrings.RELATIVE), "REL", "RELATIVE");
    public static final OrderType STOP = new OrderType(translate(AppStrings.STOP), "STP", "STOP");
    public static final OrderType STOP_LIMIT = new OrderType(translate(AppStrings.STOP_LIMIT), "STP LMT", "STOP_LIMIT");
    public static final OrderType TRAILING_STOP = new OrderType(translate(AppStrings.TRAIL), "TRAIL", "TRAILING_STOP");
    public static final OrderType MIDPRICE = new OrderType(translate(AppStrings.MIDPRICE), "MIDPRICE", "MIDPRICE");
    /**
     * A string, string, boolean form gives token and name with no alias. PEG_MARKET's alias falls
     * back to its name "PEGMKT", and it is marked unsupported.
     */
    public static final OrderType PEG_MARKET = new OrderType("PegMkt", "PEGMKT", false);
    public static final OrderType PEG_MIDPOINT = new OrderType("PegMidpoint", "PEGMID", false);
    public static final OrderType VWAP = new OrderType("Vwap", "VWAP", false);
    public static final OrderType QUOTE = new OrderType("Quote", "QUOTE", false);
    public static final OrderType MARKET_ON_CLOSE = new OrderType(translate(AppStrings.MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
    public static final OrderType LIMIT_ON_CLOSE = new OrderType(translate(AppStrings.LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
    public static final OrderType TRAILING_STOP_LIMIT = new OrderType(translate(AppStrings.TRAIL_LIMIT), "TRAIL LMT", "TRAILING_STOP_LIMIT");
    public static final OrderType FIX_PEG = new OrderType("FIXPeg", "FIX_PEG", false);
    public static final OrderType RELATIVE_TO_STOCK = new OrderType("RelativeToStock", "RELATIVE_TO_STOCK", false);
    public static final OrderType MARKET_TO_LIMIT = new OrderType("Market To Limit", "MARKET_TO_LIMIT", false);
    public static final OrderType BOX_TOP = new OrderType("BoxTop", "BOX_TOP", false);
    public static final OrderType MARKET_PROTECT = new OrderType(translate(AppStrings.MARKET_PROTECT), "MKT PRT", "MKT_PROTECT");
    public static final OrderType STOP_PROTECT = new OrderType(translate(AppStrings.STOP_PROTECTION), "STP PRT", "STPPRT");
    public static final OrderType ALERT = new OrderType("Alert", "ALERT", false);
    /**
     * The two-argument form gives token and name; the alias becomes the name "MIT", and the type
     * is supported.
     */
    public static final OrderType MIT = new OrderType(translate(AppStrings.MARKET_IF_TOUCHED), "MIT");
    public static final OrderType LIT = new OrderType(translate(AppStrings.LIMIT_IF_TOUCHED), "LIT");
    public static final OrderType VOLATILITY = new OrderType("Volatility", "VOLATILITY", false);
    public static final OrderType AUTO = new OrderType("Auto", "AUTO", false);
    public static final OrderType TRAILING_MIT = new OrderType("Trailing MIT", "TRAILING_MIT", false);
    public static final OrderType TRAILING_LIT = new OrderType("Trailing LIT", "TRAILING_LIT", false);
    public static final OrderType IBOT = new OrderType("IBot", "IBOT");
    public static final OrderType EDIT_PRESET = new OrderType("Edit Preset", "EDIT_PRESET");

    /**
     * EMPTY is not listed, so lookups can return it only as their fallback. Every name and every
     * alias here is distinct, so the order of the list does not change which type a lookup finds.
     */
    private static final OrderType[] VALUES = new OrderType[]{
            LIMIT,
            MARKET,
            RELATIVE,
            STOP,
            STOP_LIMIT,
            TRAILING_STOP,
            MIDPRICE,
            PEG_MARKET,
            PEG_MIDPOINT,
            VWAP,
            QUOTE,
            MARKET_ON_CLOSE,
            LIMIT_ON_CLOSE,
            TRAILING_STOP_LIMIT,
            FIX_PEG,
            RELATIVE_TO_STOCK,
            MARKET_TO_LIMIT,
            BOX_TOP,
            MARKET_PROTECT,
            ALERT,
            MIT,
            LIT,
            VOLATILITY,
            AUTO,
            TRAILING_MIT,
            TRAILING_LIT,
            STOP_PROTECT,
            IBOT,
            EDIT_PRESET
    };

    private final boolean supported;

    private final String token;

    private final String alias;

    private final String name;

    /**
     * The order type preselected for a new order.
     */
    public static final OrderType DEFAULT = LIMIT;

    /**
     * The wire token of the type, as sent in order messages.
     */
    public String getCode() {
        // Returns the name, the same value as getName, not the token.
        return name;
    }

    public String getToken() {
        // The first constructor argument: translated text for many types, a literal such as
        // "PegMkt" for others.
        return token;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns an alias
     *
     * @return an alias
     */
    public String getAlias() {
        // Never null: the constructor replaces a missing alias with the name. EMPTY's alias is
        // therefore the same as its name.
        return alias;
    }

    public boolean isSupported() {
        return supported;
    }

    private OrderType(String cqgToken, String displayToken) {
        this(cqgToken, null, displayToken, true);
    }

    private OrderType(String cqgToken, String alias, String displayToken) {
        this(cqgToken, alias, displayToken, true);
    }

    private OrderType(String cqgToken, String displayToken, boolean supported) {
        this(cqgToken, null, displayToken, supported);
    }

    /**
     * All other constructors chain into this one.
     */
    private OrderType(String cqgToken, String alias, String displayToken, boolean supported) {
        token = cqgToken;
        // Both null and empty aliases fall back to the name.
        this.alias = isNotEmpty(alias)? alias : displayToken;
        name = displayToken;
        this.supported = supported;
    }

    /**
     * Matches the name exactly and case-sensitively, not the token or the alias. "LIMIT" gives
     * LIMIT, while "LMT" gives EMPTY. Null or unknown input also gives EMPTY, never null.
     */
    public static OrderType fromToken(final String typeToken) {
        if (typeToken != null) {
            for (OrderType value : VALUES) {
                if (value.getName().equals(typeToken)) {
                    return value;
                }
            }
        }
        return EMPTY;
    }


    /**
     * Matches the alias: "LMT" gives LIMIT and "MIT" gives MIT. An empty or null alias returns
     * EMPTY without scanning.
     */
    public static OrderType fromAlias(final String alias) {
        if (isNotEmpty(alias)) {
            for (OrderType value : VALUES) {
                if (value.getAlias().equals(alias)) {
                    return value;
                }
            }
        }
        return EMPTY;
    }

    @Override
    public String toString() {
        return "OrderTypeToken[" + name + "]";
    }

    public static boolean isNone(final OrderType orderType) {
        return isNoneType(orderType);
    }

    /**
     * A null type, or any type whose name equals EMPTY's name, counts as no selection.
     */
    public static boolean isNoneType(final OrderType orderType) {
        return orderType == null || equalsSafe(orderType.getName(), EMPTY.getName());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final OrderType orderType = (OrderType) o;
        // Only the name is compared, so token, alias and supported flag play no part.
        return equalsSafe(name, orderType.getName());
    }


}
