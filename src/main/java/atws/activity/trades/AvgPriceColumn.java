/*
 * Shows each execution's price under the average price header. Its short title is separate from
 * the header text passed to the constructor.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import app.execution.Execution;

public class AvgPriceColumn extends TradeColumn {

    protected static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_avg_price_column_weight);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.AVG_PX);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{6};
    }

    public AvgPriceColumn() {
        super("t.ap", columnWeight, 5, ResourceLookup.getString(R.string.AVG_PRICE));
    }

    @Override
    protected String extractText(TradesTableRow row) {
        Execution execution = row.getExecution();
        // TradeCell calls this only for rows that have an execution, so there is no null check
        // here.
        return execution.getPrice();
    }
}
