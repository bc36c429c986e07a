/*
 * Base for single-value order columns. Each subclass implements formatText, which feeds the table
 * value, the cell text and numeric parsing. createHolder builds an OrderTextCell for the column's
 * value column and style. Width offsets pushed through IntListener shift the text when the cell
 * uses a FixedColumnTextView.
 */
package atws.shared.activity.liveorders;

import android.view.View;
import android.widget.TextView;

import app.NumberUtils;

import app.rows.Row;

import atws.shared.AppResources;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.IntListener;
import atws.shared.ui.table.TableColumn;

public abstract class LiveOrderTextColumn extends TableColumn implements ColumnIdsProvider {

    public LiveOrderTextColumn(final String title, int gravity2Set, int gravity2Init, final String columnName) {
        super(title, gravity2Set, gravity2Init, AppResources.ViewIds.COLUMN_0, new String[]{columnName});
        applyTextDefaults(this);
    }

    /**
     * @return value to be displayed in table
     */
    protected Object getDisplayText(final LiveOrder trd) {
        return formatText(trd);
    }

    protected abstract String formatText(LiveOrder trd);

    /** Ids of the fields this column needs besides the order itself; none by default. */
    public Integer[] getExtraColumnIds() {
        // Returns a new empty array on each call. getColumnIds passes through whatever a subclass
        // returns here.
        return new Integer[0];
    }

    @Override
    public Integer[] getColumnIds() {
        return getExtraColumnIds();
    }

    @Override
    public CellHolder createHolder(View vh) {
        int valueColumn = getValueColumn();
        return new OrderTextCell(vh, valueColumn, getCellStyle());
    }

    @Override
    public Object getCellValue(final Row rd) {
        // Rows that are not LiveOrder give a null value instead of a ClassCastException.
        return rd instanceof LiveOrder ? getDisplayText((LiveOrder) rd) : null;
    }

    protected Double getNumericValue(final Row rd) {
        // Unchecked cast: rd must be a LiveOrder. Any exception from parsing is swallowed, so text
        // that cannot be parsed yields null.
        LiveOrder lorder = (LiveOrder) rd;
        String displayText = formatText(lorder);
        Double result = null;
        try {
            result = NumberUtils.parseSuffixed(displayText);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public class OrderTextCell extends FixedWidthColumn implements IntListener {

        public OrderTextCell(View vh, int valuesColumn, int cellStyle) {
            super(vh, valuesColumn, cellStyle);
        }

        @Override
        protected String getText(Row rd) {
            String result = null;
            if (rd instanceof LiveOrder) {
                final LiveOrder trd = (LiveOrder) rd;
                // Rows without an order report give null text, and formatText is not called for
                // them.
                if (trd.getItem() != null) {
                    result = LiveOrderTextColumn.this.formatText(trd); // can be null as well
                }
            }
            return result;
        }

        @Override
        public void bind(Row row) {
            super.bind(row);
            // Gravity is set again after every super.bind.
            getTextView().setGravity(getGravity());
        }

        /** The pushed count is the width offset of the text. */
        @Override
        public void onValueChanged(int offset) {
            TextView tv = getTextView();
            if (tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView) tv).setWidthOffset(offset);
            }
        }
    }
}
