/*
 * Callbacks through which WatchlistExporter reports progress, results and errors to the screen and
 * SyncCheckList checks the import limit; isFinishing and runOnUiThread let the exporter decide how
 * and when to deliver.
 */
package atws.shared.activity.watchlistsync;

import android.app.Activity;

import atws.shared.persistent.WatchlistPersistentItem;

import java.util.Vector;

public interface WatchlistExportView {
    void showProgress(int currentPosition);

    void onWatchlistsReceived(Vector<WatchlistPersistentItem> localWatchlists, boolean cancelled);

    void setSuccess(boolean success);

    Activity getActivity();

    void onFinished();

    boolean isFinishing();

    boolean isImportLimitExceeded();

    void onNoRemoteFile();

    void runOnUiThread(Runnable runnable);
}
