/*
 * Decides before a search runs whether a query can match anything for a search type, and reports
 * the answer through the constructor's callback. filter calls onResult exactly once per call,
 * synchronously. Only the watchlist type inspects local data, scanning the rows of every quote
 * page; the other listed types always answer true.
 */
package atws.activity.selectcontract;

import app.DirtyList;
import app.LogUtils;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import app.quote.QuotePersistentItem;

import java.util.List;

/**
 * A helper class that reports whether a search query can have results for the given search type.
 */

public class ContractSearchFilter {

    private final ResultCallback filterCallback;

    public ContractSearchFilter(ResultCallback callback) {
        filterCallback = callback;
    }

    public enum SearchType {
        WATCHLIST,
        PORTFOLIO,
        PARTITIONED_PORTFOLIO,
        ORDERS,
        CALENDAR,
        TRADES,
        ORDERS_AND_TRADES
    }

    /**
     * For WATCHLIST the query is dereferenced, so it must be non-null there.
     */
    public void filter(SearchType type, String query) {
        switch (type) {
            case WATCHLIST:
                query = query.trim();
                // A blank or whitespace-only query reports no match.
                if (query.length() == 0) {
                    filterCallback.onResult(false);
                } else {
                    // Early test if the query would have any matches in the watchlist
                    query = query.toUpperCase();

                    List<QuotePage> pages = new QuotesPageTracker().getPages();
                    boolean hasMatch = false;
                    for (QuotePage page: pages) {
                        final DirtyList<QuotePersistentItem> positions = page.getRows();
                        for (int i = 0; i < positions.size(); i++) {
                            QuotePersistentItem item = positions.get(i);
                            String description = item.getDescription1();
                            // A row matches on its description, underlying or trading class. The
                            // first hit ends the row loop, and the check after it ends the page
                            // loop.
                            if (LogUtils.hasText(description) && description.toUpperCase().startsWith(query)) {
                                hasMatch = true;
                                break;
                            }
                            String symbol = LogUtils.orEmpty(item.getUnderlying());
                            if (symbol.toUpperCase().startsWith(query)) {
                                hasMatch = true;
                                break;
                            }
                            String classSymbol = LogUtils.orEmpty(item.getTradingClass());
                            if (classSymbol.toUpperCase().startsWith(query)) {
                                hasMatch = true;
                                break;
                            }
                        }

                        if (hasMatch) break;
                    }
                    filterCallback.onResult(hasMatch);
                }
                break;
            case PORTFOLIO:
            case PARTITIONED_PORTFOLIO:
            case ORDERS:
            case TRADES:
            case ORDERS_AND_TRADES:
            case CALENDAR:
                // These types get no local pre-check and are always treated as possibly matching.
                filterCallback.onResult(true);
                break;
            default:
                // Any type without a case above reports no match.
                filterCallback.onResult(false);
                break;
        }
    }

    public interface ResultCallback {

        public void onResult(boolean match);
    }
}
