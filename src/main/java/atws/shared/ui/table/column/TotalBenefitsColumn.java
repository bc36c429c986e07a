/*
 * Defines the total-benefits column. It has a short header title and a longer name passed to the
 * constructor, and calls initColumn on itself during construction. Order rows show the order's
 * risk class and market-record rows show the record's expiry. Its cell holder labels each cell and
 * applies price decoration before the base update. Factory methods build "p.total.bfts" and
 * "pp.total.bfts" instances.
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

public class TotalBenefitsColumn extends BaseColumn {

    /**
     * Widths are read from the ask-column dimension resources at class load, so this column is
     * sized like the ask column.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_ask_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_ask_width);

    public TotalBenefitsColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.TOTAL_BENEFITS));
        // Runs after the super constructor has set the name, width, view id and full name, so
        // initColumn sees a fully configured column.
        initColumn(this);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.TOTAL_BENEFITS_SHORT);
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getRiskClass();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getExpiry();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {

            @Override
            protected String getText3(Order position) {
                // The column's cell text for the order is labelled "TOTAL_BENEFITS_COLUMN" on the
                // cell view and then returned.
                String text = TotalBenefitsColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "TOTAL_BENEFITS_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row rawRow, int row) {
                TextView textView = textView();
                Order pos = rowPosition(rawRow);
                // Decorates using the row's order and text before delegating to the base update.
                PriceDecorations.decorate(pos, textView, rowText(rawRow));
                super.updateCell(rawRow, row);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new TotalBenefitsColumn("p.total.bfts", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new TotalBenefitsColumn("pp.total.bfts", partitionWidth));
    }

    @Override
    public Integer[] getFieldIds() {
        // Requests only TOTAL_BENEFITS, in a new array on each call.
        return new Integer[]{ColumnIds.TOTAL_BENEFITS};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
