/*
 * Shows each execution's commission as text, with a short title separate from the full header.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import app.execution.Execution;

public class CommissionColumn extends TradeColumn {

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.COMM);
    }

    private static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_comission_column_weight);

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{11};
    }

    public CommissionColumn() {
        super("t.co", columnWeight, 5, ResourceLookup.getString(R.string.COMMISSION));
    }

    @Override
    protected String extractText(TradesTableRow row) {
        Execution execution = row.getExecution();
        Double c = execution.getCommission();
        // No commission gives null and an empty cell. Otherwise Double.toString is used, so 2.5
        // shows as "2.5" with no currency or rounding.
        return c == null ? null : c.toString();
    }
}
