/*
 * Bid exchange-codes column: its text is the market record's getSector value, shown through a link
 * cell, reading two market-data fields and using the NBBO partition layout. Active sorting is off,
 * and saveIndex passes no comparator.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.rows.Row;
import atws.shared.AppResources.Ids;
import atws.shared.AppResources.Layouts;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class BidNbboExchangeColumn extends BaseColumn {
    public BidNbboExchangeColumn(int width) {
        // The header here is the full exchange-codes label, while getTitle returns the short
        // BID_EX string.
        super("q.bid.nbbo.ec", width, Gravity.RIGHT, Ids.COLUMN_6, new String[] { ResourceLookup
                .getString(StringRes.BID_NBBO_EXCHANGE_CODES) });
    }

    public static TableColumn<? extends Row> saveIndex() {
        return applySortOption(new BidNbboExchangeColumn(columnWidthPercent), null);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] {ColumnIds.FIELD_70, ColumnIds.FIELD_73};
    }

    @Override
    public boolean hasActiveSort() {
        return false;
    }

    @Override
    public int getSavedIndex() {
        return Layouts.nbbo_partition_text_cell;
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.BID_EX);
    }

    @Override
    protected String getText(CachedRecord cr) {
        MarketRecord mc = (MarketRecord) cr;
        return mc.getSector();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int valueColumn = getValueColumn();
        // The value column id is taken as it is, with no fallback for zero, unlike the bid column.
        final int coordinatorId = valueColumn;
        return new LinkCellColumn(parent, coordinatorId, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord record) {
                // The tag is the text the base link cell produced for this record, so tagging
                // never changes what is shown.
                String res = super.onFlagChanged(record);
                ViewUtils.tagCell(parent, res, "BID_NBBO_COLUMN");
                return res;
            }

            @Override
            protected String getLinkText(CachedRecord record) {
                return BidNbboExchangeColumn.this.getText(record);
            }

        };
    }
}
