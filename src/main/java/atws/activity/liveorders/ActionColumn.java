/*
 * Table column that shows an order's side as a localized Buy or Sell label and colors it for each
 * order. The text comes from formatText. The cell holder created here binds each row as usual and
 * then recolors its text view with the order's status color. The column asks for no extra market
 * data ids and reports itself as not sortable, even though its constructor sets a string
 * comparator.
 */
package atws.activity.liveorders;

import android.view.View;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrderTextColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.sorting.ValueComparator;

import app.rows.Row;

import pricing.OrderSide;

public class ActionColumn extends LiveOrderTextColumn
{
    private static final int weight = ResourceLookup.getInteger(R.integer.orders_action_column_weight);

    public ActionColumn()
    {
        super("o.ac", weight, 5, ResourceLookup.getString(R.string.ACTION));
        setSortOption(ValueComparator.stringComparator);
    }

    @Override
    protected String formatText(LiveOrder row)
    {
        // When the symbol char is absent the cell is empty. Otherwise the char is decoded as an
        // order side code: only a buy side maps to BUY, and every other side maps to SELL.
        Character symbolChar = row.getSymbolChar();
        return symbolChar == null ? "" : ResourceLookup.getString(OrderSide.fromCode(symbolChar.charValue()).isBuy() ? R.string.BUY : R.string.SELL);
    }

    @Override
    public CellHolder createHolder(final View view)
    {
        return new OrderTextCell(view, getValueColumn(), getCellStyle())
        {
            @Override public void bindRow(int position, Row row)
            {
                super.bindRow(position, row);
                // Rows that are not LiveOrder instances keep the base text color.
                if (row instanceof LiveOrder) {
                    getTextView().setTextColor(((LiveOrder) row).getStatusColor(view.getContext()));
                }
            }
        };
    }

    @Override
    public Integer[] getExtraColumnIds()
    {
        return new Integer[0];
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }
}
