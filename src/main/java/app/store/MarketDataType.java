package app.store;

import app.LogUtils;

/**
 * A closed set of three data-type constants; callers compare them by identity.
 */
public class MarketDataType {
    public static final MarketDataType REALTIME = new MarketDataType("realtime");
    public static final MarketDataType DELAYED = new MarketDataType("delayed");
    public static final MarketDataType MIXED = new MarketDataType("mixed");
    private final String name;


    private MarketDataType(String name) {
        this.name = name;
    }

    public static MarketDataType fromString(String s) {
        // "realtime" and "delayed" map to their constants, and any other value maps to MIXED.
        return LogUtils.equalsText(s, "realtime") ? REALTIME : LogUtils.equalsText(s, "delayed") ? DELAYED : MIXED;
    }
}
