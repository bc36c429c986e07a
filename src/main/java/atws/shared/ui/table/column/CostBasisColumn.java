/*
 * Defines a table column that shows Order.getSettleDate for positions and
 * MarketRecord.getContractMonth for quotes, and it requests the COST_BASIS field. Its cell holder
 * tags the parent view with its text and decorates the text view before the base update. It also
 * changes how the cell is sized: measureWidth prefers getPreferredWidth and otherwise measures the
 * text, the cell reports itself as auto-sized, and it reports itself as not ellipsized. The
 * factories give a portfolio instance "p.cost.basis" or a partition instance "pp.cost.basis".
 */
package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Cost column
 */
public class CostBasisColumn extends BaseColumn {

    /**
     * Both widths are static finals, resolved once when the class loads.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_cost_basis_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_cost_basis_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.COST);
    }

    public CostBasisColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.COST_BASIS));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getSettleDate();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getContractMonth();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Builds the text through the enclosing column's getPositionCellText and tags the
                // parent view with it under "COST_BASIS_COLUMN".
                final String text = CostBasisColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "COST_BASIS_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int color) {
                final TextView textView = getTextView();
                // The decoration is applied before the base update and is driven by the same text
                // getCellText yields for the row.
                PriceDecorations.decorate(decorationOf(row), textView, getCellText(row));
                super.updateCell(row, color);
            }

            @Override
            protected int measureWidth(Row row) {
                // Integer.MAX_VALUE signals no preferred width, so the cell text is measured with
                // textPaint. Any other value, such as 110, is returned unchanged.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return ViewUtils.measureText(getCellText(row), textPaint());
            }

            /** {@inheritDoc} */
            @Override
            protected boolean isAutoSized() {
                // Reports the cell as auto-sized, which only this cell holder does among these
                // columns, alongside the text measurement in measureWidth.
                return true;
            }

            @Override
            protected boolean isEllipsized() {
                // Reports the cell as not ellipsized, which pairs with the auto-sizing override
                // above.
                return false;
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new CostBasisColumn("p.cost.basis", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // The pieces join into "pp.cost.basis", matching the portfolio id "p.cost.basis".
        return asPartitionColumn(new CostBasisColumn("pp." + "cost" + ".basis", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // A single COST_BASIS id in a newly allocated array.
        return new Integer[] {ColumnIds.COST_BASIS};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
