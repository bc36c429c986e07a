package atws.shared.ui;

import android.app.Activity;

import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

/**
 * Host for quote tables, which inflates them and maps them to pages for PageSwiper.
 */
public interface TableHost<T extends AbstractQuoteTable> {
    QuotesPageTracker getActivityHost();
    T inflateItem(QuotePage pg, boolean isHeader);
    Activity getActivity3();
    PageSwiper.PageHolder<T> onModel(T table);
    int resolveIndex(PageSwiper.PageIndex pg);
}
