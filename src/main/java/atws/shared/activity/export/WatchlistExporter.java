package atws.shared.activity.export;

import atws.shared.activity.watchlistsync.ResultTimeout;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;

/**
 * Uploads the user's watchlists to the cloud storage, when cloud sync is on and the session allows
 * it, and reports the outcome.
 */
public final class WatchlistExporter {

    private WatchlistExporter() {
    }

    /**
     * Starts a silent export. The callback hears onSuccess once the upload is done, or onFailure
     * when the export is not allowed, fails, or takes longer than the result timeout.
     *
     * @param allowRetry whether a cloud sync that failed before may be tried again
     */
    public static void export(boolean allowRetry, final ExportCallback callback) {
        WatchlistSyncHelper.silentExportIfAllowed(allowRetry, new ResultTimeout() {
            @Override
            public void onTimedOut() {
                callback.onFailure();
            }

            @Override
            public void onCompleted() {
                callback.onSuccess();
            }
        });
    }
}
