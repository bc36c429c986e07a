/*
 * Defines a dividend column whose cell text is the MarketRecord's getShortName value, requested
 * through column id FIELD_75. saveIndex builds it with text-cell defaults and the double
 * comparator. The holder is an AbstractTickerTextColumn whose ticker text delegates to the
 * column's getText and whose displayed text is tagged on the cell view.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class DividendAmountColumn extends SimpleColumn {
    private final static int widthPercent = ResourceLookup.getInteger(AppResources.ColumnDimens.dividend_amount_width_percent);

    @Override
    public String getTitle() {
        // The header uses this short label, because TableColumn.bindView uppercases getTitle; the
        // constructor gets the long label.
        return ResourceLookup.getString(AppResources.StringRes.DIVIDEND_AMOUNT_SHORT);
    }

    public DividendAmountColumn() {
        super(
                "q.dvdnd.amt",
                widthPercent,
                5,
                AppResources.ViewIds.div_amt,
                ResourceLookup.getString(AppResources.StringRes.DIVIDEND_AMOUNT));
    }

    @Override
    protected String getText(CachedRecord rec) {
        return ((MarketRecord) rec).getShortName();
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new DividendAmountColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        // A new array is built on each call, so callers may change it without affecting the
        // column.
        return new Integer[]{ColumnIds.FIELD_75};
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new AbstractTickerTextColumn(cellView, getValueColumn(), widthPercent) {
            @Override
            protected String getText(CachedRecord rec) {
                // Tags the cell view with the superclass text under DIV_AMOUNT_COLUMN, then
                // returns that text unchanged.
                String txt = super.getText(rec);
                ViewUtils.tagView(cellView, txt, "DIV_AMOUNT_COLUMN");

                return txt;
            }

            @Override
            protected String getTickerText(MarketRecord rec) {
                return DividendAmountColumn.this.getText(rec);
            }
        };
    }
}
