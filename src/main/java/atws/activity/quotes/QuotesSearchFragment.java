/*
 * Quotes fragment for the search page. Tabs are hidden on every pre-resume, and adapters are built
 * without the placeholder row. The model is the existing QuotesSearchModel or a new one keyed by
 * this fragment, and it is reloaded from the arguments each time releaseLifecycle runs.
 */
package atws.activity.quotes;

import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;

public class QuotesSearchFragment extends BaseQuotesFragment {

    @Override
    protected void onPreResume() {
        super.onPreResume();
        hideTabs();
    }

    @Override
    public AbstractQuoteTable inflateItem(QuotePage quotePage, boolean isFirstRow) {
        return newSearchAdapter(quotePage, isFirstRow);
    }

    @Override
    protected QuotesSubscription releaseLifecycle() {
        QuotesSearchModel searchModel = (QuotesSearchModel)getModel();
        if (searchModel == null) {
            searchModel = new QuotesSearchModel(getFragmentKey());
        }
        searchModel.loadArguments(getArguments());
        return searchModel;
    }

    public QuotesAdapter newSearchAdapter(QuotePage quotePage, boolean isFirstRow) {
        return new QuotesAdapter(this, quotePage, isFirstRow, quotesListener, getQuotesModel()) {

            @Override
            protected void addPlaceholderRow() {}

        };
    }
}
