package scanner;

/**
 * What a market scanner looks for: an instrument type, a scan type, a location (exchange
 * group), optional filters and the most rows to return.
 */
public class ScannerQuery {
    private final String instrument;
    private final String scanType;
    private final String location;
    private final String filters;
    private final int maxRows;

    public ScannerQuery(String instrument, String scanType, String location, String filters, int maxRows) {
        this.instrument = instrument;
        this.scanType = scanType;
        this.location = location;
        this.filters = filters;
        this.maxRows = maxRows;
    }

    public String instrument() {
        return instrument;
    }

    public String scanType() {
        return scanType;
    }

    public String location() {
        return location;
    }

    /**
     * Null when the scan has no filters.
     */
    public String filters() {
        return filters;
    }

    public int maxRows() {
        return maxRows;
    }

    @Override
    public String toString() {
        return "ScannerQuery[" + instrument + ", " + scanType + ", " + location + ", " + filters + ", " + maxRows + "]";
    }
}
