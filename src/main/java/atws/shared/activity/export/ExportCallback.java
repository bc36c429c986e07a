package atws.shared.activity.export;

/**
 * Told how a watchlist export ended; exactly one of the two is called.
 */
public interface ExportCallback {

    void onSuccess();

    /**
     * The export was not allowed, failed, or did not finish in time.
     */
    void onFailure();
}
