/*
 * Defines a sortable column whose header comes from the ASK_SZ string and which requires the
 * ASK_SIZE field. Its cell text is the market record's bond type. create() builds it with the
 * inherited columnWidthPercent and sorts it with the double comparator. The cell holder calls this
 * column's getText, so the shown text and the row tag are the same string.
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

public class WatchlistVolumeSeries extends SimpleColumn {

    public String getHeaderText() {
        return ResourceLookup.getString(AppResources.StringRes.ASK_SZ);
    }

    public WatchlistVolumeSeries(int widthPercent) {
        super("q.ask.sz",
                widthPercent,
                5,
                AppResources.ViewIds.COLUMN_6,
                new String[]{ResourceLookup.getString(AppResources.StringRes.ASK_SIZE)});
    }

    public static TableColumn<? extends Row> create() {
        return withComparator(new WatchlistVolumeSeries(columnWidthPercent), ValueComparator.doubleComparator);
    }

    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.ASK_SIZE};
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getBondType();
    }

    public CellHolder createHolder(final View view) {
        // The column's view id goes to the cell as it is; there is no fallback for a non-positive
        // id.
        final int defaultViewId = getCellViewId();
        return new AbstractTextCell(view, defaultViewId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                final String flagCode = WatchlistVolumeSeries.this.getText(record);
                // The tag goes on the whole row view passed in, not on the cell's text view.
                ViewUtils.tagView(view, flagCode, "ASK_SIZE_COLUMN");
                return flagCode;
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
