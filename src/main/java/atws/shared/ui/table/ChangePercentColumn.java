/*
 * Percent change column: cells get the market record's change percent through getTickerText, are
 * tagged for lookup and sort as doubles. The column width comes from resources for portrait or
 * landscape.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.Ids;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class ChangePercentColumn extends BaseColumn {

    /**
     * Both widths are read from resources once, when the class loads.
     */
    private static final int WIDTH_PORTRAIT = ResourceLookup.getInteger(ColumnDimens.change_percent_column_width_percent);
    private static final int WIDTH_LANDSCAPE = ResourceLookup.getInteger(ColumnDimens.change_percent_column_width_percent_landscape);

    /**
     * Per-instance array holding the single percent-change field id, returned directly by
     * getFieldIds.
     */
    public final Integer[] fieldIds = new Integer[]{ColumnIds.FIELD_2};

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.PCT_CHANGE);
    }

    public static TableColumn<? extends Row> saveIndex() {
        // saveIndex always builds the column with the portrait width.
        return applySortOption(new ChangePercentColumn(true), ValueComparator.doubleComparator);
    }

    public ChangePercentColumn(boolean portrait) {
        super("q.ch.pct", portrait ? WIDTH_PORTRAIT : WIDTH_LANDSCAPE, Gravity.RIGHT, Ids.COLUMN_3,
                new String[]{ResourceLookup.getString(StringRes.PCT_CHANGE_FULL)});
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    protected String getText(CachedRecord cr) {
        MarketRecord mc = (MarketRecord) cr;
        return mc.getChangePercent();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int valueColumn = getValueColumn();
        // A positive value column id wins; otherwise cells coordinate on Ids.change_percent.
        final int coordinatorId = valueColumn > 0 ? valueColumn : Ids.change_percent;
        return new AbstractTickerTextColumn(parent, coordinatorId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                // The text comes from the base ticker cell and is only tagged here, not changed.
                String cpText = super.onFlagChanged(record);
                ViewUtils.tagCell(parent, cpText, "CHANGE_PERCENT_COLUMN");
                return cpText;
            }

            @Override
            protected String getTickerText(MarketRecord record) {
                return ChangePercentColumn.this.getText(record);
            }
        };
    }
}
