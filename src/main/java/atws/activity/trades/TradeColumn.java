/*
 * Base for the trades table's text columns. Each subclass supplies extractText, and TradeCell
 * calls it while binding. getCellValue goes through getValue, which defaults to the same text, so
 * display and cell value share one source unless a subclass overrides getValue. Cells are tagged
 * with an automation id built from the sort key, and the column's gravity is reapplied on every
 * bind.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.IntListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

public abstract class TradeColumn extends TableColumn implements ColumnIdsProvider {

    public TradeColumn(String sortKey, int weight, int ratio, String header) {
        // The single header string becomes a one-element titles array.
        super(sortKey, weight, ratio, R.id.COLUMN_0, new String[] {header});
        applyTextDefaults(this);
    }

    protected abstract String extractText(TradesTableRow row);

    protected Object getValue(TradesTableRow row) {
        return extractText(row);
    }

    @Override
    public CellHolder createHolder(View cell) {
        int valueColumn = getValueColumn();
        // For the sort key "t.ex" the id is "t.ex.cell".
        ViewUtils.setAutomationId(cell, null, getSortKey() + ".cell");
        return new TradeCell(cell, valueColumn, getCellStyle());
    }

    @Override
    public Object getCellValue(Row row) {
        // Rows of any other type get a null value.
        return row instanceof TradesTableRow ? getValue((TradesTableRow) row) : null;
    }

    protected class TradeCell extends FixedWidthColumn implements IntListener {
        public TradeCell(final View root, int view, int gravity) {
            super(root, view, gravity);
        }

        @Override
        protected String getText(Row row) {
            String text = null;
            if (row instanceof TradesTableRow) {
                TradesTableRow tradesRow = (TradesTableRow) row;
                // Rows without an execution, such as day headers, get null text. Subclasses may
                // therefore assume getExecution() is not null inside extractText when called from
                // here.
                if (tradesRow.getExecution() != null) {
                    text = extractText(tradesRow);
                }
            }
            return text;
        }

        @Override
        public void bindRow(Row row) {
            super.bindRow(row);
            // Applied after the base binding on each bind, so a reused view always takes this
            // column's gravity.
            getTextView().setGravity(TradeColumn.this.getGravity());
        }

        /** The extra width the table gives each column arrives here as a width offset. */
        @Override
        public void onValueChanged(int column) {
            TextView textView = getTextView();
            // Only a FixedColumnTextView can take the offset; any other text view ignores it.
            if (textView instanceof FixedColumnTextView) {
                FixedColumnTextView columnTextView = (FixedColumnTextView) textView;
                columnTextView.setWidthOffset(column);
            }
        }
    }
}
