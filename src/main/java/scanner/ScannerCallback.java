package scanner;

import java.util.List;

/**
 * Receives the columns of a scan and, after each update, all its rows so far: their conidexes,
 * labels and the total count of rows.
 */
public interface ScannerCallback {
    void onColumns(String[] columns);

    void onResults(List<String> items, List<String> labels, int count);
}
