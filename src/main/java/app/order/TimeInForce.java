package app.order;

import l10n.Texts;

import static l10n.Texts.translate;
import static utils.Utils.equalsSafe;

public class TimeInForce {

    public static final TimeInForce BLANK = new TimeInForce(" ", " ", false);

    public static final TimeInForce DAY = new TimeInForce("DAY", translate(Texts.DAY));
    public static final TimeInForce GTC = new TimeInForce("GTC", translate(Texts.GTC));
    public static final TimeInForce GTD = new TimeInForce("GTD", translate(Texts.GTD));
    public static final TimeInForce OPG = new TimeInForce("OPG", translate(Texts.OPG));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");

    private static final TimeInForce IOC = new TimeInForce("IOC", translate(Texts.IOC));
    private static final TimeInForce DTC = new TimeInForce("DTC", translate(Texts.DTC));
    private static final TimeInForce GTX = new TimeInForce("GTX", translate(Texts.GTX));
    private static final TimeInForce FOK = new TimeInForce("FOK", translate(Texts.FOK));
    private static final TimeInForce AUC = new TimeInForce("AUC", translate(Texts.AUC));

    /**
     * Lookup order; the first match wins, and private constants can be reached only through
     * fromString.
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

    private TimeInForce(final String token, final String displayName) {
        this(token, displayName, true);
    }

    private TimeInForce(final String token, final String displayName, boolean supported) {
        wireName = token;
        this.displayName = displayName;
        this.supported = supported;
    }

    /**
     * Matches the wire name exactly or the display name ignoring case. Unknown input yields either
     * a new supported custom TIF or DAY; null falls through to that fallback.
     */
    public static TimeInForce fromString(final String wireName, final boolean unknownAsCustom) {
        for (int i = 0; i < ALL.length; i++) {
            TimeInForce timeInForce = ALL[i];
            if (timeInForce.getWireName().equals(wireName) || timeInForce.getDisplayName().equalsIgnoreCase(wireName)) {
                return timeInForce;
            }
        }
        return unknownAsCustom ? new TimeInForce(wireName, wireName) : DAY;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeInForce that = (TimeInForce) o;

        // Equality is by wire name, so a custom TIF equals another with the same name.
        return equalsSafe(getWireName(), that.getWireName());
    }

    @Override
    public String toString() {
        return wireName + ";supported=" + supported;
    }
}
