/*
 * Quote-table column for the ask NBBO exchange codes, built on BaseColumn with the key
 * q.ask.nbbo.ec and cell style 5. It subscribes to two market-data fields. Its cell is a
 * LinkCellColumn whose link text comes from the column's getText, which reads the record's
 * strategy string. The cell traces each text it produces under the ASK_NBBO_COLUMN tag.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class AskNbboColumn extends BaseColumn {

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.ASK_EX);
    }

    public AskNbboColumn(int aInitialWidth) {
        super("q.ask.nbbo.ec",
              aInitialWidth,
              5,
              AppResources.ViewIds.COLUMN_6,
              new String[]{ResourceLookup.getString(AppResources.StringRes.ASK_NBBO_EXCHANGE_CODES)});
    }

    public static TableColumn<? extends Row> create() {
        // The initial width is the simple column width shared with the other price columns.
        return applySortOption(new AskNbboColumn(columnWidthPercent), null);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_69, ColumnIds.FIELD_73};
    }

    @Override
    public boolean hasActiveSort() {
        // Always false, so this column never reports an active sort; create also passes no
        // comparator.
        return false;
    }

    @Override
    public int getSavedIndex() {
        return AppResources.LayoutIds.nbbo_partition_text_cell;
    }

    @Override
    protected String getText(CachedRecord a_) {
        // The cast assumes every record bound to this column is a MarketRecord; any other
        // CachedRecord throws ClassCastException.
        final MarketRecord mRecord = (MarketRecord) a_;
        return mRecord.getStrategy();
    }

    @Override
    public CellHolder createHolder(View parent) {
        int vid = getValueColumn();

        return new LinkCellColumn(parent, vid, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord a_) {
                // Super supplies the text; this override only traces it and returns it unchanged.
                final String text = super.onFlagChanged(a_);
                ViewUtils.traceCell(parent, text, "ASK_NBBO_COLUMN");
                return text;
            }

            @Override
            protected String getLinkText(CachedRecord a_) {
                // The qualified call reaches the column's getText, not the cell's own inherited
                // getText.
                return AskNbboColumn.this.getText(a_);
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
