package atws.shared.activity.liveorders;

import app.order.OrderReport;

import android.content.Context;

import app.orders.ListItem;

import atws.shared.app2.LabelFormatter;
import atws.shared.columns.Flag;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.ui.table.ValueAccessor;
import atws.shared.util.ViewUtils;

/**
 * Order list row that hands labels, symbol, side, priority and field text to the underlying order
 * report.
 */
public class LiveOrder extends ListItem implements LabelFormatter, TextColorProvider, ValueAccessor {

    public LiveOrder(OrderReport lb, ListItem parent) {
        super(lb, parent);
    }

    @Override
    public String getCaption() {
        return getItem().getDisplayName();
    }

    @Override
    public String getTooltip() {
        return getTitle();
    }

    /** The contract cell's symbol: the order's title (its contract's description or symbol); the caption holds the sec type. */
    @Override
    public String getDisplayValue() {
        return getTooltip();
    }

    @Override
    public String getSummary() {
        return getItem().getSymbolName();
    }

    /** The order report shown by this row. */
    public OrderReport getOrder() {
        return getItem();
    }

    /** The short description of the order's contract; null until it can be built. */
    public String getContractInfo() {
        return getItem().getDisplayLabel();
    }

    public OrderReport getOrderReport() {
        return getItem();
    }

    public OrderReport getReport() {
        return getItem();
    }

    public Long getOrderId() {
        return getItem().getOrderId();
    }

    /** Child orders are indented one step per level below their parent. */
    public int getIndent() {
        return getLevel();
    }

    public String getAddInfo() {
        return getItem().getRoute();
    }

    @Override
    public String getDetail() {
        return getAddInfo();
    }

    @Override
    public boolean hasValue() {
        return getItem() != null;
    }

    public Character getSymbolChar() {
        // The side character of the order; getStatusColor maps this same side to a color.
        return getItem().getSide();
    }

    public int getStatusColor(Context context) {
        return ViewUtils.sideColor(getItem().getSide(), context);
    }

    @Override
    public int getDecimals() {
        return getItem().getPriority();
    }

    @Override
    public String getCellText(int fieldId, Flag flag) {
        return getItem().getField(fieldId);
    }
}
