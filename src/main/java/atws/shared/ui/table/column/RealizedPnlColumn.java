/*
 * Defines the realized P&L column and also implements ColumnIdsProvider. For market-record rows,
 * the text is read by the same REALIZED_PNL id that getFieldIds requests. The cell holder prefers
 * a row's preferred width for both the cell width and the content width, and falls back to the
 * base cell width or to measured text when none is set. getDisplayText returns the long name,
 * while getTitle returns the header string.
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class RealizedPnlColumn extends BaseColumn implements ColumnIdsProvider {

    /**
     * Protected, so subclasses can build variants with the same resource widths.
     */
    protected static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_rpnl_width_port);
    protected static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_rpnl_width_port);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.REALIZED_P_L_HEADER);
    }

    public RealizedPnlColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.REALIZED_P_L));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getSource();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        // Uses the same REALIZED_PNL id as getFieldIds, so the text shown matches the requested
        // field.
        return rec.getColumnText(ColumnIds.REALIZED_PNL);
    }

    @Override
    public String getDisplayText() {
        return ResourceLookup.getString(AppResources.StringRes.REALIZED_P_L);
    }

    @Override
    public CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = RealizedPnlColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "REALIZED_PNL_COLUMN");
                return text;
            }

            @Override
            protected int cellWidth(Row row, int preferredWidth) {
                // Integer.MAX_VALUE means no preferred width is set. In that case the base
                // cellWidth decides, given the caller's preferredWidth. Any other value, such as
                // 90, is returned directly.
                int width = getPreferredWidth(row);
                if (width == Integer.MAX_VALUE) {
                    width = super.cellWidth(row, preferredWidth);
                }
                return width;
            }

            @Override
            protected int contentWidth(Row row) {
                // Same sentinel as cellWidth, but the fallback here is the pixel width of the
                // row's text measured with the cell's paint.
                int preferredWidth = getPreferredWidth(row);
                if (preferredWidth == Integer.MAX_VALUE) {
                    preferredWidth = ViewUtils.measureText(rowText(row), textPaint());
                }
                return preferredWidth;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new RealizedPnlColumn("p.rlz.pnl", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new RealizedPnlColumn("pp.rlz.pnl", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Returns a new single-element array on each call.
        return new Integer[]{ColumnIds.REALIZED_PNL};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
