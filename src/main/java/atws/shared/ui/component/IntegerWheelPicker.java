/*
 * Integer wheel editor whose single wheel puts a "show all" entry and a "hidden" entry before the
 * numbers. Integer.MIN_VALUE stands for the "show all" choice: empty text parses to it and it is
 * written as nothing.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;

import app.LogUtils;

public class IntegerWheelPicker extends NumericWheelEditor {
    public IntegerWheelPicker(ViewGroup rootView) {
        super(rootView);
    }

    @Override
    protected RangeWheelAdapter[] createCells(int value, int step, int plus, int minus, int countMax) {
        // The wheel runs from 0 to countMax at the given step.
        return new SpecialOptionsWheelAdapter[] { new SpecialOptionsWheelAdapter(value, step, countMax, 0) };
    }

    @Override
    public void setRange(Integer rangeMin, Integer rangeMax) {
        // A missing minimum becomes Integer.MIN_VALUE, the same value used for the empty choice.
        super.setRange(rangeMin != null ? rangeMin : Integer.MIN_VALUE, rangeMax);
    }

    @Override
    protected void appendValue(StringBuffer out, int value) {
        // Integer.MIN_VALUE appends nothing, so the empty choice shows as blank text.
        if (value != Integer.MIN_VALUE) {
            getTextBuffer().append(value);
        }        
    }
    
    @Override
    protected int parseValue(CharSequence text, int defaultValue) {
        String str = text.toString();
        if (LogUtils.isEmpty((CharSequence) str)) {
            return Integer.MIN_VALUE;
        }
        int res = defaultValue;
        try {
            // Non-numeric text keeps defaultValue.
            res = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
        }
        return res;
    }
}
