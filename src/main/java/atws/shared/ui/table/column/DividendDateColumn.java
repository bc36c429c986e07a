/*
 * Defines a price-decorated table column in view div_date that shows Order.getFund for positions
 * and MarketRecord.getDividendDate for quotes, and it requests the DIVIDEND_DATE field. Its
 * constructor passes the instance to asPortfolioColumn. The factories then wrap that instance
 * again, as the portfolio column "p.dvdnd.date" or the partition column "pp.dvdnd.date". Each cell
 * holder tags its parent view with the text and decorates the text view before the base update.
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
 * Dividend Date column
 */

public class DividendDateColumn extends BaseColumn {

    /**
     * Resolved from resources once at class load; the portfolio and partition widths come from
     * separate dimensions.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_dividend_date_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_dividend_date_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.DIVIDEND_DATE_SHORT);
    }

    public DividendDateColumn(String columnId, int _dpi_width) {
        // Uses the dedicated view id div_date, with the long dividend-date string as the
        // constructor's label.
        super(columnId, _dpi_width, ViewIds.div_date, ResourceLookup.getString(StringRes.DIVIDEND_DATE));
        asPortfolioColumn(this);
    }

    @Override
    public String getPositionText(Order position) {
        return position.getFund();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getDividendDate();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Uses getPositionCellText of the enclosing column and tags the parent view with
                // it under "DIV_DATE_COLUMN".
                final String text = DividendDateColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "DIV_DATE_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // The decoration is chosen per row and fed the displayed cell text, and it runs
                // before the base update.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                super.updateCell(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new DividendDateColumn("p.dvdnd.date", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Concatenates to "pp.dvdnd.date" and uses the partition width.
        return asPartitionColumn(new DividendDateColumn("pp." + "dvdnd.date", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // Returns one DIVIDEND_DATE id in a freshly allocated array.
        return new Integer[] {ColumnIds.DIVIDEND_DATE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Same as saveIndex, a new portfolio-wrapped instance on each call.
        return saveIndex();
    }
}
