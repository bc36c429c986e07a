/*
 * Shows a record's own text, drawn bold and styled as a price through decoration, price style and
 * decoration level. The holder uses the value column when one is set and falls back to the LAST
 * view otherwise. createRelatedPositions builds a variant with its own id, width, text view and
 * saved layout.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;
import atws.shared.AppResources;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import pricing.CachedRecord;
import marketdata.ColumnIds;
import app.rows.ContractRow;
import app.rows.Row;

public class LastColumn extends BaseColumn {
        private static final int DEFAULT_WIDTH_PERCENT = ResourceLookup.getInteger(ColumnDimens.last_column_width_percent);

        public LastColumn(int width) {
            this("q.lst", width);
        }

        public LastColumn(String id, int width) {
            super(id, width, 5, AppResources.ViewIds.COLUMN_1, ResourceLookup.getString(StringRes.LAST));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new LastColumn(DEFAULT_WIDTH_PERCENT), ValueComparator.doubleComparator);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.LAST, ColumnIds.LAST_DECORATION};
        }

        @Override
        protected String getText(CachedRecord detail) {
            return detail.getText();
        }

        @Override
        public CellHolder createHolder(View view) {
            int value = getValueColumn();
            // A value column of zero or below means none was set.
            if (value <= 0) {
                value = AppResources.ViewIds.LAST;
            }
            return new AbstractTextCell(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    final String result = LastColumn.this.getText(detail);
                    ViewUtils.setTestTag(view, result, "LAST_COLUMN");
                    return result;
                }

                @Override
                protected void bindCell(Row row, int cellId) {
                    final TextView tv = getTextView();
                    // Cell id 4 shows N/A for rows without a position and an empty text for rows
                    // with one; this happens before any decoration is applied.
                    if (cellId == 4) {
                        tv.setText(!row.hasPosition() ? ResourceLookup.getString(StringRes.N_A) : "");
                    }
                    PriceDecorations.applyPriceDecoration(getDecoration(row), tv, getCellText(row));
                    PriceDecorations.applyPriceStyle(tv, cellId);
                    // Only contract rows get a decoration level, and a contract row without a
                    // record gets level 0.
                    if (row instanceof ContractRow)  {
                        final CachedRecord detail = ((ContractRow)row).getContract();
                        PriceDecorations.applyDecorationLevel(tv, detail != null ? detail.getLevel() : 0);
                    }

                    // The base binding runs last here, after the N/A text and every decoration.
                    // The other price columns, such as Open, Low and In the money, bind first.
                    super.bindCell(row, cellId);
                }

                @Override
                protected boolean isBold() {
                    return true;
                }
            };
        }

        /**
         * Configures the column directly rather than through saveIndex: the TEXT view, the
         * related_pos_text_cell layout and the double comparator. With that comparator,
         * BaseColumn.getCellValue sorts by the parsed number.
         */
        public static TableColumn createRelatedPositions() {
            LastColumn column = new LastColumn("rp.last", ResourceLookup.getInteger(ColumnDimens.related_positions_bid_column_width));
            column.setValueColumn(AppResources.ViewIds.TEXT);
            column.setSavedIndex(AppResources.LayoutIds.related_pos_text_cell);
            column.setSortOption(ValueComparator.doubleComparator);
            return column;
        }
    }
