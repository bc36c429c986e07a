/*
 * Defines a table column whose quote text is MarketRecord.getChangePercent and whose position text
 * is Order.getTradeBook, and it requests the CHANGE_PERCENT field. Its cell holder overrides both
 * sizing paths. A preferred width from getPreferredWidth wins whenever one is set; otherwise
 * measureWidth measures the cell text and resolveWidth falls back to the base logic. The factories
 * return a portfolio instance "p.ch.pct" or a partition instance "pp.ch.pct".
 */
package atws.shared.ui.table.column;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Change % column
 */
public class ChangePercentColumn extends BaseColumn {

    /**
     * Loaded once at class initialisation; the portfolio and partition instances get separate
     * widths.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_change_percent_width);
    private static final int partitionWidth = ResourceLookup.getInteger(ColumnDimens.partition_portfolio_change_percent_width);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.PCT_CHANGE);
    }

    public ChangePercentColumn(String columnId, int _dpi_width) {
        super(columnId, _dpi_width, ViewIds.COLUMN_4, ResourceLookup.getString(StringRes.PCT_CHANGE_FULL));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getTradeBook();
    }

    /** {@inheritDoc} */
    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getChangePercent();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Tags the parent view with the cell text under "CHANGE_PERCENT_COLUMN" before
                // returning it.
                final String text = ChangePercentColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "CHANGE_PERCENT_COLUMN");
                return text;
            }

            @Override
            protected int measureWidth(Row row) {
                // Integer.MAX_VALUE from getPreferredWidth means no preferred width, and any other
                // value is returned as is. For example, a preferred width of 90 returns 90 without
                // measuring, while MAX_VALUE falls through to measuring getCellText(row) with the
                // holder's textPaint.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return ViewUtils.measureText(getCellText(row), textPaint());
            }

            @Override
            protected int resolveWidth(Row row, int color) {
                // Uses the same sentinel check as measureWidth, but the fallback is the base
                // resolveWidth instead of a text measurement, so both paths return the same number
                // whenever a preferred width is set.
                final int preferredWidth = getPreferredWidth(row);
                if (preferredWidth != Integer.MAX_VALUE) {
                    return preferredWidth;
                }
                return super.resolveWidth(row, color);
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new ChangePercentColumn("p.ch.pct", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Joins into "pp.ch.pct", the partition form of "p.ch.pct".
        return asPartitionColumn(new ChangePercentColumn("pp." + "ch" + ".pct", partitionWidth));
    }

    /** {@inheritDoc} */
    @Override
    public Integer[] getFieldIds() {
        // A single field id, in a new array on each call.
        return new Integer[] {ColumnIds.CHANGE_PERCENT};
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        return saveIndex();
    }
}
