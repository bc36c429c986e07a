/*
 * Time-in-force spinner used as a close-all row with no side gap. The selected value is written
 * out as the code of its time in force. parseValue3 maps such a code back to the matching item in
 * the spinner's list.
 */
package atws.shared.activity.closeallpositions;

import app.order.TimeInForceSpec;

import android.view.View;

import app.LogUtils;

import atws.shared.activity.orderentry.DialogHost;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.TifSpinner;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemDropDown extends TifSpinner implements CloseAllRow {

    public ItemDropDown(DialogHost dialogHost, ArrayList<TimeInForceSpec> items, View rowView, int labelViewID, int inputID, int rowIdRes, FieldRow.Listener listener, String errorId) {
        super(dialogHost, items, rowView, labelViewID, inputID, rowIdRes, listener, errorId);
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
        return (((TimeInForceSpec) getCurrentValue()).getTimeInForce().getCode());
    }

    /**
     * Linear scan that compares codes with LogUtils.isEqual. The first match wins, and null is
     * returned when no item carries the code.
     */
    public TimeInForceSpec warnUnsupported(String value) {
        Iterator<TimeInForceSpec> iter = getItems().iterator();
        while (iter.hasNext()) {
            TimeInForceSpec next = iter.next();
            if (LogUtils.isEqual(next.getTimeInForce().getCode(), value)) {
                return next;
            }
        }
        return null;
    }
}
