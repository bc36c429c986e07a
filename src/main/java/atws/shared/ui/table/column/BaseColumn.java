package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import data.table.model.ColumnModel;
import app.rows.Row;
import atws.shared.ui.table.AbstractTextColumn;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.ColumnViewHolder;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.ui.table.sorting.ValueComparator;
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
        // The gravity is fixed at 5 for every column built on this base. The width is both the
        // column's share of the table and the width its cells fit their text to.
        super(iconSmart, width, 5, width, headers);
        setValueColumn(valueColumn);
    }

    /**
     * Value columns sort by number.
     */
    protected static void initColumn(BaseColumn column) {
        column.setSortOption(ValueComparator.doubleComparator);
    }

    /**
     * The column as the portfolio table shows it: text cells.
     */
    protected static TableColumn<? extends Row> forPortfolio(BaseColumn column) {
        return applyTextDefaults(column);
    }

    /**
     * The column as the partitioned portfolio shows it: text cells under partition headers.
     */
    protected static TableColumn<? extends Row> forPartition(BaseColumn column) {
        return applyHeaderDefaults(column);
    }

    protected static TableColumn<? extends Row> asPortfolioColumn(BaseColumn column) {
        return forPortfolio(column);
    }

    protected static TableColumn<? extends Row> asPartitionColumn(BaseColumn column) {
        return forPartition(column);
    }

    /**
     * Id of the view showing the value.
     */
    protected int cellViewId() {
        return getValueColumn();
    }

    protected int getViewId() {
        return getValueColumn();
    }

    /**
     * Width the cells fit their text to.
     */
    protected int cellStyle() {
        return getCellStyle();
    }

    protected int getWidth() {
        return getCellStyle();
    }

    public String getPositionCellText(Order position) {
        return getCellText(position);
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

    public static abstract class CellHolder extends ColumnViewHolder implements IntListener {

        /**
         * The view of the cell.
         */
        protected final View parent;

        public CellHolder(View view, int idx1, int idx2) {
            super(view, idx1, idx2);
            parent = view;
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

        /**
         * Text of the position; a cell overrides getText3 or textFor, each answers through the
         * other.
         */
        protected String getText3(Order position) {
            return textFor(position);
        }

        protected String textFor(Order position) {
            return getText3(position);
        }

        protected Order rowPosition(Row row) {
            return positionOf(row);
        }

        /**
         * The row as the source of price decorations.
         */
        protected TextColorProvider decorationOf(Row row) {
            return toAtRow(row);
        }

        /**
         * Key of the column the cell belongs to: the id of its text view.
         */
        protected String getColumnKey() {
            return String.valueOf(getTextView().getId());
        }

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

    /**
     * Cell of a position value given by getValueText, coloured by the row.
     */
    public static abstract class TextCellHolder extends CellHolder {

        public TextCellHolder(View view, int textViewId, int width) {
            super(view, textViewId, width);
        }

        protected abstract String getValueText(Order position);

        @Override
        protected String getText3(Order position) {
            return getValueText(position);
        }

        /**
         * The row as the source of its price decorations.
         */
        protected TextColorProvider getRawValue(Row row) {
            return toAtRow(row);
        }

        protected String getRowText(Row row) {
            return getCellText(row);
        }

        protected int getWidth(Row row, int preferredWidth) {
            return resolveWidth(row, preferredWidth);
        }

        /**
         * Colour of the text for the row; the theme's text colour unless a column colours it.
         */
        protected int getColor(Row row) {
            return getDefaultTextColor();
        }

        @Override
        protected int getBaseColor(Row row) {
            return getColor(row);
        }

        /**
         * Typeface style of the text (Typeface.BOLD ...).
         */
        protected int getTextStyle() {
            return getTextView().getTypeface() != null ? getTextView().getTypeface().getStyle() : 0;
        }
    }
}
