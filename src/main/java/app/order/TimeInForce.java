/*
 * Fixed set of time-in-force values, each with a wire name, a display name and a supported flag.
 * fromString searches ALL for an exact wire name or a case-insensitive display name. For unknown
 * input it either makes a new custom value or falls back to DAY. Equality compares wire names
 * only. IOC, DTC, GTX, FOK and AUC are private and can be reached only through lookup.
 */
package app.order;

import app.i18n.AppStrings;

import static app.i18n.AppStrings.translate;
import static app.LogUtils.equalsSafe;

public class TimeInForce {

    /**
     * Uses a single space for both names and is the only constant marked unsupported.
     */
    public static final TimeInForce BLANK = new TimeInForce(" ", " ", false);

    public static final TimeInForce DAY = new TimeInForce("DAY", translate(AppStrings.DAY));
    public static final TimeInForce GTC = new TimeInForce("GTC", translate(AppStrings.GTC));
    public static final TimeInForce GTD = new TimeInForce("GTD", translate(AppStrings.GTD));
    public static final TimeInForce OPG = new TimeInForce("OPG", translate(AppStrings.OPG));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");

    private static final TimeInForce IOC = new TimeInForce("IOC", translate(AppStrings.IOC));
    private static final TimeInForce DTC = new TimeInForce("DTC", translate(AppStrings.DTC));
    private static final TimeInForce GTX = new TimeInForce("GTX", translate(AppStrings.GTX));
    private static final TimeInForce FOK = new TimeInForce("FOK", translate(AppStrings.FOK));
    private static final TimeInForce AUC = new TimeInForce("AUC", translate(AppStrings.AUC));

    /**
     * Searched in this order, so the first match wins.
     */
    private static final TimeInForce[] ALL = new TimeInForce[]{
            DAY,
            GTC,
            GTD,
            OPG,
            IOC,
            DTC,
            GTX,
            FOK,
            AUC,
            BLANK,
            ORTH,
            USE_ALGO
    };

    /**
     * Typical defaults, which do not require any detailed configuration:
     * DAY, GTC
     */
    public static final TimeInForce[] DEFAULTS = new TimeInForce[]{
            DAY,
            GTC
    };

    private final boolean supported;

    /**
     * Get the display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get the wire name.
     */
    public String getWireName() {
        return wireName;
    }

    private final String displayName;
    private final String wireName;

    /**
     * The wire name, which is what the order messages carry.
     */
    public String getName() {
        // getName, getCode and getWireName all return the same wire name.
        return wireName;
    }

    public String getCode() {
        return wireName;
    }

    /**
     * Same as fromString.
     */
    public static TimeInForce fromName(final String name, final boolean unknownAsCustom) {
        return fromString(name, unknownAsCustom);
    }

    private TimeInForce(final String token, final String displayName) {
        // Every value made through this constructor, custom ones included, is marked supported.
        this(token, displayName, true);
    }

    private TimeInForce(final String token, final String displayName, boolean supported) {
        wireName = token;
        this.displayName = displayName;
        this.supported = supported;
    }

    public static TimeInForce fromString(final String wireName, final boolean unknownAsCustom) {
        for (int i = 0; i < ALL.length; i++) {
            TimeInForce timeInForce = ALL[i];
            // Example: "ORTH" matches ORTH by wire name, and "orth" matches it through its display
            // name, ignoring case.
            if (timeInForce.getWireName().equals(wireName) || timeInForce.getDisplayName().equalsIgnoreCase(wireName)) {
                return timeInForce;
            }
        }
        // Example: "XYZ" with unknownAsCustom gives a new value whose wire and display names are
        // both "XYZ"; without unknownAsCustom it gives DAY. Each call makes a new object, so
        // compare these values with equals, not ==.
        return unknownAsCustom ? new TimeInForce(wireName, wireName) : DAY;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeInForce that = (TimeInForce) o;

        // Display name and supported flag are ignored.
        return equalsSafe(getWireName(), that.getWireName());
    }

    @Override
    public String toString() {
        return wireName + ";supported=" + supported;
    }
}
