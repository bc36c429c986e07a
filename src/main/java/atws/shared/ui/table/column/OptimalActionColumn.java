/*
 * Builds the optimal action column of the portfolio tables, whose cells hold their value in
 * R.id.COLUMN_6. A cell shows BaseColumn's cell text for a position row, is decorated from the
 * row, and has its text tagged on the cell view. The constructor applies text defaults itself, and
 * the factories build portfolio and partition variants. Widths come from the ask column's
 * dimension resources.
 */
package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * The headers carry the full optimal action string, while getTitle returns the abbreviated one.
 */
public class OptimalActionColumn extends BaseColumn {

    private final static int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_ask_width);
    private final static int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_ask_width);

    public OptimalActionColumn(final String iconSmart, int width) {
        super(iconSmart, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.OPTIMAL_ACTION));
        applyTextDefaults(this);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.OPTIMAL_ACTION_SHORT);
    }

    @Override
    public String getPositionText(Order position) {
        return position.getRiskLimit();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getMultiplier();
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        return new CellHolder(convert, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order order) {
                // For a copied position this is the contract's quote text, or "" when the contract
                // is null; otherwise it is the position text. It is tagged under
                // "OPTIMAL_ACTION_COLUMN".
                String text3 = OptimalActionColumn.this.getCellText(order);
                ViewUtils.setViewTag(convert, text3, "OPTIMAL_ACTION_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView3 = getTextView();
                // Decoration precedes super.bindCell. Selected rows and rows that are not Records
                // decorate with "".
                PriceDecorations.decorate(toAtRow(row), textView3, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new OptimalActionColumn("p.opt.act", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        // Header defaults are applied after the text defaults the constructor already set.
        return applyHeaderDefaults(new OptimalActionColumn("pp.opt.act", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[]{ColumnIds.OPTIMAL_ACTION};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
