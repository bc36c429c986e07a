/*
 * Classifies drop-down entries by their display text into normal items and special options, each
 * with an adapter view-type code. The texts come from order types, time-in-force values and the
 * default decision maker. The codes 0 to 6 follow declaration order and serve as contiguous view
 * types.
 */
package atws.shared.activity.orderentry;

import app.LogUtils;
import app.order.OrderType;
import app.order.TimeInForce;

/**
 * Enum to explicitly define view types for adaptor.
 */
enum SpecialOptionType {
    NORMAL(0, ""),
    IBOT_KEY(1, OrderType.IBOT.getToken()),
    TIF_ORTH(2, TimeInForce.ORTH.getDisplayName()),
    EDIT_PRESET(3, OrderType.EDIT_PRESET.getToken()),
    DECISION_MAKER(4, DecisionMakerRow.defaultDecisionMaker.getName()),
    MIDPRICE(5, OrderType.MIDPRICE.getToken()),
    TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getDisplayName());

    private final int code;
    private final String text;

    int getCode() {
        return code;
    }

    String getText() {
        return text;
    }

    SpecialOptionType(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Returns the first constant, in declaration order, whose text matches under
     * LogUtils.equalsIgnoreEmpty, and NORMAL when none does.
     */
    static SpecialOptionType fromText(String text) {
        for (SpecialOptionType type : values()) {
            if (LogUtils.equalsIgnoreEmpty(type.getText(), text)) {
                return type;
            }
        }
        return NORMAL;
    }
}
