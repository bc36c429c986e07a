/*
 * Defines the unrealized P&L percent column. It chooses a short or long header on each getTitle
 * call. Its order and market-record text pass through LogUtils.logNoDdeDbg, and what that returns
 * is the text shown. The cell holder follows the same preferred-width sentinel for content width
 * and cell width. Factory methods build the portfolio and partitioned variants.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.LogUtils;
import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class UnrealizedPnlPercentColumn extends BaseColumn {

    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_upnl_perc_width_port);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_upnl_perc_width_port);

    @Override
    public String getTitle() {
        // Checked on each call, so a change in the short-header setting affects the next title
        // request without rebuilding the column.
        return ViewUtils.useShortHeaders() ? ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT_HEADER_SHORT) :
                ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT_HEADER);
    }

    public UnrealizedPnlPercentColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_4, ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT));
    }

    @Override
    public String getPositionText(Order pos) {
        // The value returned by logNoDdeDbg, not the raw target, becomes the cell text.
        return LogUtils.logNoDdeDbg(pos.getTarget());
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return LogUtils.logNoDdeDbg(rec.getDividend());
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = UnrealizedPnlPercentColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "UNREALIZED_PNL_COLUMN");
                return text;
            }

            @Override
            protected int contentWidth(Row row) {
                // When getPreferredWidth returns Integer.MAX_VALUE, the row's text is measured
                // with the cell's paint. For example, a preferred width of 110 is used directly.
                int preferredWidth = getPreferredWidth(row);
                if (preferredWidth == Integer.MAX_VALUE) {
                    preferredWidth = ViewUtils.measureText(rowText(row), textPaint());
                }
                return preferredWidth;
            }

            @Override
            protected int cellWidth(Row row, int preferredWidth) {
                // Same sentinel. Without a preferred width, the base cellWidth is computed from
                // the caller's preferredWidth argument.
                int width = getPreferredWidth(row);
                if (width == Integer.MAX_VALUE) {
                    width = super.cellWidth(row, preferredWidth);
                }
                return width;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new UnrealizedPnlPercentColumn("p.urlzd.pnl.perc", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new UnrealizedPnlPercentColumn("pp.urlzd.pnl.perc", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only UNREALIZED_PNL_PERCENT, in a new array on each call.
        return new Integer[]{ColumnIds.UNREALIZED_PNL_PERCENT};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
