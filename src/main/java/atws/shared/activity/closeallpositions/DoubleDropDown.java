/*
 * Decimal wheel editor used as a close-all row with no side gap. getStringValue casts the current
 * value to Double and formats it through formatDouble. parseValue3 turns text back into a Double
 * through parseDouble, so the row's value can be written out as text and read back.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.OrderPage;
import atws.shared.activity.wheeleditor.DecimalWheelEditor;

import java.util.ArrayList;

public class DoubleDropDown extends DecimalWheelEditor implements CloseAllRow {

    public DoubleDropDown(ViewGroup parentView, OrderPage dataHolder, Activity activity, ArrayList list, View rowView, int valueViewID, int curveViewID, int inputID, int labelViewID, int rowIdRes, int digs, FieldRow.Listener listener) {
        super(parentView, dataHolder, activity, list, rowView, valueViewID, curveViewID, inputID, labelViewID, rowIdRes, digs, listener);
    }

    @Override
    protected int getSideGap() {
        return 0;
    }

    @Override
    public String getStringValue() {
        Double value = (Double) getCurrentValue();
        return formatDouble(value);
    }

    @Override
    public Object parseValue3(String value) {
        return parseDouble2(value);
    }

    /**
     * Public wrapper that returns parseDouble's result unchanged.
     */
    public Double parseDouble2(String value) {
        return parseDouble(value);
    }
}
