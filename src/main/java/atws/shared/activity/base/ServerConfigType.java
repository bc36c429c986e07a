package atws.shared.activity.base;

import app.LogUtils;

/**
 * Enum to represent server configuration.
 */
public enum ServerConfigType {
    PAPER_CONFIG("local_paper"), PAPER_CLOUD("cloud_paper"), LIVE_CONFIG("local_prod"), LIVE_CLOUD("cloud_prod");
    private final String value;

    public String getValue() {
        return value;
    }

    /**
     * Constructor with value
     *
     * @param value string server config name
     */
    ServerConfigType(String value) {
        this.value = value;
    }

    /**
     * Finds by value
     *
     * @param value value type
     * @return - server config type instance
     */
    public static ServerConfigType findByValue(String value) {
        // Returns the first constant whose value matches by LogUtils.sameText, or null when none
        // matches, so callers must handle a null result.
        for (ServerConfigType t : values()) {
            if (LogUtils.sameText(value, t.value)) {
                return t;
            }
        }
        return null;
    }
}
