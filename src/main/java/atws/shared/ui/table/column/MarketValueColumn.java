/*
 * Defines the market-value column. Order rows show the order's title text and market-record rows
 * show the record's high value. The cell holder labels each cell "MARKET_VALUE_COLUMN". Factory
 * methods create portfolio and partitioned instances, but only the portfolio one has a documented
 * delegating creator.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.i18n.AppStrings;
import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class MarketValueColumn extends BaseColumn {

    @Override
    public String getTitle() {
        // Unlike the other columns, the header is translated through AppStrings with the MV key
        // rather than looked up through ResourceLookup.
        return AppStrings.translate(AppStrings.MV);
    }

    /**
     * Read once, at class load, from the market-value dimension resources.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_market_value_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_market_value_width);

    public MarketValueColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.MARKET_VALUE));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getTitle();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getHigh();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = MarketValueColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "MARKET_VALUE_COLUMN");
                return text;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        // Each call builds a new "p.mkt.val" instance with the portfolio width and wraps it with
        // forPortfolio.
        return forPortfolio(new MarketValueColumn("p.mkt.val", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new MarketValueColumn("pp.mkt.val", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only the MARKET_VALUE field, in a new array on each call.
        return new Integer[]{ColumnIds.MARKET_VALUE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
