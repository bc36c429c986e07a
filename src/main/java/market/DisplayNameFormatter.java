package market;

import app.market.Order;
import app.market.PositionData;
import contract.SecType;

/**
 * Formats the name a position is shown under, by the same rules as its position data.
 */
public final class DisplayNameFormatter {

    private DisplayNameFormatter() {
    }

    public static String format(Order position, SecType secType) {
        return PositionData.resolveDisplayName(position, secType);
    }
}
