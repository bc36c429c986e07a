package reports;

/**
 * Receives the text of a requested report, or the error text.
 */
public interface ReportCallback {
    void onReport(String report);

    void onError(String error);
}
