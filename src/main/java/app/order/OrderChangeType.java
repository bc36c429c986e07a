package app.order;

public enum OrderChangeType {
    INITIAL,
    ORDER_TYPE_CHANGE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    SIDE_CHANGE,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE;

    /**
     * Everything except INITIAL and SIDE_CHANGE counts as an amendment, including the price cap
     * changes and a null type.
     */
    public static boolean isAmendment(OrderChangeType type) {
        return type != INITIAL && type != SIDE_CHANGE;
    }

    /**
     * Rules for a change of an order already being entered, as opposed to its initial rules.
     */
    public static boolean isSecondary(OrderChangeType type) {
        return isAmendment(type);
    }

    /**
     * Rules that only reload the current form in place: the price cap changes.
     */
    public static boolean isReload(OrderChangeType type) {
        return isPriceCapChange(type);
    }

    public static boolean isAttachment(OrderChangeType type) {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS;
    }

    public static boolean isPriceCapChange(OrderChangeType type) {
        return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
    }
}
