/*
 * Abstract base that reads a MarketRecord and hands the bid and ask strings to subclasses. For the
 * bid, updateRows passes getRegion as the price and getTimeZone as the size; for the ask, it
 * passes getCurrencyCode and getBondType, with sizes run through NumberUtils.normalizeAmount.
 */
package atws.shared.activity.snapshot;

import app.NumberUtils;

import atws.shared.ui.table.TextColorProvider;

import pricing.MarketRecord;

@Deprecated
public abstract  class BidAskRowBinder {

    /**
     * Color provider built around the record given to setSource; it reads getProviderCode on every
     * call, so it tracks that record's current state.
     */
    private TextColorProvider rowSource;

    public BidAskRowBinder(MarketRecord source) {
        setSource(source);
    }

    private TextColorProvider createRowSource(final MarketRecord record) {
        return new TextColorProvider() {
            @Override
            public int getTextColor() {
                return record.getProviderCode();
            }
        };
    }

    /**
     * The passed record supplies the strings, but the color provider still comes from whichever
     * record setSource last received.
     */
    public void updateRows(MarketRecord record) {
        bindBid(record.getRegion(),
                NumberUtils.normalizeAmount(record.getTimeZone()), rowSource);
        bindAsk(record.getCurrencyCode(),
                NumberUtils.normalizeAmount(record.getBondType()), rowSource);
    }

    protected abstract void bindBid(String bidPrice, String bidSize, TextColorProvider rowSource);

    protected abstract void bindAsk(String askPrice, String askSize, TextColorProvider rowSource);

    public void setSource(MarketRecord source) {
        rowSource = createRowSource(source);
    }
}
