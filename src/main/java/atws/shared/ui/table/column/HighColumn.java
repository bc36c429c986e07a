/*
 * Builds the High column of the portfolio tables, whose cells hold their value in R.id.COLUMN_6.
 * Each cell shows BaseColumn's cell text for a position row and is decorated from the row. The
 * constructor applies no defaults itself. The factories add text defaults for the portfolio table
 * or header defaults for the partitioned table, with widths taken from dimension resources.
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
 * High column.
 */
public class HighColumn extends BaseColumn {
    
    /**
     * Read once at class initialisation. WIDTH is used for the portfolio variant and
     * PARTITION_WIDTH for the partitioned one.
     */
    private static final int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_high_width);
    private static final int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_high_width);


    public HighColumn(final String iconSmart, int width) {
        super(iconSmart, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.HIGH));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getLocation();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getSettlement();
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        return new CellHolder(convert, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order position) {
                // Copied positions resolve to the contract's quote text, or "" without a contract.
                // The text is tagged on the view under "HIGH_COLUMN".
                String text3 = HighColumn.this.getCellText(position);
                ViewUtils.setViewTag(convert, text3, "HIGH_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView3 = getTextView();
                // The row is decorated before the base binding runs. Selected rows and rows that
                // are not Records give "" here.
                PriceDecorations.decorate(toAtRow(row), textView3, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }
    
    public static TableColumn<? extends Row> saveIndex() {
        // createPortfolioColumn delegates here, so both return the same kind of column.
        return applyTextDefaults(new HighColumn("p.high", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        return applyHeaderDefaults(new HighColumn("pp.high", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[]{ColumnIds.HIGH};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
