/*
 * Shows the row's formatted date in the trades table, using its own header and cell layouts. A
 * string comparator is set although the column reports that it cannot be sorted.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;

public class TimeColumn extends TradeColumn {
    protected static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_time_column_weight);

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{4};
    }

    public TimeColumn() {
        super("t.tm", columnWeight, 3, ResourceLookup.getString(R.string.TIME));
        this.setSortOption(ValueComparator.stringComparator);
        this.setHeaderStyle(R.layout.symbol_header_cell_new);
        this.setSavedIndex(R.layout.time_cell_trades);
    }

    @Override
    protected String extractText(TradesTableRow row) {
        // Read from the row rather than the execution, though TradeCell still calls this only for
        // rows that have an execution.
        return row.getFormattedDate();
    }
}
