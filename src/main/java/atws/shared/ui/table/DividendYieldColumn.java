/*
 * Builds the dividend-yield column, which requests column id FIELD_35 and fills its cells with the
 * MarketRecord's getImpliedVolatility text. Its holder is an AbstractTickerTextColumn whose ticker
 * text comes from the column's getText and whose output is tagged on the cell view. saveIndex adds
 * text-cell defaults and the double comparator.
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

public class DividendYieldColumn extends SimpleColumn {
    private final static int widthPercent = ResourceLookup.getInteger(AppResources.ColumnDimens.dividend_yield_width_percent);

    @Override
    public String getTitle() {
        // getTitle returns this, so the header that bindView uppercases shows the short form
        // rather than the long constructor label.
        return ResourceLookup.getString(AppResources.StringRes.DIVIDEND_YIELD_SHORT);
    }


    public DividendYieldColumn() {
        super("q.dvdnd.yld",
                widthPercent,
                5,
                AppResources.ViewIds.COLUMN_4,
                ResourceLookup.getString(AppResources.StringRes.DIVIDEND_YIELD));
    }

    @Override
    protected String getText(CachedRecord rec) {
        return ((MarketRecord) rec).getImpliedVolatility();
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new DividendYieldColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_35};
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new AbstractTickerTextColumn(cellView, getValueColumn(), widthPercent) {
            @Override
            protected String getText(CachedRecord rec) {
                String txt = super.getText(rec);
                // Tagging under DIV_YIELD_COLUMN happens on each text request, and the value is
                // passed back unchanged.
                ViewUtils.tagView(cellView, txt, "DIV_YIELD_COLUMN");

                return txt;
            }

            @Override
            protected String getTickerText(MarketRecord rec) {
                return DividendYieldColumn.this.getText(rec);
            }
        };
    }
}
