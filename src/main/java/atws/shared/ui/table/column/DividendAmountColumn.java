/*
 * Defines a price-decorated table column in view div_amt that shows Order.getDetail for positions
 * and MarketRecord.getShortName for quotes, and it requests the DIVIDEND_AMOUNT field. The
 * constructor itself passes the new instance to asPortfolioColumn. The factories then wrap it with
 * asPortfolioColumn for "p.dvdnd.amt" or with asPartitionColumn for "pp.dvdnd.amt". Each cell
 * holder tags the parent view with its text and decorates the text view before the base update.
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
 * Dividend Amount column
 */

public class DividendAmountColumn extends BaseColumn {

    /**
     * Static finals read once at class initialisation; the partition variant gets its own width.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_dividend_amount_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_dividend_amount_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.DIVIDEND_AMOUNT_SHORT);
    }

    public DividendAmountColumn(String columnId, int _dpi_width) {
        // Uses the dedicated view id div_amt rather than one of the shared COLUMN_n ids.
        super(columnId, _dpi_width, ViewIds.div_amt, ResourceLookup.getString(StringRes.DIVIDEND_AMOUNT));
        asPortfolioColumn(this);
    }

    @Override
    public String getPositionText(Order position) {
        return position.getDetail();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getShortName();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Builds the text through the enclosing column and tags the parent view with it
                // under "DIV_AMOUNT_COLUMN".
                final String text = DividendAmountColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "DIV_AMOUNT_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // Decorates from decorationOf(row) and the row's cell text before super.updateCell
                // runs, so the base update works on the decorated view.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                super.updateCell(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new DividendAmountColumn("p.dvdnd.amt", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Joins into "pp.dvdnd.amt" and passes the partition width.
        return asPartitionColumn(new DividendAmountColumn("pp." + "dvdnd.amt", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // A single DIVIDEND_AMOUNT id in a new array on each call.
        return new Integer[] {ColumnIds.DIVIDEND_AMOUNT};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Delegates to saveIndex, yielding a new portfolio instance on each call.
        return saveIndex();
    }
}
