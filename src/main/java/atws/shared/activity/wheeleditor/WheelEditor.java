/*
 * Edits an integer order field. The field parses and formats plain integers and treats
 * Integer.MAX_VALUE as "unset". Tapping the editor opens a drop-down wheel dialog seeded from the
 * current value and step. The dialog's listener dismisses the dialog and stores the picked value.
 * stepValue rounds the value to the step and caps it at the maximum. createIntent builds the
 * intent used to open a separate wheel screen.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.connection.util.BaseUtils;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.EditableParamItem;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.activity.orderentry.OrderPage;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.NumericWheelEditor;

import java.util.List;

//used for numeric values
public abstract class WheelEditor extends EditableParamItem<Integer> {
    /**
     * Default step for the wheel, returned by getStep() and used as the rounding
     * unit in stepValue.
     */
    private Integer step = 100;
    /**
     * Upper clamp for stepValue; Integer.MAX_VALUE also serves as the "unset" marker checked by
     * isSet.
     */
    private Integer maxValue = Integer.MAX_VALUE;
    /**
     * This container is passed to every dialog created by onEditorAction, where it is used to
     * position the drop-down.
     */
    private final ViewGroup container;

    @Override
    protected Integer parseValue(String s) {
        return parseValue4(s);
    }

    @Override
    protected String formatItem(Integer v) {
        return formatValue(v);
    }

    @Override
    public boolean isValid(Integer v) {
        return isValidInt(v);
    }

    public WheelEditor(ViewGroup container, OrderPage orderEntryDataHolder, Activity activity, List allFields, View anchor, int viewIndex, int viewTitleId, int rowId, int labelId, int iconId, int editorId, FieldRow.Listener listener) {
        super(orderEntryDataHolder, activity, allFields, anchor, viewIndex, viewTitleId, rowId, labelId, iconId, editorId, listener);
        this.container = container;
    }

    /**
     * Returns the wheel step; callers treat it as the step size.
     */
    protected Integer getStep() {
        return step;
    }

    protected Integer getMaxValue() {
        return maxValue;
    }

    protected boolean isFractional() {
        return false;
    }

    @Override
    protected int getRowIdRes() {
        return AppResources.ViewIds.hidden_focus_requester;
    }

    @Override
    protected void applyText(String text) {
        Integer current = getValue();
        // A missing value is treated as 0, so unparsable text falls back to 0 instead of null.
        int currVal = current != null ? current : 0;
        setValue(NumericWheelEditor.parseOrDefault(text, currVal));
    }

    @Override
    protected void stepValue(boolean newVal) {
        Integer current = getValue();
        int currVal = current != null ? current : 0;
        int curStep = getStep();
        int max = getMaxValue();
        // When newVal is true the value is rounded up to the step; otherwise it is rounded to the
        // step, taking isFractional into account. The result is then capped, so a rounded value at
        // or above the maximum becomes the maximum itself.
        int newValue = newVal ? NumericWheelEditor.roundUpToStep(currVal, curStep, curStep) : NumericWheelEditor.roundToStep(currVal, curStep, curStep, isFractional());
        setValue(newValue < max ? newValue : max);
    }

    protected IntWheelValue buildCurveValue() {
        Integer val = getCurrentValue();
        // A null or unset current value starts the wheel at 0.
        return new IntWheelValue(null, null, (val == null || !isValidInt(val)) ? 0 : val, getStep());
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
    }

    @Override
    protected void onEditorAction(Activity activity, View v) {
        // Only one dialog is opened at a time; taps while a dialog is attached do nothing.
        if (getDialog() == null) {
            Intent intent = new Intent();
            intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue", buildCurveValue());
            NumericWheelEditorDialog dialog = createDialog(activity, intent, new NumericWheelEditorDialog.ValueSetListener() {
                @Override
                public void onValueSet(final DialogInterface dialog, final Integer value) {
                    dialog.dismiss();
                    setValue(value);
                }
            }, container, v);
            attachDialog(dialog);
            dialog.show();
        }
    }

    protected NumericWheelEditorDialog createDialog(Activity activity, Intent intent, NumericWheelEditorDialog.ValueSetListener valueSetListener, ViewGroup container, View anchor) {
        return new WheelDropDownDialog(activity, intent, valueSetListener, container, anchor);
    }

    protected static Integer parseDigits(String value) {
        Integer result;
        try {
            // All non-digit characters are removed before parsing, so "1,200 lots" gives 1200.
            // Empty input or an overflowing number throws and gives 0.
            result = Integer.parseInt(BaseUtils.nullToEmpty(value).replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    protected Integer parseValue4(String value) {
        Integer result;
        if (BaseUtils.isEmpty(value)) {
            result = 0;
        } else {
            try {
                result = Integer.parseInt(BaseUtils.nullToEmpty(value).trim());
            } catch (NumberFormatException e) {
                // Unparsable text becomes Integer.MAX_VALUE, the unset marker, so isValid rejects
                // it, while empty text gives 0.
                result = Integer.MAX_VALUE;
            }
        }
        return result;
    }

    protected String formatValue(Integer cur) {
        return cur == null ? "" : cur.toString();
    }

    @Override
    protected Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, ComponentLocator.getScreenRouter().getIntegerWheelEditorClass());
        intent.putExtra("atws.activity.wheeleditor.hasMktData", true);
        // The intent carries the empty-value description, the confirmation label, the current
        // value and the step, under the same key the drop-down dialogs read.
        intent.putExtra("atws.activity.wheeleditor.intwheelcurvalue", new IntWheelValue(getEmptyValue().getDescription(), ResourceLookup.getString(AppResources.StringRes.WHEEL_CONFIRMATION_ORDER), getCurrentValue(), getStep()));
        return intent;
    }

    public boolean isValidInt(Integer v) {
        return isSet(v);
    }

    public static boolean isSet(Integer value) {
        // Only Integer.MAX_VALUE counts as unset.
        return !BaseUtils.equalsNullSafe(Integer.MAX_VALUE, value);
    }
}
