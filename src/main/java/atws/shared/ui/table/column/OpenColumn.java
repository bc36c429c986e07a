/*
 * Builds the Open column of the portfolio tables, whose cells hold their value in R.id.COLUMN_6. A
 * position row shows BaseColumn's cell text and is decorated from the row. The text is also stored
 * as a tag on the cell view. The constructor applies no defaults, so defaults come only from the
 * factories: text defaults for the portfolio table, header defaults for the partitioned table.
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
 * Open column.
 */
public class OpenColumn extends BaseColumn {
    
    /**
     * Resource widths read once, at class initialisation; each one also becomes the cell text fit
     * width.
     */
    private static final int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_open_width);
    private static final int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_open_width);

    public OpenColumn(final String title, int width) {
        super(title, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.OPEN));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getBookTag();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getMoodyRating();
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        return new CellHolder(convert, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order position) {
                // Resolves through BaseColumn.getCellText: a copy shows its contract's quote text,
                // or "" with no contract, and anything else shows getPositionText. The text is
                // tagged under "OPEN_COLUMN".
                String text3 = OpenColumn.this.getCellText(position);
                ViewUtils.setViewTag(convert, text3, "OPEN_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView3 = getTextView();
                // The row is decorated before the base binding. Rows with no position, because
                // they are selected or not Records, give "".
                PriceDecorations.decorate(toAtRow(row), textView3, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new OpenColumn("p.open", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        return applyHeaderDefaults(new OpenColumn("pp.open", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[]{ColumnIds.OPEN};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
