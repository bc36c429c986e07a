/*
 * Lets a swipeable page host create and track quote tables. Its two default methods only forward:
 * activity() to getActivity3 and onDataUpdate to resolveIndex.
 */
package atws.shared.ui;

import android.app.Activity;

import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

public interface TableHost<T extends AbstractQuoteTable> {
    QuotesPageTracker getActivityHost();
    T inflateItem(QuotePage pg, boolean isHeader);
    Activity getActivity3();
    PageSwiper.PageHolder<T> onModel(T table);
    int resolveIndex(PageSwiper.PageIndex pg);

    default Activity activity() {
        return getActivity3();
    }

    /**
     * The page's data changed; gives the index of the child that shows it.
     */
    default int onDataUpdate(PageSwiper.PageIndex pg) {
        return resolveIndex(pg);
    }
}
