/*
 * Order type column. It shows the report's getPortfolio text when that is non-empty; otherwise it
 * shows the trading platform token, replaced by the matching OrderType alias when the token parses
 * to a real type. The column requests one extra field. Its title getter returns TYPE while the
 * constructor passes ORDER_TYPE_2, and it reports itself as unsortable despite setting a string
 * comparator.
 */
package atws.activity.liveorders;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrderTextColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;

import marketdata.ColumnIds;

import app.order.OrderReport;
import app.order.OrderType;

public class TypeColumn extends LiveOrderTextColumn
{
    protected static final int weight = ResourceLookup.getInteger(R.integer.orders_type_column_weight);

    @Override public String getTitle()
    {
        return ResourceLookup.getString(R.string.TYPE);
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override public Integer[] getExtraColumnIds()
    {
        return new Integer[] {ColumnIds.FIELD_20};
    }
    
    public TypeColumn()
    {
        super("o.ty", weight, 5, ResourceLookup.getString(R.string.ORDER_TYPE_2));
        setSortOption(ValueComparator.stringComparator);
    }

    @Override protected String formatText(LiveOrder row)
    {
        OrderReport orderReport = row.getOrderReport();
        String result = orderReport.getPortfolio();
        // An empty or null portfolio string falls through to the trading platform token.
        if (!LogUtils.isNotEmpty(result)) {
            result = orderReport.getTradingPlatform();
            OrderType orderType = OrderType.fromToken(result);
            // When the token maps to no type, the raw token is shown unchanged.
            if (!OrderType.isNoneType(orderType)) {
                result = orderType.getAlias();
            }
        }
        return result;
    }
}
