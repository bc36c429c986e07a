/*
 * Fixed set of trigger methods, each pairing a numeric code with a label translated when the class
 * loads. fromCode searches VALUES, which holds every constant except UNSET, and returns UNSET for
 * any code not found, including null and -1. For example, 7 gives DOUBLE_BID_ASK and 5 gives
 * UNSET. values returns that same array, ordered as VALUES lists them rather than by code, so
 * callers must not modify it. toString shows the label.
 */
package alerts;

import app.i18n.AppStrings;

public class TriggerMethod {

    public static final TriggerMethod UNSET = new TriggerMethod(new Integer(-1), AppStrings.translate(AppStrings.UNKNOWN));
    public static final TriggerMethod DEFAULT = new TriggerMethod(new Integer(0), AppStrings.translate(AppStrings.DEFAULT));
    public static final TriggerMethod LAST = new TriggerMethod(new Integer(1), AppStrings.translate(AppStrings.DOUBLE_BID_ASK));
    public static final TriggerMethod BID_ASK = new TriggerMethod(new Integer(2), AppStrings.translate(AppStrings.LAST));
    public static final TriggerMethod MID = new TriggerMethod(new Integer(3), AppStrings.translate(AppStrings.DOUBLE_LAST));
    public static final TriggerMethod DOUBLE_LAST = new TriggerMethod(new Integer(4), AppStrings.translate(AppStrings.BID_ASK));
    public static final TriggerMethod DOUBLE_BID_ASK = new TriggerMethod(new Integer(7), AppStrings.translate(AppStrings.LAST_OR_BID_ASK));
    public static final TriggerMethod DOUBLE_MID = new TriggerMethod(new Integer(8), AppStrings.translate(AppStrings.MID_POINT));

    private final Integer m_code;
    private final String m_label;

    private TriggerMethod(Integer code, String label) {
        m_code = code;
        m_label = label;
    }

    public Integer getCode() {
        return m_code;
    }

    public String getLabel() {
        return m_label;
    }

    private static final TriggerMethod[] VALUES =  {DEFAULT, BID_ASK, MID, DOUBLE_LAST, LAST, DOUBLE_BID_ASK, DOUBLE_MID};

    public static TriggerMethod fromCode(Integer code) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].getCode().equals(code)) {
                return VALUES[i];
            }
        }
        return UNSET;
    }

    public static TriggerMethod[] values() {
        return VALUES;
    }

    public String toString() {
        return getLabel();
    }
}
