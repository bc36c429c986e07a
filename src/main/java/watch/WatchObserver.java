package watch;

/**
 * Told when a watchlist changes on the server.
 */
public interface WatchObserver {
    void onWatchChanged(WatchItem item);
}
