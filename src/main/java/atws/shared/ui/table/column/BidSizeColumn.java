/*
 * Defines a table column that takes its position text from Order.getStrike and its quote text from
 * MarketRecord.getTimeZone, and it requests the BID_SIZE field. The static factories create a
 * portfolio instance "p.bid.sz" or a partition instance "pp.bid.sz" from separate resource widths.
 * Each cell's textFor returns the column's position cell text after tagging the parent view with
 * it.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Bid size column
 */
public class BidSizeColumn extends BaseColumn {

    /**
     * Static finals resolved once at class load and shared by every instance of this column.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_bid_size_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_bid_size_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.BID_SZ);
    }

    public BidSizeColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.BID_SIZE));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getStrike();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getTimeZone();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Uses getPositionCellText of the enclosing column, then tags the parent view with
                // the result under "BID_SIZE_COLUMN".
                final String text = BidSizeColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "BID_SIZE_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new BidSizeColumn("p.bid.sz", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Concatenates to "pp.bid.sz", which mirrors the portfolio id "p.bid.sz".
        return asPartitionColumn(new BidSizeColumn("pp." + "bid.sz", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // A single field id, in a newly allocated array on each call.
        return new Integer[] {ColumnIds.BID_SIZE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Delegates to saveIndex and yields a new portfolio instance each time.
        return saveIndex();
    }
}
