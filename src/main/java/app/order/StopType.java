/*
 * Enumerates the stop order kinds, each wrapping an OrderType. INVALID wraps EMPTY and reports a
 * translated token instead. fromString matches on the wrapped type's name or on the token, and
 * getStopTypes returns only the selectable kinds.
 */
package app.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.i18n.AppStrings;

import static app.i18n.AppStrings.translate;
import static app.LogUtils.isEmpty;

public enum StopType {
    STOP(OrderType.STOP),
    STOP_LIMIT(OrderType.STOP_LIMIT),
    INVALID(OrderType.EMPTY) {
        @Override
        public String getToken() {
            // Replaces EMPTY's token so that INVALID has readable text.
            return translate(AppStrings.INVALID);
        }
    };

    private final OrderType orderType;

    public String getToken() {
        return orderType.getToken();
    }

    public OrderType getOrderType() {
        return orderType;
    }

    StopType(OrderType orderType) {
        this.orderType = orderType;
    }

    public static StopType fromString(final String string) {
        StopType result = null;
        if (!isEmpty(string)) {
            for (StopType stopType : StopType.values()) {
                // Example: "STOP" matches STOP by name, and the translated invalid text matches
                // INVALID by token. Null or empty input skips the scan and returns null.
                if (stopType.getOrderType().getName().equals(string) || stopType.getToken().equals(string)) {
                    result = stopType;
                    break;
                }
            }
        }
        return result;
    }

    public static List<StopType> getStopTypes() {
        List<StopType> copyOfValues = new ArrayList<StopType>(Arrays.asList(StopType.values()));
        // Builds a new list from values() and drops INVALID, so callers get STOP and STOP_LIMIT in
        // declaration order and may modify the list.
        copyOfValues.remove(INVALID);
        return copyOfValues;
    }
}
