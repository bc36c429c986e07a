/*
 * Shows a dialog that edits one integer on a wheel and hands the confirmed value to a
 * ValueSetListener. The constructor reads the starting value and step from the intent extra
 * "atws.activity.wheeleditor.intwheelcurvalue" and applies them to whichever wheel has been bound.
 * After show(), a handler redraws every wheel 200 ms later. On confirmation, afterValueSet first
 * pushes the typed text into the wheel and then reports the wheel's value. The nested
 * ButtonWheelComponent disables the OK button and blocks reporting while its value is invalid.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.connection.util.BaseUtils;

import atws.shared.AppResources;
import atws.shared.ui.component.NumericWheelEditor;
import atws.shared.ui.component.WheelPanel;

import app.i18n.AppStrings;

public class NumericWheelEditorDialog extends WheelEditorDialog<Integer> {
    private final Handler handler = new Handler();
    /**
     * Posted from show() and run once, 200 ms later; the null check skips the redraw when no wheel
     * was ever bound.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (wheel != null) {
                wheel.refreshAllWheels();
            }
        }
    };
    private NumericWheelEditor wheel;
    private final ValueSetListener listener;

    public NumericWheelEditorDialog(final Context context, final Intent intent, final ValueSetListener valueSetListener) {
        super(context, intent);
        listener = valueSetListener;
        // applyCurveValue checks for a null wheel, so the range from the intent is applied only if
        // a wheel is already bound by the time super(context, intent) returns.
        applyCurveValue((IntWheelValue) intent.getParcelableExtra("atws.activity.wheeleditor.intwheelcurvalue"));
    }

    protected void setWheel(NumericWheelEditor value) {
        wheel = value;
    }

    @Override
    protected WheelPanel<Integer> getWheelView() {
        return wheel;
    }

    @Override
    protected void bindWheelEditor(ViewGroup container) {
        // The default wheel is given the dialog's OK button, so typed text can enable or disable
        // confirmation directly.
        wheel = new ButtonWheelComponent(container, (Button) findViewById(AppResources.ViewIds.button_ok));
    }

    protected void applyCurveValue(IntWheelValue wheelCurValue) {
        if (wheel != null) {
            wheel.setRange(wheelCurValue.getValue(), wheelCurValue.getStep());
        }
    }

    @Override
    protected void afterValueSet() {
        // The typed text is applied to the wheel before the value is read, so the listener
        // receives what was typed rather than the last scrolled value.
        resetValue();
        // an invalid value in the button wheel is not passed on
        if (wheel != null && (!(wheel instanceof ButtonWheelComponent) || ((ButtonWheelComponent) wheel).isValueValid())) {
            listener.onValueSet(this, getWheelView().getValue());
        }
    }

    protected void resetValue() {
        getWheelView().applyText();
    }

    @Override
    public void show() {
        super.show();
        handler.postDelayed(refreshRunnable, 200);
    }

    public static class ButtonWheelComponent extends NumericWheelEditor {
        private final Button okButton;

        public ButtonWheelComponent(ViewGroup container, Button okButton) {
            super(container);
            this.okButton = okButton;
        }

        protected boolean isValueValid() {
            // Valid means the boxed value exists and BaseUtils.isNullOrEmpty does not treat it as
            // empty.
            Integer curValue = getBoxedValue();
            return curValue != null && !BaseUtils.isNullOrEmpty(curValue);
        }

        @Override
        protected void setEditText(CharSequence charSequence) {
            super.setEditText(charSequence);
            // An invalid entry disables OK and shows a toast on every such edit; a valid entry
            // re-enables OK only when it is currently disabled.
            if (!isValueValid()) {
                okButton.setEnabled(false);
                Toast.makeText(rootView.getContext(), AppStrings.translate(AppStrings.INVALID_QUANTITY), Toast.LENGTH_SHORT).show();
            } else if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
            }
        }
    }

    public static interface ValueSetListener {
        public void onValueSet(final DialogInterface dialog, final Integer value);
    }
}
