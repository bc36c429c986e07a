package atws.shared.activity.orderentry;

import android.os.Parcelable;

/**
 * Order values the bot is started with; each is the text shown for the field, null when not set.
 */
public interface OrderData extends Parcelable {

    String getSize();

    String getTimeInForce();

    String getLimitPrice();

    String getDisplaySize();

    String getStopPrice();

    String getTrailingAmount();

    String getTrailingUnit();

    String getOutsideRth();

    /**
     * @return the trigger price
     */
    String getTtValue();

    String getRelativeOffsetAmount();

    String getOrderType();

    String getRelativeOffsetPercent();

    /**
     * @return the account or allocation group the order goes to
     */
    String getAllocationId();

    String getAllocationMethod();

    String getAllocationPercent();

    /**
     * @return 'B' for buy, 'S' for sell, null when unknown
     */
    Character getSide();
}
