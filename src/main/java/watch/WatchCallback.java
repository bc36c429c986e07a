package watch;

/**
 * Receives each watchlist the server reports back, with the action it took, or the error text.
 */
public interface WatchCallback {
    void onWatch(String action, WatchItem item);

    void onError(String error);
}
