/*
 * Builds the dividend yield column of the portfolio tables. Each cell shows BaseColumn's cell text
 * for a position row and is decorated from the row. The factories build a portfolio variant with
 * text defaults and a partition variant with header defaults, each sized from a dimension
 * resource. Whenever the cell text is resolved, the holder also stores it as a tag on the cell
 * view under a fixed key.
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
 * Dividend yield column (full and abbreviated header).
 */
public class DividendYieldColumn extends BaseColumn {

    /**
     * Both widths are read from resources once, when the class is initialised. Through the
     * BaseColumn constructor, each becomes both the column's width and the width its cells fit
     * text to.
     */
    private static final int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_dividend_yield_width);
    private static final int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_dividend_yield_width);

    public DividendYieldColumn(final String iconSmart, int width) {
        // The full header string goes into the headers, and getTitle returns the abbreviated
        // string instead. Cell values live in the view with id R.id.COLUMN_4.
        super(iconSmart, width, R.id.COLUMN_4, ResourceLookup.getString(R.string.DIVIDEND_YIELD));
        applyTextDefaults(this);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.DIVIDEND_YIELD_SHORT);
    }

    @Override
    public String getPositionText(Order position) {
        return position.getDestination();
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return contract.getIndustry();
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        return new CellHolder(convert, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order position) {
                // For a copied position this is the contract's quote text, or "" when the contract
                // is null; otherwise it is getPositionText. The view tag is rewritten on every
                // call.
                String text = DividendYieldColumn.this.getCellText(position);
                ViewUtils.setViewTag(convert, text, "DIV_YIELD_COLUMN");
                return text;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView = getTextView();
                // Decoration runs before super.bindCell and uses the same row text. A selected
                // row, or a row that is not a Record, has no position and decorates with "".
                PriceDecorations.decorate(toAtRow(row), textView, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }


    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new DividendYieldColumn("p.dvdnd.yld", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        // The constructor has already applied the text defaults, so the header defaults are
        // applied after them.
        return applyHeaderDefaults(new DividendYieldColumn("pp.dvdnd.yld", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[]{ColumnIds.DIVIDEND_YIELD};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
