/*
 * Shows live quotes for the legs of one combo contract as a single quote page. The fragment's
 * arguments carry the leg conids and a combo key; releaseLifecycle copies the key into a field
 * before the subscription content is created or reused. The content then builds its page from the
 * conids and sends leg records to TradingControl.requestComboQuotes, tagged with a ComboContract
 * made from that key.
 */
package atws.activity.contractdetails;

import android.os.Bundle;

import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesAdapter;
import atws.activity.quotes.QuotesSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import app.quote.QuotePersistentItem;
import contract.ComboContract;
import app.i18n.AppStrings;
import pricing.MarketRecord;
import pricing.TradingControl;
import app.session.ServerRecord;

import java.util.ArrayList;
import java.util.List;

public class ComboLegsQuotesFragment extends BaseQuotesFragment {

    private String conidExchange;
    private String legsPosition;

    @Override
    public AbstractQuoteTable inflateItem(QuotePage page, boolean isFlat) {
        return createQuoteTable(page, isFlat);
    }

    @Override
    protected void onPreResume() {
        super.onPreResume();
        hideTabs();
    }

    @Override
    protected QuotesSubscription releaseLifecycle() {
        // Arguments are read on every call, so conidExchange is set again even when an existing
        // model is reused; the content's send and state-holder methods all read it.
        ComboLegsQuotesContent content = (ComboLegsQuotesContent) getModel();
        Bundle args = getArguments();
        legsPosition = args.getString("atws.activity.legs.position");
        conidExchange = args.getString("atws.activity.conidExchange");

        return content == null ? new ComboLegsQuotesContent(getFragmentKey()) : content;
    }

    public QuotesAdapter createQuoteTable(QuotePage page, boolean isFlat) {
        // reloadCurrentPage is empty, so the adapter does not rebuild the fixed leg page itself.
        return new QuotesAdapter(this, page, isFlat, quotesListener, getQuotesModel()) {
            @Override
            public void reloadCurrentPage() {}
        };
    }

    private class ComboLegsQuotesContent extends QuotesSubscription {

        ComboLegsQuotesContent(BaseSubscription.SubscriptionKey fragmentKey) {
            super(fragmentKey);
        }

        @Override
        protected QuotesPageTracker createState() {
            return new QuotesPageTracker() {

                public boolean isReadOnly() {
                    return false;
                }

                @Override
                public boolean isStorageEnabled() {
                    return false;
                }

                @Override
                protected void loadPages() {
                    // Builds exactly one page, with one quote per conid from the arguments, in
                    // list order. A missing list still adds the page, empty, so getPages always
                    // gets a page.
                    QuotePage page = new QuotePage(AppStrings.translate(AppStrings.COMBO_LEGS), false);
                    Bundle args = ComboLegsQuotesFragment.this.getArguments();
                    List<String> conids = args.getStringArrayList("atws.combo.contractdetails.legs.conids");
                    if (conids != null) {
                        for(String conid:conids){
                            addQuote(page, new QuotePersistentItem(new ComboContract(conid)));
                        }
                    }
                    getPages().add(page);
                }
            };
        }

        @Override
        protected void onUnsubscribe() {
            // Collects the record behind each current row and sends them through the same request
            // as subscribeRecords; with no rows an empty list is sent.
            List<MarketRecord> records = new ArrayList<>(getRows().size());
            for (QuotesTableRow row : getRows()) {
                records.add(row.getRecord());
            }
            sendLegs(records);
        }

        @Override
        protected void subscribeRecords(List<MarketRecord> records) {
            sendLegs(records);
        }

        private void sendLegs(List<MarketRecord> records) {
            // Every send tags the records with a new ComboContract built from conidExchange, which
            // releaseLifecycle must have set first.
            TradingControl.getInstance().requestComboQuotes(records, new ComboContract(conidExchange));
        }

        @Override
        protected KeyedSubscriber<QuotesActivity, ComboContract, ServerRecord> newStateHolder() {
            // Row expansion state is keyed by the same conidExchange string.
            return new ExpandedRowSubscription<>(this, conidExchange);
        }

    }

}
