/*
 * Defines a price-decorated table column that shows Order.getBookTagSecond for positions and
 * MarketRecord.getSharesOutstanding for quotes, and it requests the CLOSE field. It does not
 * override getTitle, and the CLOSE string goes to the base constructor. The factories build a
 * portfolio instance "p.close" or a partition instance "pp.close". Each cell holder tags its
 * parent view with the text and decorates the text view before the base update.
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
 * CloseColumn
 */
public class CloseColumn extends BaseColumn {

    /**
     * Read from resources once at class initialisation and shared by every instance of each
     * variant.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_close_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_close_width);

    public CloseColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.CLOSE));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getBookTagSecond();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getSharesOutstanding();
    }

    @Override
    protected CellHolder newCellHolder(View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Uses the enclosing column's position cell text and tags the parent view with it
                // under "CLOSE_COLUMN".
                final String text = CloseColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "CLOSE_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // Decoration comes from decorationOf(row) together with the row's cell text, and
                // it runs before super.updateCell so the base update sees the decorated view.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                super.updateCell(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new CloseColumn("p.close", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Concatenates to "pp.close" and uses the partition width.
        return asPartitionColumn(new CloseColumn("pp." + "close", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // A one-element array, newly allocated on each call.
        return new Integer[] {ColumnIds.CLOSE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Delegates to saveIndex and returns a new portfolio instance each call.
        return saveIndex();
    }
}
