/*
 * Defines the ask-size column. Order rows show the order's expiry text and market-record rows show
 * the record's bond type. The cell holder labels each cell "ASK_SIZE_COLUMN" and otherwise keeps
 * the base behaviour. The short header comes from getTitle, while the constructor receives the
 * full name. Factory methods create the "p.ask.sz" and "pp.ask.sz" variants with their resource
 * widths.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class AskSizeColumn  extends BaseColumn {

    /**
     * Read once, at class load, from the ask-size dimension resources.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_ask_size_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_ask_size_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.ASK_SZ);
    }

    public AskSizeColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.ASK_SIZE));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getExpiry();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getBondType();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                // The column's text for the order is labelled on the cell view and returned
                // unchanged.
                String text = AskSizeColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "ASK_SIZE_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new AskSizeColumn("p.ask.sz", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new AskSizeColumn("pp.ask.sz", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Only the ASK_SIZE field is needed. A new array is built on each call.
        return new Integer[]{ColumnIds.ASK_SIZE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Delegates, so it yields the same kind of column as saveIndex: a new instance on each
        // call.
        return saveIndex();
    }

    /**
     * The column of the partitioned portfolio table.
     */
    public static TableColumn<? extends Row> createPartitionPortfolio() {
        return createPartitionColumn();
    }
}
