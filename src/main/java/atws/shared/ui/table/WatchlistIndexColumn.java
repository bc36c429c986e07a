/*
 * Defines a sortable column whose header comes from the AVG_VOL string and which requires the
 * AVG_VOLUME field. Its cell text is the market record's dividend yield. create() builds it with
 * the inherited columnWidthPercent and sorts it with the double comparator. The cell holder reuses
 * getText, so the shown value and the row tag are the same string.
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

public class WatchlistIndexColumn extends SimpleColumn {

    public String getHeaderText() {
        return ResourceLookup.getString(AppResources.StringRes.AVG_VOL);
    }

    public WatchlistIndexColumn(int widthPercent) {
        super("q.avg.vol",
                widthPercent,
                5,
                AppResources.ViewIds.COLUMN_6,
                new String[]{ResourceLookup.getString(AppResources.StringRes.AVG_DAILY_VOLUME)});
    }

    public static TableColumn<? extends Row> create() {
        return withComparator(new WatchlistIndexColumn(columnWidthPercent), ValueComparator.doubleComparator);
    }

    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.AVG_VOLUME};
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getDividendYield();
    }

    public CellHolder createHolder(final View view) {
        // The column's view id is passed to the cell as it is, with no fallback.
        final int defaultViewId = getCellViewId();
        return new AbstractTextCell(view, defaultViewId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                final String value = WatchlistIndexColumn.this.getText(record);
                // The tag goes on the whole row view passed in, not on the cell's text view.
                ViewUtils.tagView(view, value, "AVG_DAILY_VOLUME_COLUMN");
                return value;
            }
        };
    }

    /**
     * The column as the layouts create it by default.
     */
    public static TableColumn<? extends Row> saveIndex() {
        return create();
    }
}
