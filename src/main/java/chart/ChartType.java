/*
 * Defines a fixed set of chart types as singleton constants, each of which registers itself by
 * name in a static table from its constructor. fromName turns a stored name back into the same
 * instance, and isSupportedName checks a name against a separate, narrower supported list.
 */
package chart;

import app.LogUtils;
import app.i18n.AppStrings;

import java.util.Hashtable;

public class ChartType {

    // Must be initialized before the constants below, whose constructors register in it
    private static final Hashtable typesByName = new Hashtable();

    public static final ChartType LINE = new ChartType("LINE", AppStrings.translate(AppStrings.LINE));
    public static final ChartType BAR = new ChartType("BAR", AppStrings.translate(AppStrings.BAR));
    public static final ChartType CANDLE = new ChartType("CANDLE", AppStrings.translate(AppStrings.CANDLE));
    /**
     * ZBAR has an empty label, while the other constants take translated labels.
     */
    public static final ChartType ZBAR = new ChartType("ZBAR", "");

    /**
     * PRIMARY_TYPES is public and not final, so callers can reassign it.
     */
    public static ChartType[] PRIMARY_TYPES = new ChartType[] {LINE, BAR, CANDLE};

    /**
     * LINE is absent here, so fromName("LINE") returns a type, yet isSupportedName("LINE") returns
     * false.
     */
    private static ChartType[] SUPPORTED_TYPES = new ChartType[] {BAR, CANDLE, ZBAR};
    private final String label;
    private final String name;

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return name;
    }

    private ChartType(String name, String label) {
        this.label = label;
        this.name = name;
        typesByName.put(name, this);
    }

    public static ChartType fromName(String chartTypeName) {
        // A blank name gives null without touching the table, and an unknown name gives null from
        // the lookup.
        return LogUtils.isBlank(chartTypeName) ? null : (ChartType) typesByName.get(chartTypeName);
    }

    public static boolean isSupported(ChartType chartType) {
        // The argument must be non-null, since its name is read before the check.
        return isSupportedName(chartType.getName());
    }

    public static boolean isSupportedName(String chartTypeName) {
        boolean isSupported = false;
        for (ChartType supportedType : SUPPORTED_TYPES) {
            if (supportedType.getName().equals(chartTypeName)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    @Override
    public String toString() {
        return "ChartType[" + this.name + "]";
    }

}
