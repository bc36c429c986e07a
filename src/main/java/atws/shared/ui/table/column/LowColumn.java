/*
 * Builds the Low column of the portfolio tables, whose cells hold their value in R.id.COLUMN_6. A
 * cell shows BaseColumn's cell text for a position row, decorated from the row, and records that
 * text as a view tag. The constructor applies no defaults. The factories apply text defaults for
 * the portfolio table or header defaults for the partitioned table, using widths from dimension
 * resources.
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
 * Low column.
 */
public class LowColumn extends BaseColumn {

    /**
     * Read once when the class is initialised; each factory passes its own width to the
     * constructor.
     */
    private final static int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_low_width);
    private final static int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_low_width);

    public LowColumn(final String iconSmart, int width) {
        super(iconSmart, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.LOW));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getVenue();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getBondRating();
    }

    @Override
    protected CellHolder newCellHolder(final View view) {
        return new CellHolder(view, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order order) {
                // For a copied position this is the contract's quote text, or "" without a
                // contract. The text is tagged under "LOW_COLUMN" on every call.
                String text3 = LowColumn.this.getCellText(order);
                ViewUtils.setViewTag(view, text3, "LOW_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView3 = getTextView();
                // Decorating happens before super.bindCell. A selected row or a row that is not a
                // Record supplies "".
                PriceDecorations.decorate(toAtRow(row), textView3, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }
    
    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new LowColumn("p.low", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        return applyHeaderDefaults(new LowColumn("pp.low", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[] {ColumnIds.LOW};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
