/*
 * Relative offset row: a price field from AbstractValueEditor bound to the rel-offset views and
 * shown only for relative orders. Binding passes the order display's getStatus value through
 * setRawValue, so a Double is applied as is, other values are parsed as price text, and null
 * becomes UNSET_VALUE.
 */
package atws.shared.activity.orderentry;

import atws.shared.AppResources.ViewIds;
import app.order.FieldTag;
import app.order.OrderDisplay;

/** Relative Offset editor */
public class RelOffsetEditor extends AbstractValueEditor {

    public RelOffsetEditor(DialogActivityContract parent, Listener listener, OrderPage holder) {
        super(
                holder,
                parent,
                null,
                parent.findViewById(ViewIds.LinearLayoutRelOffsetHolder),
                ViewIds.EditRelOffset,
                ViewIds.TextViewRelOffsetValue,
                listener,
                ViewIds.RelOffsetDropDown,
                ViewIds.RelOffsetEditor,
                ViewIds.RelOffsetMinus,
                ViewIds.RelOffsetPlus);
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.relOffsetParam;
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_rel_offset;
    }

    @Override
    public void updateVisibility() {
        setVisible(getOwner2().isRelative());
    }

    @Override
    public void bindModel(Object orderObject) {
        // show value from order
        OrderDisplay orderDisplay = (OrderDisplay) orderObject;
        setRawValue(orderDisplay.getStatus());
    }
}
