/*
 * A quote row that has no quote: subscribe does nothing, its texts are null, isPlaceholder is
 * true, and expanding it only logs an exception.
 */
package atws.shared.activity.quotes;

import app.LogUtils;
import pricing.StateListener;

public class PlaceholderRow extends QuotesTableRow {
    public PlaceholderRow() {
        // Because the quote is null, indexOfContract in AbstractQuoteTable checks isPlaceholder
        // before it reads the quote.
        super(null);
    }

    @Override
    public void subscribe(StateListener l, boolean expectData) {
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public String getDetail() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public boolean isPlaceholder() {
        return true;
    }

    /** The table shows it with its own row layout (the add-instrument hint), not as a quote. */
    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public void setExpanded(boolean b) {
        LogUtils.logException(new Exception("FAKE ROW EXPAND!"));
    }

    @Override
    public boolean isPlain() {
        return false;
    }
}
