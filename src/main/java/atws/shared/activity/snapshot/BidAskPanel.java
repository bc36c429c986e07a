/*
 * Binds a market record's bid and ask strings into two PriceColumn views found in one container.
 * Each column has a size, a three-part price and a label. BidAskRowBinder.updateRows supplies the
 * strings, and the overrides forward each side to its column with the shared color provider.
 */
package atws.shared.activity.snapshot;

import android.view.ViewGroup;

import atws.shared.AppResources;
import atws.shared.ui.table.TextColorProvider;

import pricing.MarketRecord;

public class BidAskPanel extends BidAskRowBinder {
    private final PriceColumn bidColumn;
    private final PriceColumn askColumn;

    public BidAskPanel(ViewGroup container, MarketRecord source) {
        super(source);
        bidColumn = new PriceColumn(container,
                AppResources.ViewIds.bid_size,
                AppResources.ViewIds.bid_price_big,
                AppResources.ViewIds.bid_price_small,
                AppResources.ViewIds.bid_price_pip,
                AppResources.ViewIds.bid_label);
        askColumn = new PriceColumn(container,
                AppResources.ViewIds.ask_size,
                AppResources.ViewIds.ask_price_big,
                AppResources.ViewIds.ask_price_small,
                AppResources.ViewIds.ask_price_pip,
                AppResources.ViewIds.ask_label);
    }

    @Override
    protected void bindAsk(String askPrice, String askSize, TextColorProvider rowSource) {
        askColumn.setPrices(askPrice, rowSource);
        askColumn.setSize(askSize);
    }

    @Override
    protected void bindBid(String bidPrice, String bidSize, TextColorProvider rowSource) {
        bidColumn.setPrices(bidPrice, rowSource);
        bidColumn.setSize(bidSize);
    }

    /**
     * Update View state
     */
    public void setColor(int color) {
        // Both columns receive the same color, and each one skips recoloring when the value
        // matches what it last applied.
        askColumn.setColor(color);
        bidColumn.setColor(color);
    }
}
