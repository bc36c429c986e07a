/*
 * Shows the rating text from getMoodyRating in a text cell. Each text update refreshes the test
 * tag, and each binding applies price decoration after the base binding.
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

public class OpenColumn extends BaseColumn {
        public OpenColumn(int percentWidth) {
            super("q.open", percentWidth, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.OPEN));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new OpenColumn(columnWidthPercent), ValueComparator.doubleComparator);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.OPEN};
        }

        @Override
        protected String getText(CachedRecord detail) {
            // Casts to MarketRecord, so another record type throws ClassCastException. The same
            // text gives the sort value, parsed as a number under the double comparator.
            return ((MarketRecord) detail).getMoodyRating();
        }

        @Override
        public CellHolder createHolder(View view) {
            final int value = getValueColumn();
            return new AbstractTextCell(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    final String result = OpenColumn.this.getText(detail);
                    // Tags the view with every new text, so the tag follows what the cell shows.
                    ViewUtils.setTestTag(view, result, "OPEN_COLUMN");
                    return result;
                }

                @Override
                protected void bindCell(Row row, int cellId) {
                    super.bindCell(row, cellId);
                    // The decoration follows the base binding and reads the cell text again
                    // through getCellText.
                    PriceDecorations.applyPriceDecoration(getDecoration(row), getTextView(), getCellText(row));
                }
            };
        }
    }
