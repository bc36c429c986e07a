package alerts;

import app.LogUtils;
import app.order.OrderStatusUtils;

/**
 * Reads the state of an alert from its status text (the order status the server reports for it).
 */
public final class AlertHelper {
    private static final String NEW = "New";
    private static final String FILLED = "Filled";
    private static final String TRIGGERED = "Triggered";

    private AlertHelper() {
    }

    /** A status is defined once the server has reported one. */
    public static boolean isDefined(String status) {
        return LogUtils.isNotEmpty(status);
    }

    /** An alert not yet stored on the server has no status or the "New" one. */
    public static boolean isStatusNew(String status) {
        return !isDefined(status) || NEW.equalsIgnoreCase(status.trim());
    }

    /** Defaults may be applied to new alerts and to alerts still active on the server. */
    public static boolean isSupported(String status) {
        return isStatusNew(status) || OrderStatusUtils.isActiveStatus(status);
    }

    /** An alert that has fired for good reports the filled status; it can no longer be edited. */
    public static boolean isTriggerType(String status) {
        return isDefined(status) && FILLED.equalsIgnoreCase(status.trim());
    }

    /** Filled, cancelled or triggered alerts do not change any more. */
    public static boolean isFinalState(String status) {
        return OrderStatusUtils.isDoneStatus(status) || (isDefined(status) && TRIGGERED.equalsIgnoreCase(status.trim()));
    }

    /** Only a new alert may take over the id, name or account of another one. */
    public static boolean isAllowed(String status) {
        return isStatusNew(status);
    }
}
