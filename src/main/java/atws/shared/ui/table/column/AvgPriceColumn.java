/*
 * Defines the average-price column. Order rows show the order's adjustment text and market-record
 * rows show the record's average price. Its cell holder decorates the price text before each base
 * update. It also sizes the cell from its content: it uses the row's preferred width when one is
 * set, otherwise it measures the rendered text. Factory methods build the portfolio and
 * partitioned variants.
 */
package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.market.Order;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class AvgPriceColumn extends BaseColumn {


    /**
     * Both widths come from the avg-price dimension resources and are fixed at class load.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_avg_price_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_avg_price_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.AVG_PX);
    }

    public AvgPriceColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.AVG_PRICE));
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getAdjustment();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getAveragePrice();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {
            @Override
            protected String getText3(Order position) {
                String text = AvgPriceColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "AVG_PRICE_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row rawRow, int row) {
                TextView textView = textView();
                Order pos = rowPosition(rawRow);
                // Decoration happens before super.updateCell, using the row's order and its
                // current text.
                PriceDecorations.decorate(pos, textView, rowText(rawRow));
                super.updateCell(rawRow, row);
            }

            @Override
            protected int contentWidth(Row row) {
                // Integer.MAX_VALUE from getPreferredWidth means no preferred width is set. For
                // example, a preferred width of 120 is returned as is, while MAX_VALUE falls
                // through to measuring rowText with the cell's text paint, so the result follows
                // the actual string.
                int preferredWidth = getPreferredWidth(row);
                if (preferredWidth == Integer.MAX_VALUE) {
                    preferredWidth = ViewUtils.measureText(rowText(row), textPaint());
                }
                return preferredWidth;
            }

            @Override
            protected boolean usesContentWidth() {
                // Returns true so the holder reports content-based sizing, which makes the
                // contentWidth override above relevant.
                return true;
            }

            @Override
            protected boolean usesDefaultWidth() {
                // Returns false, paired with usesContentWidth returning true, so this cell does
                // not report default-width sizing.
                return false;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new AvgPriceColumn("p.avg.price", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new AvgPriceColumn("pp.avg.price", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Only the AVG_PRICE field is requested. A new array is built on each call.
        return new Integer[]{ColumnIds.AVG_PRICE};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }

    /**
     * The column of the partitioned portfolio table.
     */
    public static TableColumn<? extends Row> createPartitionPortfolio() {
        return createPartitionColumn();
    }
}
