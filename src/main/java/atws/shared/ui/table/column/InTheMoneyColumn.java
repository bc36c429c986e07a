/*
 * Builds the in-the-money column. A position cell shows its formatted price value, and a copied
 * position shows its contract's formatted strike price. A cell gets a highlight background
 * whenever its row has a position whose text is not blank. The highlight colour is resolved once
 * per cell holder from a theme attribute and reused on every bind. Factories give portfolio and
 * partition variants, and the constructor also applies text defaults.
 */
package atws.shared.ui.table.column;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.LogUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * In the money column (full and abbreviated header).
 *
 * Cells of positions with an in the money value get a highlighted background.
 */
public class InTheMoneyColumn extends BaseColumn {

    /**
     * These widths come from the ask column's dimension resources, the same ones
     * OptimalActionColumn uses.
     */
    private final static int WIDTH           = ResourceLookup.getInteger(R.dimen.portfolio_ask_width);
    private final static int PARTITION_WIDTH = ResourceLookup.getInteger(R.dimen.partition_portfolio_ask_width);

    public InTheMoneyColumn(final String title, int width) {
        super(title, width, R.id.COLUMN_6, ResourceLookup.getString(R.string.IN_THE_MONEY));
        applyTextDefaults(this);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.IN_THE_MONEY_SHORT);
    }

    @Override
    public String getPositionText(Order position) {
        return ViewUtils.formatValue(position.getPriceValue());
    }

    @Override
    public String getQuoteText(MarketRecord contract) {
        return ViewUtils.formatValue(contract.getStrikePrice());
    }

    @Override
    protected CellHolder newCellHolder(final View view) {
        // Precondition: the view must contain a TextView with the value column id, or
        // textView.getContext() throws NullPointerException. The holder decorates this captured
        // view rather than calling getTextView().
        TextView textView = (TextView) view.findViewById(getValueColumn());
        final int inTheTheMoneyColor = ViewUtils.resolveColor(textView.getContext(), R.attr.in_the_money);
        return new CellHolder(view, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order order) {
                // A copy resolves to the contract's quote text, or "" when the contract is null.
                // The result is tagged under "IN_THE_MONEY_COLUMN".
                String text3 = InTheMoneyColumn.this.getCellText(order);
                ViewUtils.setViewTag(view, text3, "IN_THE_MONEY_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                PriceDecorations.decorate(toAtRow(row), textView, getCellText(row));
                super.bindCell(row, idx);
                Order order = positionOf(row);
                // The background is set after super.bindCell. getText3 runs again here and
                // rewrites the view tag.
                if (order != null && LogUtils.isNotBlank(getText3(order))) {
                    // For example, an unselected Record with non-blank formatted text gets the
                    // colour, while a selected row has no position and falls to the else branch.
                    // Setting TRANSPARENT also clears a colour left over from an earlier bind of
                    // the same holder.
                    setBackground(inTheTheMoneyColor);
                } else {
                    setBackground(Color.TRANSPARENT);
                }
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applyTextDefaults(new InTheMoneyColumn("p.in.the.money", WIDTH));
    }

    public static TableColumn<? extends Row> createPartition() {
        return applyHeaderDefaults(new InTheMoneyColumn("pp.in.the.money", PARTITION_WIDTH));
    }

    @Override
    public Integer[] getDataKeys() {
        return new Integer[]{ColumnIds.IN_THE_MONEY};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
