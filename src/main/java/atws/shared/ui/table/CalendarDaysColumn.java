/*
 * Quote-table column that shows the market record's provider label for each row. It subscribes to
 * a single field and sorts with the double comparator. Its initial width is a resource weight read
 * once at class load. The cell built by createHolder takes its text from the column's getText and
 * traces it, and after each bind it sizes the price decoration from the row's text colour provider
 * and the row's text.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class CalendarDaysColumn extends BaseColumn {
    /**
     * Read once when the class loads and used by create as the initial width.
     */
    private static final int WEIGHT = ResourceLookup.getInteger(AppResources.ColumnDimens.quotes_calendar_day_to_ltd_weight);

    public CalendarDaysColumn(int aInitialWidth) {
        super("q.cldr.days", aInitialWidth, 5, AppResources.ViewIds.COLUMN_6, new String[]{ResourceLookup.getString(AppResources.StringRes.CALENDAR_DAYS_TO_LTD_LONG)});
    }

    public static TableColumn<? extends Row> create() {
        return applySortOption(new CalendarDaysColumn(WEIGHT), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.CALENDAR_DAYS_TO_LTD_SHORT);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_65};
    }

    @Override
    protected String getText(CachedRecord a_) {
        final MarketRecord mRecord = (MarketRecord) a_;
        // The displayed text is the record's calendar days to the last trading day.
        return mRecord.getProviderLabel();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int vid = getValueColumn();

        return new AbstractTextCell(parent, vid, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord a_) {
                final String text = CalendarDaysColumn.this.getText(a_);
                ViewUtils.traceCell(parent, text, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
                return text;
            }

            @Override
            protected void bindCell(Row e_, int aValueID) {
                // The decoration width is set after the base binding; getText(e_) works the text
                // out again from the row's record, and a null provider gives a width of 0.
                super.bindCell(e_, aValueID);

                PriceDecorations.applyDecorationWidth(getTextColorProvider(e_),
                                                      getTextView(),
                                                      getText(e_));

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
