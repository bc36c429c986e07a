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

public class WatchlistStatusColumn extends SimpleColumn {

    /**
     * Portrait and landscape widths come from separate resources.
     */
    private static final int portraitWidthPercent = ResourceLookup.getInteger(AppResources.IntegerRes.volume_column_width_percent);
    private static final int landscapeWidthPercent = ResourceLookup.getInteger(AppResources.IntegerRes.volume_column_width_percent_landscape);

    public String getHeaderText() {
        return ResourceLookup.getString(AppResources.StringRes.VOL);
    }

    public WatchlistStatusColumn(boolean isPortrait) {
        super("q.volume", isPortrait
                ? portraitWidthPercent
                : landscapeWidthPercent,
                5, AppResources.ViewIds.COLUMN_4,
                new String[]{ResourceLookup.getString(AppResources.StringRes.VOLUME)});
    }

    public static TableColumn<? extends Row> create() {
        // Always builds the portrait variant, a text cell like the other quote columns, sorted with
        // the double comparator.
        return applySortOption(new WatchlistStatusColumn(true), ValueComparator.doubleComparator);
    }

    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.VOLUME};
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getBondIssuer();
    }

    public CellHolder createHolder(final View view) {
        // The text view of the cell: the value column of the text cell, else the column's own view.
        final int defaultViewId = getTextViewId();
        // A non-positive view id falls back to volume.
        return new AbstractTextCell(view, (defaultViewId > 0) ? defaultViewId : AppResources.ViewIds.volume, getCellStyle()) {
            protected String onFlagChanged(CachedRecord record) {
                // Uses the column's getText, so the cell text and the column text stay the same.
                // The whole row view is tagged.
                final String flagCode = WatchlistStatusColumn.this.getText(record);
                ViewUtils.tagView(view, flagCode, "VOLUME_COLUMN");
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
