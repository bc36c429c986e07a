/*
 * Defines a table column whose cells render as links, with position text taken from
 * Order.getExecutionId and quote text from MarketRecord.getSector. It requests two fields,
 * BID_EXCHANGE and BID_NBBO_EXCHANGES. Its widths come from the last-size dimension resources
 * rather than from resources of its own. The static factories return a portfolio instance
 * ("p.bid.nbbo.ec") or a partition instance ("pp.bid.nbbo.ec").
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.LinkColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Bid NBBO exchange column
 */
public class BidNbboExchangeColumn extends BaseColumn {

    /**
     * Both widths reuse the last-size dimension resources, so changing those resources resizes
     * this column too.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_last_size_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_last_size_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.BID_EX);
    }

    public BidNbboExchangeColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.BID_NBBO_EXCHANGE_CODES));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getExecutionId();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getSector();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        // LinkColumn serves as the cell holder, so the column supplies its text through
        // getLinkText instead of returning it straight from textFor.
        return new LinkColumn(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Takes whatever text LinkColumn's own textFor produces and tags the parent view
                // with that text before returning it.
                final String text = super.textFor(position);
                ViewUtils.tagView(parent, text, "BID_NBBO_COLUMN");
                return text;
            }

            @Override
            protected String getLinkText(Order position) {
                // Feeds the link with the column's position cell text, which is where
                // getPositionText's value reaches the cell.
                return BidNbboExchangeColumn.this.getPositionCellText(position);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new BidNbboExchangeColumn("p.bid.nbbo.ec", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        return asPartitionColumn(new BidNbboExchangeColumn("pp." + "bid.nbbo.ec", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // Lists two field ids, with the bid exchange first and the NBBO exchanges second, and
        // builds a new array on each call.
        return new Integer[] {ColumnIds.BID_EXCHANGE, ColumnIds.BID_NBBO_EXCHANGES};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
