/*
 * Price column for live orders that displays the order report's ticker text and styles it as a
 * price. Sorting works on the numeric value, because getCellValue returns getNumericValue instead
 * of the display text, and the column requests one extra market data field for it. Its cell holder
 * binds the row normally and then reapplies the price style using the same formatted text.
 */
package atws.activity.liveorders;

import android.view.View;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrderTextColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.sorting.ValueComparator;

import app.rows.Row;

import marketdata.ColumnIds;

public class FillPriceColumn extends LiveOrderTextColumn
{
    protected static final int weight = ResourceLookup.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn()
    {
        super("o.fp", weight, 5, ResourceLookup.getString(R.string.PRICE));
        setSortOption(ValueComparator.doubleComparator);
    }

    @Override public Integer[] getExtraColumnIds()
    {
        return new Integer[] {ColumnIds.FIELD_12};
    }

    @Override protected String formatText(LiveOrder row)
    {
        return row.getOrderReport().getTicker();
    }

    @Override public Object getCellValue(Row row)
    {
        // The sort value is numeric, which matches the double comparator set in the constructor.
        return getNumericValue(row);
    }

    @Override
    public CellHolder createHolder(final View view)
    {
        return new OrderTextCell(view, getValueColumn(), getCellStyle())
        {
            @Override public void bindRow(int position, Row row)
            {
                super.bindRow(position, row);
                // The cast assumes every row bound here is a LiveOrder; any other row type throws
                // ClassCastException.
                LiveOrder liveOrder = (LiveOrder) row;
                PriceDecorations.applyPriceStyle(liveOrder, getTextView(), FillPriceColumn.this.formatText(liveOrder));
            }
        };
    }
}
