/*
 * Search model whose page tracker neither loads pages nor enables storage. loadArguments resets
 * the tracker and fills the current page from a bundle.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.os.Parcelable;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

/**
 * Search activity data model
 */
public class QuotesSearchModel extends QuotesSubscription {

    public QuotesSearchModel(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected QuotesPageTracker createState() {
        return new QuotesPageTracker() {
            @Override
            protected void loadPages() {
            }

            @Override
            public boolean isStorageEnabled() {
                return false;
            }
        };
    }

    /**
     * Loads new temp watchlist
     */
    public void loadArguments(Bundle args) {
        // resetPages runs before args is checked, so it also runs for a null bundle.
        QuotesPageTracker quotesPages = getPageTracker();
        quotesPages.resetPages();
        QuotePage quotesPage = quotesPages.getCurrentPage();
        if (args != null) {
            quotesPage.setName(args.getString("atws.quotes.pageName"));
            Parcelable[] contracts = args.getParcelableArray("atws.quotes.contracts");
            // When args is given, it must hold the contracts array and every entry must be a
            // ContractSelection; each entry adds its quote item to the current page in array
            // order.
            for (Parcelable contract : contracts) {
                quotesPage.addQuote(((ContractSelection)contract).getQuoteItem());
            }
        }
    }
}
