/*
 * Wheel editor for a whole-number percentage from 1 to 100, used as a close-all row, with 25 as
 * its step and fallback. Text typed into the editor goes through applyText, which parses it,
 * clamps it with clampAmount and stores it. The parse entry points parseValue, parseAmount and
 * parseValue3 all end in parseValue4 and the same clamp. formatAmount builds the display text: the
 * bare number while the editor has focus, and the percent label otherwise.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import atws.shared.activity.wheeleditor.IntWheelValue;
import atws.shared.activity.wheeleditor.WheelEditor;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.NumericWheelEditor;

import java.util.List;
import java.util.UnknownFormatConversionException;

public class AmountDropDown extends WheelEditor implements CloseAllRow<Integer> {

    private final static String percentFormat = ResourceLookup.getString(StringRes.CLOSE_X_PERCENT);
    private final static Integer DEFAULT_VALUE = 25;

    public AmountDropDown(ViewGroup parentView, Activity activity, List<Integer> params, View rowView, FieldRow.Listener listener, TextWatcher textChangedListener) {
        // No data holder is passed, so getOwner2 throws instead of returning one. The optional
        // text watcher is attached only when both the edit text and the listener exist.
        super(parentView, null /* dataHolder */, activity, params, rowView, Integer.MAX_VALUE, ViewIds.cap_value, ViewIds.cap_dropdown, ViewIds.cap_editor, Integer.MAX_VALUE, Integer.MAX_VALUE, listener);
        EditText editText = getEditText();
        if (editText != null) {
            if (textChangedListener != null) {
                editText.addTextChangedListener(textChangedListener);
            }
        }
    }

    @Override
    protected Integer getStep() {
        // The step is the default 25, which also serves as the fallback when no value is set.
        return DEFAULT_VALUE;
    }

    @Override
    protected Integer getMaxValue() {
        return 100;
    }

    @Override
    protected OrderEntryDataHolder getOwner2() {
        throw new UnsupportedOperationException("Method dataHolder() is not supported in AmountDropDown");
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester;
    }

    @Override
    protected int getSideGap() {
        return 0;
    }

    @Override
    protected void applyText(String value) {
        // The stored value, or the step when none is set, is the fallback handed to
        // parseOrDefault. The result is then clamped, so typing 250 stores 100 and typing 0 stores
        // 1.
        Integer val = getValue();
        if (val == null) {
            val = getStep();
        }
        val = NumericWheelEditor.parseOrDefault(value, val);
        Integer newVal = clampAmount(val);
        setValue(newVal);
    }

    private Integer clampAmount(Integer v) {
        // values below 1 fall back to 1, larger ones are capped at the maximum
        if (v == null || v < 1) {
            return 1;
        }
        return Math.min(v, getMaxValue());
    }

    @Override
    protected String formatValue(Integer obj) {
        return formatAmount(obj);
    }

    protected String formatAmount(Integer value) {
        String res;
        try {
            EditText editText = getEditText();
            boolean focused = editText != null && editText.hasFocus();
            // Example: 40 shows as the plain 40 while the editor has focus, and as the
            // CLOSE_X_PERCENT string formatted with 40 once focus leaves. Null shows as empty.
            res = value == null ? "" : (focused ? value.toString() : String.format(percentFormat, value.toString()));
        } catch (UnknownFormatConversionException e) {
            // This is reached only from the format call, so value is non-null here. A resource
            // pattern that String.format rejects this way falls back to the plain number.
            res = value.toString();
        }
        return res;
    }

    @Override
    public String getStringValue() {
        return getCurrentValue().toString();
    }

    @Override
    public void bindModel(Object model) {
        // no op
    }

    @Override
    protected Integer parseValue(String value) {
        return parseValue4(value);
    }

    public Integer parseAmount(String value) {
        return parseValue4(value);
    }

    @Override
    public Integer parseValue3(String value) {
        return parseAmount(value);
    }

    @Override
    protected IntWheelValue buildCurveValue() {
        // Built from the current value with the fixed 25 and the same bound of 100 that
        // getMaxValue returns.
        return new IntWheelValue(null, null, getCurrentValue(), DEFAULT_VALUE, DEFAULT_VALUE, 100);
    }

    @Override
    protected Integer parseValue4(String value) {
        // The clamp also turns a null from parseDigits into 1, so every result lies from 1 to 100.
        return clampAmount(parseDigits(value));
    }

}
