package atws.shared.watchlist;

import java.util.List;

import app.LogUtils;
import atws.shared.persistent.WatchlistPersistentItem;
import sync.WatchlistChannel;
import watchlist.WatchlistRequest;

/**
 * Synchronization of the local watchlists with the server's (CCP cloud) at login: one request for
 * the list, whose steps are reported to the listener of the sync in progress. The synced flag
 * tells whether the local lists are known to match the server.
 */
public final class WatchlistSync {

    /** Where the watchlists that replaced the local ones came from. */
    public enum Change {
        USER,
        SYSTEM;

        static Change of(WatchlistStorage.WatchlistSource source) {
            return source == WatchlistStorage.WatchlistSource.SYSTEM ? SYSTEM : USER;
        }
    }

    public interface Listener {
        /** The server answered the step, and the local lists were updated with the given ones. */
        void onWatchlistUpdate(WatchlistChannel.Action action, List<WatchlistPersistentItem> list);

        void onWatchlistError(WatchlistChannel.Action action, String body);

        /** The request is about to be sent. */
        void onStart();

        /** The sync was cancelled; no more calls follow. */
        void onStop();

        void onChange(Change change);
    }

    private static volatile boolean synced;
    private static Listener activeListener;

    private WatchlistSync() {
    }

    public static boolean isSynced() {
        return synced;
    }

    public static void setSynced(boolean synced) {
        WatchlistSync.synced = synced;
    }

    /**
     * Asks the server for the watchlists. Replies for a listener that was replaced or cancelled
     * since are dropped.
     *
     * @param completion run instead of the listener when there is none
     * @return true if the request was sent
     */
    public static boolean request(final Listener listener, final Runnable completion) {
        synchronized (WatchlistSync.class) {
            activeListener = listener;
        }
        if (listener != null) {
            listener.onStart();
        }
        WatchlistStorage.WatchlistCallback callback = listener == null ? null : new WatchlistStorage.WatchlistCallback() {
            @Override
            public void onRequestSent() {
                LogUtils.logMessage("WatchlistSync: request sent");
            }

            @Override
            public void onSourceChanged(WatchlistStorage.WatchlistSource watchlistSource) {
                if (isActive(listener)) {
                    listener.onChange(Change.of(watchlistSource));
                }
            }

            @Override
            public void onError(WatchlistRequest.RequestType requestType, String errorMessage) {
                if (isActive(listener)) {
                    listener.onWatchlistError(WatchlistChannel.Action.of(requestType), errorMessage);
                }
            }

            @Override
            public void onSuccess(WatchlistRequest.RequestType requestType, List<WatchlistPersistentItem> acceptedWatchlists) {
                if (isActive(listener)) {
                    listener.onWatchlistUpdate(WatchlistChannel.Action.of(requestType), acceptedWatchlists);
                }
            }

            @Override
            public void onImportFinished() {
                LogUtils.logMessage("WatchlistSync: import finished");
            }
        };
        return WatchlistStorage.getWatchlistFromCcpCloud(callback, completion);
    }

    /** Drops the sync in progress, if any, and clears the request state for the next sync. */
    public static void cancel() {
        Listener listener;
        synchronized (WatchlistSync.class) {
            listener = activeListener;
            activeListener = null;
        }
        WatchlistStorage.resetState();
        if (listener != null) {
            listener.onStop();
        }
    }

    private static synchronized boolean isActive(Listener listener) {
        return activeListener == listener;
    }
}
