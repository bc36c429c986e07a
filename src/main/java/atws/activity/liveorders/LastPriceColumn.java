/*
 * Last-price column for live orders. The text shown is the order report's order title, or an empty
 * string when the row has no report, while sorting uses the numeric cell value with a double
 * comparator. The column requests two extra market data fields. Its cell holder overrides bind
 * rather than bindRow: it lets the base set the text, then applies the price style and passes the
 * report's rank and a pixel offset to applyTickOffset.
 */
package atws.activity.liveorders;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrderTextColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.sorting.ValueComparator;

import app.rows.Row;

import marketdata.ColumnIds;

import app.order.OrderReport;

public class LastPriceColumn extends LiveOrderTextColumn
{
    private static final int weight = ResourceLookup.getInteger(R.integer.orders_last_column_weight);
    /**
     * Pixel size read from a dimension resource once, when the class loads; it is package-private.
     */
    static final int tickOffset = ResourceLookup.getDimensionPixels(R.dimen.orders_last_column_tick_offset);

    public LastPriceColumn()
    {
        super("o.lst", weight, 5, ResourceLookup.getString(R.string.LAST));
        setSortOption(ValueComparator.doubleComparator);
    }

    @Override public Integer[] getExtraColumnIds()
    {
        return new Integer[] {ColumnIds.FIELD_0, ColumnIds.FIELD_59};
    }

    @Override protected String formatText(LiveOrder row)
    {
        OrderReport orderReport = row.getOrderReport();
        // A row without an order report gets an empty title instead of failing.
        return orderReport != null ? orderReport.getOrderTitle() : "";
    }

    @Override public Object getCellValue(Row row)
    {
        return getNumericValue(row);
    }

    @Override
    public CellHolder createHolder(final View view)
    {
        return new OrderTextCell(view, getValueColumn(), getCellStyle())
        {
            @Override public void bind(Row row)
            {
                // The base bind sets the text first; the price style and tick offset go on top.
                super.bind(row);
                TextView textView = getTextView();
                LiveOrder liveOrder = (LiveOrder) row;
                PriceDecorations.applyPriceStyle(liveOrder, textView, LastPriceColumn.this.formatText(liveOrder));
                OrderReport orderReport = liveOrder.getOrderReport();
                // Rows without an order report are given rank 0.
                PriceDecorations.applyTickOffset(textView, orderReport != null ? orderReport.getRank() : 0, tickOffset);
            }
        };
    }
}
