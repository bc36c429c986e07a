/*
 * Realized P&L column built on BaseColumn with the key q.rlz.pnl; it subscribes to one field and
 * sorts with the double comparator. The constructor flag picks one of two resource width
 * percentages, and create uses the default one. Its cell is an AbstractTickerValueColumn whose
 * ticker text comes from the column's getText, and each text the cell produces is traced under
 * REALIZED_PNL_COLUMN.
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

public class RealizedPnlColumn extends BaseColumn {

    /**
     * Both percentages are read once at class load; true picks WIDTH_PERCENT and false the
     * landscape value.
     */
    private static final int WIDTH_PERCENT = ResourceLookup.getInteger(AppResources.ColumnDimens.realized_pnl_column_width_percent);
    private static final int WIDTH_PERCENT_LANDSCAPE = ResourceLookup.getInteger(AppResources.ColumnDimens.realized_pnl_column_width_percent_landscape);

    public RealizedPnlColumn(boolean aDefaultWidth) {
        super("q.rlz.pnl",
              aDefaultWidth ? WIDTH_PERCENT : WIDTH_PERCENT_LANDSCAPE,
              5,
              AppResources.ViewIds.COLUMN_3,
              new String[]{ResourceLookup.getString(AppResources.StringRes.REALIZED_P_L)});
    }

    public static TableColumn<? extends Row> create() {
        return applySortOption(new RealizedPnlColumn(true), ValueComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.REALIZED_P_L_HEADER);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_56};
    }

    @Override
    protected String getText(CachedRecord a_) {
        final MarketRecord mRecord = (MarketRecord) a_;
        // The value shown is the record's realized P&L field.
        return mRecord.getColumnText(ColumnIds.REALIZED_PNL);
    }

    @Override
    public CellHolder createHolder(View parent) {
        int vid = getValueColumn();
        // A value column of zero or below falls back to the realized_pnl view id.
        return new AbstractTickerValueColumn(parent, vid <= 0 ? AppResources.ViewIds.realized_pnl : vid, getCellStyle()) {
            @Override
            protected String onFlagChanged(CachedRecord a_) {
                final String text = super.onFlagChanged(a_);
                ViewUtils.traceCell(parent, text, "REALIZED_PNL_COLUMN");
                return text;
            }

            @Override
            protected String getTickerText(MarketRecord t_) {
                // Delegates to the column's getText, so the cell and the column produce the same
                // text for a record.
                return RealizedPnlColumn.this.getText(t_);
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
