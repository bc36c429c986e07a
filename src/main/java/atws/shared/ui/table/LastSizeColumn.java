/*
 * Shows the market record's symbol in a plain text cell, with no price decoration. Under the
 * double comparator, BaseColumn.getCellValue parses that same text as a suffixed number and yields
 * null when parsing fails.
 */
package atws.shared.ui.table;

import android.view.View;
import atws.shared.AppResources;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;
import marketdata.ColumnIds;
import app.rows.Row;

public class LastSizeColumn extends BaseColumn {
        @Override
        public String getTitle() {
            return ResourceLookup.getString(StringRes.LAST_SZ);
        }

        public LastSizeColumn(int percentWidth) {
            super("q.lst.sz", percentWidth, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.LAST_SIZE));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new LastSizeColumn(columnWidthPercent), ValueComparator.doubleComparator);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.LAST_SIZE};
        }

        @Override
        protected String getText(CachedRecord detail) {
            // Casts to MarketRecord, so another record type throws ClassCastException.
            return ((MarketRecord) detail).getSymbol();
        }

        @Override
        public CellHolder createHolder(View view) {
            int value = getValueColumn();
            return new AbstractTextCell(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    final String result = LastSizeColumn.this.getText(detail);
                    ViewUtils.setTestTag(view, result, "LAST_SIZE_COLUMN");
                    return result;
                }
            };
        }
    }
