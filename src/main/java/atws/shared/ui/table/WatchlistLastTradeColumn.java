/*
 * Defines a column headed by the TIME_VALUE_PCT string that requires the TIME_VALUE_PERCENT field
 * and shows the market record's country. Its values are sorted as text with the string comparator.
 * The width weight is picked by orientation when the column is made; both weights are read once,
 * when the class loads.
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

public class WatchlistLastTradeColumn extends SimpleColumn {

    private static final int portraitWeight = ResourceLookup.getInteger(AppResources.IntegerRes.time_value_column_weight);
    private static final int landscapeWeight = ResourceLookup.getInteger(AppResources.IntegerRes.time_value_column_weight);

    @Override
    public String getHeaderText() {
        return ResourceLookup.getString(AppResources.StringRes.TIME_VALUE_PCT);
    }

    public WatchlistLastTradeColumn(boolean isPortrait) {
        super("q.time.val.pct", isPortrait
                ? portraitWeight
                : landscapeWeight,
                5, AppResources.ViewIds.COLUMN_4,
                new String[]{ResourceLookup.getString(AppResources.StringRes.TIME_VALUE_PCT_FULL)});
    }

    public static TableColumn<? extends Row> create() {
        // create() builds the portrait variant.
        return withComparator(new WatchlistLastTradeColumn(true), ValueComparator.stringComparator);
    }

    public CellHolder createHolder(final View view) {
        final int defaultViewId = getCellViewId();
        // A non-positive cell view id falls back to time_value_percent.
        return new AbstractTextCell(view, (defaultViewId > 0) ? defaultViewId : AppResources.ViewIds.time_value_percent,
                getCellStyle()) {
            protected String onFlagChanged(CachedRecord record) {
                final MarketRecord mr = (MarketRecord) record;
                // The country is read directly here, the same value getText gives, and the whole
                // row view is tagged with it.
                final String flagCode = mr.getCountry();

                ViewUtils.tagView(view, flagCode, "TIME_VALUE_PCT_COLUMN");
                return flagCode;
            }
        };
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getCountry();
    }

    @Override
    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.TIME_VALUE_PERCENT};
    }

    /**
     * The column as the layouts create it by default.
     */
    public static TableColumn<? extends Row> saveIndex() {
        return create();
    }
}
