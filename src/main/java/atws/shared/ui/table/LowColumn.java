/*
 * Shows the market record's bond rating in a text cell, and applies price decoration after the
 * base binding. The same getText also supplies the sort value through BaseColumn.getCellValue.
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

public class LowColumn extends BaseColumn {
        public LowColumn(int percentWidth) {
            super("q.low", percentWidth, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.LOW));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new LowColumn(columnWidthPercent), ValueComparator.doubleComparator);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.LOW};
        }

        @Override
        protected String getText(CachedRecord detail) {
            // Casts to MarketRecord, so another record type throws ClassCastException.
            return ((MarketRecord) detail).getBondRating();
        }

        @Override
        public CellHolder createHolder(View view) {
            final int value = getValueColumn();
            // Tagged once by view id when the holder is made, while Open and Last retag with every
            // text update.
            ViewUtils.setTestTagById(view, value, "LOW_COLUMN");
            return new AbstractTextCell(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    return LowColumn.this.getText(detail);
                }

                @Override
                protected void bindCell(Row row, int cellId) {
                    // The decoration follows the base binding and reads the cell text again
                    // through getCellText.
                    super.bindCell(row, cellId);
                    PriceDecorations.applyPriceDecoration(getDecoration(row), getTextView(), getCellText(row));
                }
            };
        }
    }
