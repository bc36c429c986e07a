/*
 * Shows each trade's side as a localized label, taking the side character from the row's execution
 * and mapping it through OrderSide. The cell holder extends the shared TradeCell, so the text
 * still comes from extractText, and then tints that text with the row's type color. The column
 * keeps a string comparator but reports itself as not sortable.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.sorting.ValueComparator;
import app.execution.Execution;
import pricing.OrderSide;

public class ActionColumn extends TradeColumn {

    protected static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_action_column_weight);

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{2};
    }

    public ActionColumn() {
        super("t.ac", columnWeight, 5, ResourceLookup.getString(R.string.ACTION));
        this.setSavedIndex(R.layout.trade_row_action_column);
        this.setValueColumn(R.id.action_text_field);
        this.setSortOption(ValueComparator.stringComparator);
    }

    @Override
    public boolean isSortable() {
        return false;
    }


    @Override
    protected String extractText(TradesTableRow row) {
        Execution execution = row.getExecution();
        // A missing execution or a missing side gives null, which leaves the cell empty. Otherwise
        // the side character is mapped to an OrderSide and its label is shown.
        OrderSide side = execution == null || execution.getSide() == null ? null : OrderSide.fromChar(execution.getSide());
        return side != null ? side.getLabel() : null;
    }

    @Override
    protected Object getValue(TradesTableRow row) {
        Execution execution = row.getExecution();
        // Unlike the displayed text, this value is the raw side character as a string, not its
        // label.
        return execution != null && execution.getSide() != null ? execution.getSide().toString() : null;
    }

    @Override
    public CellHolder createHolder(View cell) {
        int valueColumn = getValueColumn();
        final View cellView = cell;
        return new TradeCell(cell, valueColumn, getCellStyle()) {
            @Override
            public void bindRow(Row row) {
                super.bindRow(row);
                if (row instanceof TradesTableRow) {
                    TradesTableRow tradesRow = (TradesTableRow) row;
                    // Color is set only for rows that carry an execution. Other rows keep whatever
                    // text color the view already has.
                    if (tradesRow.getExecution() != null) {
                        int typeColor = tradesRow.getTypeColor(cellView.getContext());
                        TextView textView = getTextView();
                        textView.setTextColor(typeColor);
                    }
                }
            }
        };
    }
}
