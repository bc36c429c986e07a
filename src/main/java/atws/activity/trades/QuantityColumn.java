/*
 * Shows the executed quantity of each trade, and the column is not sortable.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import app.LogUtils;
import app.execution.Execution;
import pricing.OrderSide;

public class QuantityColumn extends TradeColumn {

    private static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_qty_column_weight);

    @Override
    public String getDisplayText() {
        return ResourceLookup.getString(R.string.QUANTITY);
    }


    public QuantityColumn() {
        super("t.qt", columnWeight, 5, ResourceLookup.getString(R.string.QTY_));
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{5};
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    protected String extractText(TradesTableRow row) {
        OrderSide side = row.getSecurityType();
        Execution execution = row.getExecution();
        String fSize = execution.getFormattedSize();

        boolean fSizeFiled = LogUtils.isNotEmpty(fSize);
        // The formatted size is used only when it is non-empty and the row's OrderSide is
        // fractional. In every other case, including a null side, the last size is shown. For
        // example, a fractional side with an empty formatted size still shows getLastSize().
        return !fSizeFiled || side == null || !side.isFractional() ? execution.getLastSize() : fSize;
    }
}
