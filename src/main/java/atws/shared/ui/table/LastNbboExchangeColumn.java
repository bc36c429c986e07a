/*
 * Shows a market record's summary as a link; tapping the cell opens the BBO exchanges dialog for
 * the record's label and that text. The text flows from getText through getLinkText to
 * LinkCellColumn.onFlagChanged, which normalizes it and stores it for the click action.
 */
package atws.shared.ui.table;

import android.view.View;
import atws.shared.AppResources;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;
import marketdata.ColumnIds;
import app.rows.Row;

public class LastNbboExchangeColumn extends BaseColumn {
        @Override
        public String getTitle() {
            return ResourceLookup.getString(StringRes.LST_EX);
        }

        public LastNbboExchangeColumn(int width) {
            super("q.lst.nbbo.ec", width, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.LAST_NBBO_EXCHANGE_CODES));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new LastNbboExchangeColumn(columnWidthPercent), null);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.LAST_NBBO, ColumnIds.LAST_NBBO_EXCHANGES};
        }

        /**
         * Sorting is always reported inactive, and saveIndex passes no comparator.
         */
        @Override
        public boolean hasActiveSort() {
            return false;
        }

        /**
         * Always returns the NBBO partition layout, so any saved index set on the column has no
         * effect here.
         */
        @Override
        public int getSavedIndex() {
            return LayoutIds.nbbo_partition_text_cell;
        }

        @Override
        protected String getText(CachedRecord detail) {
            return ((MarketRecord)detail).getSummary();
        }

        @Override
        public CellHolder createHolder(View view) {
            final int value = getValueColumn();
            return new LinkCellColumn(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    // super stores the symbol and the normalized text first, so the tag matches
                    // what a click shows.
                    final String result = super.onFlagChanged(detail);
                    ViewUtils.setTestTag(view, result, "LAST_NBBO_COLUMN");
                    return result;
                }

                @Override
                protected String getLinkText(CachedRecord detail) {
                    return LastNbboExchangeColumn.this.getText(detail);
                }
            };
        }
    }
