package scanner;

/**
 * Told of the columns of a running scan and of each update of its rows.
 */
public interface ScannerListener {
    void onColumns(String[] columns);

    void onUpdate(ScannerUpdate update);
}
