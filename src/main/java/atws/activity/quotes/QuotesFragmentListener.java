/*
 * Callbacks for start, stop, resumed subscriptions and watchlist data updates from a given source.
 */
package atws.activity.quotes;

import atws.shared.watchlist.WatchlistStorage;

public interface QuotesFragmentListener {

    void onStart3();

    void onStop2();

    void onResumeSubscriptions();

    void onDataUpdate(WatchlistStorage.WatchlistSource source);

}
