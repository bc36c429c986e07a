/*
 * Order-type spinner used as a close-all row with no side gap. getStringValue writes out the
 * order-type code of the selected preset. parseValue3 looks that code up among the spinner's items
 * to recover the spec. getSelectedItem gives callers the selected spec directly.
 */
package atws.shared.activity.closeallpositions;

import app.order.OrderTypeSpec;

import android.view.View;

import atws.shared.activity.orderentry.DialogHost;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.OrderTypeSpinner;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectDropDown extends OrderTypeSpinner implements CloseAllRow {

    public OrderTypeSpec getSelectedItem() {
        return getSelectedSpec();
    }

    public ObjectDropDown(DialogHost dialogHost, ArrayList<OrderTypeSpec> items, View rowView, int labelViewID, int inputID, int rowIdRes, FieldRow.Listener listener) {
        super(dialogHost, items, rowView, labelViewID, inputID, rowIdRes, listener);
    }

    @Override
    public Object parseValue3(String value) {
        return warnUnsupported(value);
    }

    @Override
    protected int getSideGap() {
        return 0;
    }

    @Override
    public String getStringValue() {
        return getSelectedPreset().getOrderType().getCode();
    }

    /**
     * Linear scan using String.equals on each item's code. The first match wins, and null comes
     * back when nothing matches.
     */
    public OrderTypeSpec warnUnsupported(String value) {
        Iterator<OrderTypeSpec> iter = getItems().iterator();
        while (iter.hasNext()) {
            OrderTypeSpec next = iter.next();
            if (next.getOrderType().getCode().equals(value)) {
                return next;
            }
        }
        return null;
    }
}
