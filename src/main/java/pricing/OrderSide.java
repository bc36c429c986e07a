package pricing;

import app.i18n.AppStrings;

/**
 * The side of an order, a trade or a selected option-chain leg, with the one-letter code the
 * server uses for it. Lower-case codes mark fills of fractional shares.
 */
public enum OrderSide {
    BUY('B', AppStrings.BUY),
    SELL('S', AppStrings.SELL),
    FRACTIONAL_BUY('b', AppStrings.BUY),
    FRACTIONAL_SELL('s', AppStrings.SELL),
    NONE(' ', null),
    /**
     * A leg shown in the option chain that the user has not picked a side for.
     */
    DEFAULT('D', null);

    /**
     * A leg picked in the option chain at the ask: a buy.
     */
    public static final OrderSide SELECTED = BUY;
    /**
     * A leg picked in the option chain at the bid: a sell.
     */
    public static final OrderSide TIMING_SELECTED = SELL;

    private final char code;
    private final String labelKey;

    OrderSide(char code, String labelKey) {
        this.code = code;
        this.labelKey = labelKey;
    }

    public char code() {
        return code;
    }

    public char getCode() {
        return code;
    }

    public String getLabel() {
        return labelKey != null ? AppStrings.translate(labelKey) : "";
    }

    public boolean isBuy() {
        return this == BUY || this == FRACTIONAL_BUY;
    }

    public boolean isSell() {
        return this == SELL || this == FRACTIONAL_SELL;
    }

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isFractional() {
        return this == FRACTIONAL_BUY || this == FRACTIONAL_SELL;
    }

    /**
     * Only buys and sells carry an action of their own that a trade can spell out in full.
     */
    public boolean hasFullAction() {
        return isBuy() || isSell();
    }

    /**
     * The side of a code; an unknown code gives NONE.
     */
    public static OrderSide fromCode(char code) {
        for (OrderSide side : values()) {
            if (side.code == code) {
                return side;
            }
        }
        return NONE;
    }

    public static OrderSide fromCode(Character code) {
        return code != null ? fromCode(code.charValue()) : NONE;
    }

    public static OrderSide fromChar(char code) {
        return fromCode(code);
    }

    public static OrderSide fromChar(Character code) {
        return fromCode(code);
    }
}
