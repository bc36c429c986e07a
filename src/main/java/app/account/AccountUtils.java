package app.account;

import app.order.TimeInForce;

public class AccountUtils {

    /**
     * The text shown before any order rules are known: the name of the first default time in
     * force.
     */
    public static String getDefaultPlaceholder() {
        return TimeInForce.DEFAULTS[0].getName();
    }
}
