/*
 * Defines a price-decorated table column whose position text comes from Order.getOption and whose
 * quote text comes from MarketRecord.getRegion, and it requests the BID field. The factories
 * produce a portfolio instance "p.bid" and a partition instance "pp.bid", each with a separate
 * resource width. Each cell holder tags the parent view with its text. When a cell updates,
 * PriceDecorations is applied to the text view before the base CellHolder update runs.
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
 * Bid column
 */
public class BidColumn extends BaseColumn {

    /**
     * Read once at class initialisation; the portfolio and partition factories pass different
     * widths into the same constructor.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_bid_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_bid_width);

    public BidColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.BID));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getOption();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getRegion();
    }

    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Builds the text through the enclosing column's getPositionCellText and tags the
                // parent view with it under the "BID_COLUMN" key.
                final String text = BidColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "BID_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // The decoration is picked by decorationOf(row) and given the same text that
                // getCellText yields for the row, so the decoration matches what the cell shows.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                // The base update runs only after decoration, so it acts on a text view that is
                // already decorated.
                super.updateCell(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new BidColumn("p.bid", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        return asPartitionColumn(new BidColumn("pp." + "bid", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // Returns a fresh one-element array on each call, so a caller that changes it cannot
        // affect later calls.
        return new Integer[] {ColumnIds.BID};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Same result as saveIndex, a new portfolio-wrapped instance on each call.
        return saveIndex();
    }
}
