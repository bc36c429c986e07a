package scanner;

/**
 * Receives what scans the server offers: instrument types, scan types and locations, or the error
 * text.
 */
public interface ScannerParamsCallback {
    void onParams(String[] instruments, String[] scanTypes, String[] locations);

    void onError(String error);
}
