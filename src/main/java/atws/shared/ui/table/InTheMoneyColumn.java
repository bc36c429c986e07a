/*
 * Shows the formatted strike price of a market record, and colors the text with the in-the-money
 * color whenever it is non-empty. getText feeds both the cell holder and BaseColumn.getCellValue.
 * Under the double comparator, BaseColumn.getCellValue sorts by this text parsed as a suffixed
 * number, and a parse failure gives null.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;
import atws.shared.AppResources;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import app.LogUtils;
import pricing.CachedRecord;
import pricing.MarketRecord;
import marketdata.ColumnIds;
import app.rows.Row;

public class InTheMoneyColumn extends BaseColumn {
        @Override
        public String getTitle() {
            return ResourceLookup.getString(StringRes.IN_THE_MONEY_SHORT);
        }

        public InTheMoneyColumn(int percentWidth) {
            super("q.in.the.money", percentWidth, 5, AppResources.ViewIds.COLUMN_6, ResourceLookup.getString(StringRes.IN_THE_MONEY));
        }

        public static TableColumn<? extends Row> saveIndex() {
            return applySortOption(new InTheMoneyColumn(columnWidthPercent), ValueComparator.doubleComparator);
        }

        @Override
        public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.IN_THE_MONEY};
        }

        /**
         * Casts to MarketRecord, so another record type throws ClassCastException.
         */
        @Override
        protected String getText(CachedRecord detail) {
            return ViewUtils.formatValue(((MarketRecord)detail).getStrikePrice());
        }

        @Override
        public CellHolder createHolder(View view) {
            final int value = getValueColumn();
            // Read once per holder, from the context of the view found under the value column id;
            // that view must be a TextView.
            final int inTheMoneyColor = ViewUtils.getColor(((TextView) view.findViewById(value)).getContext(), ColorIds.in_the_money);
            return new AbstractTextCell(view, value, getCellStyle()) {
                @Override
                protected String onFlagChanged(CachedRecord detail) {
                    final String result = InTheMoneyColumn.this.getText(detail);
                    ViewUtils.setTestTag(view, result, "IN_THE_MONEY_COLUMN");
                    return result;
                }

                @Override
                protected void bindCell(Row row, int cellId) {
                    super.bindCell(row, cellId);
                    PriceDecorations.applyPriceDecoration(getDecoration(row), getTextView(), getCellText(row));

                    final CachedRecord detail = BaseColumn.getDetail(row);
                    // Calling onFlagChanged again here also refreshes the test tag. A row without
                    // a record, or an empty text, passes 0 to setTextColor.
                    if (detail != null && LogUtils.isNotEmpty((CharSequence) onFlagChanged(detail))) {
                        setTextColor(inTheMoneyColor);
                    } else {
                        setTextColor(0);
                    }
                }
            };
        }
    }
