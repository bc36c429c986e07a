/*
 * Classifies order status strings. The active and done checks compare exactly and are
 * case-sensitive, while the PreSubmitted and Inactive checks ignore case. A null or unknown status
 * is neither active nor done.
 */
package app.order;

import app.LogUtils;

public class OrderStatusUtils {
    public static boolean isActiveStatus(String ordStatus) {
        return "Inactive".equals(ordStatus) ||
                "PreSubmitted".equals(ordStatus) ||
                "PendingSubmit".equals(ordStatus) ||
                "Submitted".equals(ordStatus);
    }

    /**
     * An order can be edited while it is active.
     */
    public static boolean isEditable(String ordStatus) {
        return isActiveStatus(ordStatus);
    }

    public static boolean isDoneStatus(String ordStatus) {
        return "Filled".equals(ordStatus) ||
                "Cancelled".equals(ordStatus);
    }

    public static boolean isPreSubmitted(String ordStatus) {
        return LogUtils.isNotEmpty(ordStatus) && "PreSubmitted".equalsIgnoreCase(ordStatus);
    }

    public static boolean isDoneOrCancelling(String ordStatus) {
        // True for Filled, Cancelled or PendingCancel.
        return isDoneStatus(ordStatus) || "PendingCancel".equals(ordStatus);
    }

    public static boolean isInactive(String ordStatus) {
        return LogUtils.isNotEmpty(ordStatus) && "Inactive".equalsIgnoreCase(ordStatus);
    }
}
