/*
 * Defines a sortable market-data column whose cells show the MarketRecord's getSharesOutstanding
 * text. saveIndex builds an instance with text-cell defaults and the double comparator.
 * createHolder gives a text cell that reads the record on each flag change, tags the cell view
 * with that text, and decorates the bound value through PriceDecorations.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import atws.shared.ui.table.sorting.ValueComparator;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class CloseColumn extends SimpleColumn {
    /**
     * Every getColumnIds call hands out this same array, so a change to its contents is seen by
     * all later callers.
     */
    public final Integer[] headerValues = new Integer[]{ColumnIds.FIELD_44};

    public CloseColumn(int widthPct) {
        super("q.close", widthPct, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(AppResources.StringRes.CLOSE));
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new CloseColumn(columnWidthPercent), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        return headerValues;
    }

    @Override
    protected String getText(CachedRecord rec) {
        return ((MarketRecord) rec).getSharesOutstanding();
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new AbstractTextCell(cellView, getValueColumn(), getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord rec) {
                // Reads the outer column's text so the tag and the shown value are the same
                // string.
                String text = CloseColumn.this.getText(rec);
                ViewUtils.tagView(cellView, text, "CLOSE_COLUMN");

                return text;
            }

            @Override
            protected void bindCell(Row row, int valueColumn) {
                super.bindCell(row, valueColumn);
                PriceDecorations.decorate(getTextView(row), getValueView(), getRowValue(row));
            }
        };
    }
}
