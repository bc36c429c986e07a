/*
 * Average-price table column, keyed q.avg.price and titled from string resources. It is bound to
 * the AVG_PRICE market-data column, and when built through saveIndex it sorts with a double
 * comparator. Its cells take their text from the market record's average price and tag the row
 * view with that price. After the usual value colouring, PriceDecorations decorates the text view.
 */
package atws.shared.ui.table;

import android.view.View;

import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class AvgPriceColumn extends BaseColumn {

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.AVG_PX);
    }

    public AvgPriceColumn(int widthFactor) {
        super("q.avg.price", widthFactor, 5, AppResources.ViewIds.COLUMN_6, new String[]{ResourceLookup.getString(AppResources.StringRes.AVG_PRICE)});
    }

    public static TableColumn<? extends Row> saveIndex() {
        return withComparator(new AvgPriceColumn(defaultWidth), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.AVG_PRICE};
    }

    @Override
    protected String formatValue(CachedRecord cachedRecord) {
        return ((MarketRecord) cachedRecord).getAvgPrice();
    }

    @Override
    public CellHolder createHolder(View convertView) {
        return new ValueCell(convertView, getTextViewId(), getListIndex()) {
            @Override
            protected void applyValue(Row row, int value) {
                super.applyValue(row, value);
                PriceDecorations.decorate(toAtRow(row), getTextView(), getText(row));
            }

            @Override
            protected String onFlagChanged(CachedRecord source) {
                // The cast inside formatValue expects every record reaching this cell to be a
                // MarketRecord; any other record type throws ClassCastException here.
                String price = AvgPriceColumn.this.formatValue(source);

                ViewUtils.tagView(convertView, price, "AVG_PRICE_COLUMN");

                return price;
            }
        };
    }

}
