/*
 * Defines a table column whose quote text is MarketRecord.getChangePrice and whose position text
 * is Order.getTradeType, and it requests the CHANGE_PRICE field. The cell holder combines price
 * decoration with width control. On each update, PriceDecorations styles the text view before the
 * base update. Sizing uses getPreferredWidth whenever it is set: measureWidth otherwise measures
 * the cell text, and resolveWidth defers to the base class. The portfolio factory keys its
 * instance "p.ch" and the partition factory keys its instance "pp.ch", each with its own resource
 * width.
 */
package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Change column
 */
public class ChangePriceColumn extends BaseColumn {
    /**
     * Declared protected rather than private, so subclasses can read these widths, which are
     * resolved once at class load.
     */
    protected static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_change_price_width_port);
    protected static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_change_price_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.CHANGE);
    }

    public ChangePriceColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_3, ResourceLookup.getString(StringRes.CHANGE_FULL));
        // The factory methods register the column in its portfolio or partition role.
    }

    @Override
    public String getPositionText(Order position) {
        return position.getTradeType();
    }

    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getChangePrice();
    }

    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Builds the text through the enclosing column and tags the parent view with it
                // under "CHANGE_PRICE_COLUMN".
                final String text = ChangePriceColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "CHANGE_PRICE_COLUMN");
                return text;
            }

            @Override
            protected int measureWidth(Row row) {
                // A value other than Integer.MAX_VALUE is a preferred width and is returned
                // without measuring. With MAX_VALUE, the width is the cell text measured with the
                // holder's text paint; for example, a preferred width of 70 returns 70 directly.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return ViewUtils.measureText(getCellText(row), textPaint());
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // The decoration is driven by the displayed cell text, and it is applied before the
                // base update.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                super.updateCell(row, color);
            }

            private String flagText(Row row) {
                final Order position = positionOf(row);
                // A row with no position gives an empty flag, never null.
                return position == null ? "" : position.getFlag();
            }

            @Override
            protected int resolveWidth(Row row, int color) {
                // Applies the same sentinel rule as measureWidth, but hands the no-preference case
                // to the base resolveWidth with the row and color unchanged.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return super.resolveWidth(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        // The portfolio id "p.ch" is the shortest of the column ids, and "pp.ch" below is its
        // partition form.
        return asPortfolioColumn(new ChangePriceColumn("p.ch", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // The pieces concatenate into "pp.ch" and use the partition width.
        return asPartitionColumn(new ChangePriceColumn("pp." + "ch", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // Returns a single CHANGE_PRICE id in a freshly allocated array.
        return new Integer[] {ColumnIds.CHANGE_PRICE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
