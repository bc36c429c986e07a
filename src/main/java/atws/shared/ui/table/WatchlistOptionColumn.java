/*
 * Defines a column whose header comes from the unrealized P&L percent strings and which requires
 * the UNREALIZED_PNL_PERCENT field. Its cell text is the market record's dividend, sorted with the
 * double comparator. The cell is a ticker text cell: its getText4 hook routes to this column's
 * getText, and its flag hook tags an inner view with the value it produces.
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

public class WatchlistOptionColumn extends SimpleColumn {

    private static final int portraitWidthPercent = ResourceLookup.getInteger(AppResources.IntegerRes.unrealized_pnl_perc_column_width_percent);
    private static final int landscapeWidthPercent = ResourceLookup.getInteger(AppResources.IntegerRes.unrealized_pnl_perc_column_width_percent_landscape);

    @Override
    public String getHeaderText() {
        // Narrow screens get the short header, others the full one.
        return ViewUtils.isNarrowScreen() ?
                ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT_HEADER_SHORT) :
                ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT_HEADER);
    }

    public WatchlistOptionColumn(boolean isPortrait) {
        // The width percent is chosen here from the orientation flag, from two integer resources
        // read once when the class loads.
        super("q.urlzd.pnl.perc", isPortrait
                ? portraitWidthPercent
                : landscapeWidthPercent,
                5, AppResources.ViewIds.COLUMN_3,
                new String[]{ResourceLookup.getString(AppResources.StringRes.UNREALIZED_P_L_PERCENT)});
    }

    public static TableColumn<? extends Row> create() {
        return withComparator(new WatchlistOptionColumn(true), ValueComparator.doubleComparator);
    }

    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.UNREALIZED_PNL_PERCENT};
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getDividend();
    }

    public CellHolder createHolder(final View view) {
        final int defaultViewId = getCellViewId();
        // A non-positive cell view id falls back to unrealized_pnl_perc.
        return new AbstractTickerTextCell(view, (defaultViewId > 0) ? defaultViewId : AppResources.ViewIds.unrealized_pnl_perc, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                // The ticker cell's own handling runs first and gives the code that is tagged and
                // returned.
                final String flagCode = super.onFlagChanged(record);
                // The view tagged is looked up by unrealized_pnl_perc even when the cell uses a
                // different view id.
                View innerView = view.findViewById(AppResources.ViewIds.unrealized_pnl_perc);
                ViewUtils.tagView(innerView, flagCode, "UNREALIZED_PNL_PERC_COLUMN");
                return flagCode;
            }

            @Override
            protected String getText4(final MarketRecord mr) {
                return WatchlistOptionColumn.this.getText(mr);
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
