/*
 * Single shared receiver for a cloud storage byte transfer that turns its callbacks into actions
 * on whichever export view is attached. Each callback is wrapped as a PendingAction and posted to
 * the view's UI thread. With no view, or a finishing one, the action is held instead, the newest
 * replacing any earlier one, and attach replays it. cancel stops delivery and drops what is held,
 * and reset prepares for the next transfer.
 */
package atws.shared.activity.watchlistsync;

import app.LogUtils;

import atws.shared.persistent.WatchlistPersistentItem;

import java.util.Vector;

import app.storage.CloudStorage;

public class WatchlistExporter extends CloudStorage.ByteTransfer {
    private static WatchlistExporter INSTANCE = new WatchlistExporter();
    private WatchlistExportView view;
    /**
     * Holds at most one undelivered action; a newer one overwrites it.
     */
    private volatile PendingAction pendingAction;
    /** Set by cancel; results that arrive afterwards are dropped until reset. */
    private volatile boolean cancelled;

    public static WatchlistExporter getInstance() {
        return INSTANCE;
    }

    private WatchlistExporter() {
    }

    @Override
    public final void onProgress(final int progress) {
        dispatch(new PendingAction() {
            @Override
            public void apply(WatchlistExportView view) {
                view.showProgress(progress);
            }
        });
    }

    @Override
    public final void onError(String message) {
        dispatch(new PendingAction() {
            @Override
            public void apply(WatchlistExportView view) {
                view.setSuccess(true);
            }
        });
        LogUtils.logFailure("Watchlist download failed: " + message);
    }

    @Override
    protected void finishTransfer() {
        dispatch(new PendingAction() {
            @Override
            public void apply(WatchlistExportView view) {
                view.setSuccess(false);
                view.onNoRemoteFile();
            }
        });
        LogUtils.logMessage("Remote watchlist file not found");
    }

    @Override
    protected final void onBytes(final byte[] bytes) {
        // The bytes are parsed inside the action, on the view's UI thread, and only if the
        // transfer is still not cancelled then. A parse error is caught, logged and reported
        // through setSuccess(true).
        dispatch(new PendingAction() {
            @Override
            public void apply(WatchlistExportView view) {
                try {
                    // Progress shown is the transferred share plus 5.
                    view.showProgress(getProgress() + 5);
                    view.setSuccess(false);
                    if (!isCancelled()) {
                        Vector<WatchlistPersistentItem> localWatchlists = WatchlistSyncHelper.parseWatchlists(bytes);
                        view.onWatchlistsReceived(localWatchlists, false);
                    }
                } catch (Exception e) {
                    view.setSuccess(true);
                    LogUtils.logError("Storage activity failed: ", e);
                }
            }
        });
        LogUtils.logMessage("Watchlist download completed");
    }

    private void dispatch(PendingAction action) {
        WatchlistExportView view = this.view;
        // With no live view the action is held. When cancelled it is stored and then cleared
        // below, so it is neither run nor kept.
        if (view == null || view.isFinishing() || isCancelled()) {
            pendingAction = action;
        } else {
            view.runOnUiThread(action);
        }
        if (isCancelled()) {
            this.pendingAction = null;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops delivering results of the running transfer and drops a held one. */
    public void cancel() {
        cancelled = true;
        pendingAction = null;
    }

    /** Starts over for a new transfer: progress cleared, not cancelled, nothing held. */
    @Override
    public void reset() {
        super.reset();
        cancelled = false;
        pendingAction = null;
    }

    /**
     * attach(null) detaches but keeps a held action for the next view. A held action runs at once
     * on the calling thread, not through runOnUiThread.
     */
    public void attach(WatchlistExportView view) {
        this.view = view;
        if (view != null) {
            PendingAction action = pendingAction;
            if (action != null && !isCancelled()) {
                action.run();
            }
            this.pendingAction = null;
        }
    }

    public abstract class PendingAction implements Runnable {
        public abstract void apply(WatchlistExportView view);

        @Override
        public final void run() {
            // Reads the exporter's view at run time, so an action posted to a view that has since
            // been detached stores itself again and waits for the next attach.
            if (view != null) {
                apply(view);
            } else {
                pendingAction = this;
            }
        }
    }
}
