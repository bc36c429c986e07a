/*
 * Defines a table column placed in view column_1 that shows Order.getRemark for positions and
 * MarketRecord.getProviderLabel for quotes, and it requests the CALENDAR_DAYS_TO_LTD field. Unlike
 * the other columns, it has one width that serves both the portfolio factory ("p.cldr.days") and
 * the partition factory ("pp.cldr.days"). Its cell holder tags the parent view with the text and
 * applies PriceDecorations after the base update.
 */
package atws.shared.ui.table.column;

import android.view.View;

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
 * column display Calendar Days to Last Trading Day
 */
public class CalendarDaysToLtdColumn extends BaseColumn {
    /**
     * A single width, read from a resource named as a weight, is passed by both the portfolio and
     * the partition factories.
     */
    private static final int width = ResourceLookup.getInteger(ColumnDimens.portfolio_calendar_day_to_ltd_weight);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.CALENDAR_DAYS_TO_LTD_SHORT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {ColumnIds.CALENDAR_DAYS_TO_LTD};
    }

    public CalendarDaysToLtdColumn(String columnId, int _dpi_width) {
        // Uses view id column_1 where the sibling columns use the COLUMN_n ids, with the long
        // resource string as the constructor's label.
        super(columnId, _dpi_width, ViewIds.column_1, ResourceLookup.getString(StringRes.CALENDAR_DAYS_TO_LTD_LONG));
    }

    @Override
    public String getPositionText(Order position) {
        return position.getRemark();
    }

    @Override
    public String getQuoteText(MarketRecord mdr) {
        return mdr.getProviderLabel();
    }

    /** {@inheritDoc} */
    @Override
    protected CellHolder newCellHolder(final View row) {
        return new CellHolder(row, getViewId(), getWidth()) {
            @Override
            protected String textFor(Order position) {
                // Builds the position cell text through the enclosing column and tags the parent
                // view with it under "CALENDAR_DAYS_TO_LTD_COLUMN".
                final String text = CalendarDaysToLtdColumn.this.getPositionCellText(position);
                ViewUtils.tagView(parent, text, "CALENDAR_DAYS_TO_LTD_COLUMN");
                return text;
            }

            @Override
            protected void updateCell(Row row, int colorId) {
                // The base update runs first and the decoration second, the reverse of the columns
                // that decorate before super.updateCell, so here the decoration is the last thing
                // applied to the text view.
                super.updateCell(row, colorId);
                PriceDecorations.decorate(decorationOf(row), getTextView(), getCellText(row));
            }
        };
    }

    public static TableColumn<? extends Row> saveIndex() {
        return asPortfolioColumn(new CalendarDaysToLtdColumn("p.cldr.days", width));
    }

    public static TableColumn<? extends Row> createPartitionPortfolio() {
        // Passes the same width as saveIndex; the id pieces join into "pp.cldr.days".
        return asPartitionColumn(new CalendarDaysToLtdColumn("pp." + "cldr" + ".days", width));
    }

    /**
     * The column of the portfolio table.
     */
    public static TableColumn<? extends Row> createPortfolioColumn() {
        // Same as saveIndex, a new portfolio-wrapped instance on each call.
        return saveIndex();
    }
}
