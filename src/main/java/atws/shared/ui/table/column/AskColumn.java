/*
 * Defines the ask column for the portfolio tables. It supplies the text for order rows and for
 * market-record rows, names the single market-data field it needs, and builds a cell holder that
 * labels the cell and applies price decoration before the base update. saveIndex and
 * createPartitionColumn build the portfolio and partitioned variants with their own names and
 * resource widths, and the two documented creators just delegate to them.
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

public class AskColumn extends BaseColumn {

    /**
     * Both widths are read from dimension resources once, when the class loads, and reused by
     * every column instance built by the factory methods.
     */
    private static final int portfolioWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.portfolio_ask_width);
    private static final int partitionWidth = ResourceLookup.getInteger(AppResources.ColumnDimens.partition_portfolio_ask_width);

    public AskColumn(String name, int pixelsWidth) {
        super(name, pixelsWidth, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.ASK));
        initColumn(this);
    }

    @Override
    public String getPositionText(Order pos) {
        return pos.getAliasName();
    }

    @Override
    public String getQuoteText(MarketRecord rec) {
        return rec.getCurrencyCode();
    }

    @Override
    protected CellHolder newCellHolder(View view) {
        return new CellHolder(view, cellViewId(), cellStyle()) {

            @Override
            protected String getText3(Order position) {
                // Takes the column's text for this order and passes it to ViewUtils.labelCell with
                // the fixed label "ASK_COLUMN" before returning it for display.
                String text = AskColumn.this.getCellText(position);
                ViewUtils.labelCell(view, text, "ASK_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row rawRow, int row) {
                // Decoration uses the row's order, the text view and the row's text, and runs
                // before super.updateCell so the base update follows an already decorated view.
                TextView textView = textView();
                Order pos = rowPosition(rawRow);
                PriceDecorations.decorate(pos, textView, rowText(rawRow));
                super.updateCell(rawRow, row);
            }
        };
    }

    /**
     * Builds a new instance on each call, named "p.ask" with the portfolio width, and wraps it
     * with forPortfolio.
     */
    public static TableColumn<? extends Row> saveIndex() {
        return forPortfolio(new AskColumn("p.ask", portfolioWidth));
    }

    public static TableColumn<? extends Row> createPartitionColumn() {
        return forPartition(new AskColumn("pp.ask", partitionWidth));
    }

    /**
     * A new one-element array is built on each call, holding only the ASK field id.
     */
    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{ColumnIds.ASK};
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
