/*
 * Defines the time-value-percent column. It uses view id COLUMN_4 and the full name
 * TIME_VALUE_PCT_FULL, with a shorter header title. Order rows show the order's basis text and
 * market-record rows show the record's low value, and the cell holder labels cells
 * "PORTFOLIO_TIME_VALUE_COLUMN". Factory methods build the portfolio and partitioned variants.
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

public class TimeValuePctColumn extends BaseColumn {

    /**
     * Both constants read the same time_value_column_weight resource, so the portfolio and
     * partitioned variants get the same value.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.time_value_column_weight);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.time_value_column_weight);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.TIME_VALUE_PCT);
    }

    public TimeValuePctColumn(String name, int width) {
        super(name, width, AppResources.ViewIds.COLUMN_4, ResourceLookup.getString(AppResources.StringRes.TIME_VALUE_PCT_FULL));
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = TimeValuePctColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "PORTFOLIO_TIME_VALUE_COLUMN");
                return text;
            }
        };
    }

    @Override
    protected String getPositionText(Order pos) {
        // Narrowed here to protected, so only subclasses and package code call it directly.
        return pos.getBasis();
    }

    @Override
    protected String getQuoteText(MarketRecord rec) {
        return rec.getLow();
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only TIME_VALUE_PCT, in a new array on each call.
        return new Integer[]{ColumnIds.TIME_VALUE_PCT};
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new TimeValuePctColumn("p.time.val.pct", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new TimeValuePctColumn("pp.time.val.pct", partitionWidth));
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
