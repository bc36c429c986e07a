/*
 * Shows the exchange of each execution. getDisplayText gives the full label, while the constructor
 * passes the short header.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import app.execution.Execution;

public class ExchangeColumn extends TradeColumn {

    private static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_exchange_column_weight);

    @Override
    public String getDisplayText() {
        return ResourceLookup.getString(R.string.EXCHANGE);
    }


    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{10};
    }

    public ExchangeColumn() {
        super("t.ex", columnWeight, 5, ResourceLookup.getString(R.string.EXCH));
    }


    @Override
    protected String extractText(TradesTableRow row) {
        Execution execution = row.getExecution();
        // Called only through TradeCell, and only for rows that have an execution.
        return execution.getExchange();
    }
}
