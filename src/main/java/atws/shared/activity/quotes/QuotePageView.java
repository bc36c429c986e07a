/*
 * A view of quote pages: an active flag, a page tracker, its rows and a watchlist callback, which
 * getWatchlistCallback also returns.
 */
package atws.shared.activity.quotes;

import atws.shared.watchlist.WatchlistStorage;

import java.util.List;

public interface QuotePageView {
    boolean isActive();
    void setActive(boolean active);
    QuotesPageTracker getPageTracker();

    List<QuotesTableRow> getRows();
    WatchlistStorage.WatchlistCallback getCallback();

    default WatchlistStorage.WatchlistCallback getWatchlistCallback() {
        return getCallback();
    }
}
