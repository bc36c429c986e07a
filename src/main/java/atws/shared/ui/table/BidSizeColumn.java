/*
 * Bid size column: the cell text is the market record's getTimeZone value, tagged for lookup,
 * reading one market-data field and sorting as doubles.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.Ids;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class BidSizeColumn extends BaseColumn {

    /**
     * One array shared by every instance and returned by getFieldIds itself.
     */
    private static final Integer[] fieldIds = new Integer[]{ColumnIds.FIELD_3};

    public BidSizeColumn(int width) {
        // The constructor title is the long bid-size label; getTitle overrides it with the short
        // BID_SZ string.
        super("q.bid.sz", width, Gravity.RIGHT, Ids.COLUMN_6, new String[]{ResourceLookup.getString(StringRes.BID_SIZE)});
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new BidSizeColumn(columnWidthPercent), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.BID_SZ);
    }

    @Override
    public Integer[] getFieldIds() {
        return fieldIds;
    }

    @Override
    protected String getText(CachedRecord cr) {
        MarketRecord mc = (MarketRecord) cr;
        return mc.getTimeZone();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int valueColumn = getValueColumn();
        // Unlike the bid column, a zero value column id is passed on unchanged.
        final int coordinatorId = valueColumn;
        return new ValueCell(parent, coordinatorId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                final String bsText = BidSizeColumn.this.getText(record);
                ViewUtils.tagCell(parent, bsText, "BID_SIZE_COLUMN");
                return bsText;
            }
        };
    }
}
