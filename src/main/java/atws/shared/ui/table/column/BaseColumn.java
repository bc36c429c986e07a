package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.data.model.ColumnModel;
import app.rows.Row;
import atws.shared.ui.table.AbstractTextColumn;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.ColumnViewHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.IntListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import app.market.Record;
import pricing.MarketRecord;
import pricing.PriceCodes;

/**
 * Common base for the portfolio value columns: a subclass supplies the position text, the contract
 * text, a cell holder and its data keys.
 */
public abstract class BaseColumn extends TableColumn<ColumnModel> implements ColumnIdsProvider {

    public BaseColumn(String iconSmart, int width, int valueColumn, String... headers) {
        // The third argument is fixed at 5 for every column built on this base.
        super(iconSmart, width, 5, valueColumn, headers);
    }

    protected abstract String getPositionText(Order position);

    protected abstract String getQuoteText(MarketRecord contract);

    protected abstract CellHolder newCellHolder(final View convert);

    @Override
    public ColumnViewHolder createHolder(final View convert) {
        return newCellHolder(convert);
    }

    /**
     * Returns null for selected rows and for rows that are not a Record; callers must handle that.
     */
    public static Order positionOf(Row row) {
        boolean isPosition = row instanceof Record && !row.isSelected();

        return isPosition ? ((Record) row).getPosition() : null;
    }

    // A copied position shows the value of its contract.
    public String getCellText(Order position) {
        // Precondition: position is not null.
        String text;

        if (position.isCopy()) {
            MarketRecord contract = position.getContract();

            // A copy without a contract shows an empty string rather than failing.
            text = contract != null ? getQuoteText(contract) : "";
        } else {
            text = getPositionText(position);
        }
        return text;
    }

    public static abstract class CellHolder extends AbstractTextColumn implements IntListener {

        public CellHolder(View view, int idx1, int idx2) {
            super(view, idx1, idx2);
        }

        /**
         * Rows that are not positions get the fixed value 3, and position rows get the value
         * resolved for this column's key.
         */
        @Override
        protected int getValue(Row row) {
            boolean isPosition = row instanceof Record && !row.isSelected();
            return isPosition ? ViewUtils.resolveValue(((Record) row).getPosition(), getColumnKey()) : 3;
        }

        @Override
        protected String getCellText(Row row) {
            Order position = positionOf(row);
            // Rows without a position show an empty string, and getText3 is never called for them.
            return position == null ? "" : getText3(position);
        }

        protected abstract String getText3(Order position);

        /**
         * Only price code Z gets a measured width; every other code, or no position, returns
         * Integer.MAX_VALUE.
         */
        protected int getPreferredWidth(Row row) {
            Order position = positionOf(row);
            String priceCode = position != null ? position.getPriceCode() : null;
            return PriceCodes.isCodeZ(priceCode) ? ViewUtils.computeWidth(priceCode, getCellText(row), getTextView().getContext()) : Integer.MAX_VALUE;
        }

        @Override
        public void setColumnWidth(int width) {
            // The width is applied only as an offset on a FixedColumnTextView; other view types
            // ignore it.
            final TextView view = getTextView();

            if (view instanceof FixedColumnTextView) {
                ((FixedColumnTextView)view).setWidthOffset(width);
            }
        }
    }
}
