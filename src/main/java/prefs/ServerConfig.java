package prefs;

/**
 * Configuration the server sends for the session. A null value means the server sent none, so the
 * current setting stays.
 */
public class ServerConfig {
    private final String exchangeList;
    private final String exchangeFilter;

    public ServerConfig(String exchangeList, String exchangeFilter) {
        this.exchangeList = exchangeList;
        this.exchangeFilter = exchangeFilter;
    }

    /**
     * Comma-separated exchange names.
     */
    public String exchangeList() {
        return exchangeList;
    }

    public String exchangeFilter() {
        return exchangeFilter;
    }
}
