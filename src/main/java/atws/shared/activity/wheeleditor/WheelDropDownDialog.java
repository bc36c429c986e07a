/*
 * Shows a wheel dialog as a drop-down placed beside an anchor view and sized by rows. The rows it
 * shows are the number of item heights that fit in the screen height, minus one. Confirming from
 * the wheel runs afterValueSet, which reports the value to the listener. Cancelling, or touching
 * the window's decor view, dismisses the dialog. Subclasses change the layout, the item gap and
 * the available height to resize the wheel.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.NumericWheelEditor;
import atws.shared.ui.component.PriceWheelEditor;
import atws.shared.util.ViewUtils;

public class WheelDropDownDialog extends NumericWheelEditorDialog {

    /**
     * Read once when the class loads. It is used as the right margin when the dialog is placed
     * beside its anchor.
     */
    private static final int rightMargin = ResourceLookup.getDimensionPixels(AppResources.DimenRes.dialog_editor_right_margin);
    protected static TextPaint textPaint = new TextPaint();

    static {
        textPaint.setTextSize(ResourceLookup.getDimensionPixels(AppResources.DimenRes.order_entry_drop_down_item_text_size));
    }

    /**
     * The wheel's confirm and cancel callbacks go through this object into the dialog's value
     * reporting and dismissal.
     */
    private final DropDownListener dropDownListener = new DropDownListener() {
        @Override
        public void onConfirm() {
            afterValueSet();
        }

        @Override
        public void onCancel() {
            dismiss();
        }
    };

    public WheelDropDownDialog(final Activity activity, final Intent intent, final ValueSetListener valueSetListener, final ViewGroup container, final View anchor) {
        super(activity, intent, valueSetListener);
        ((PriceWheelEditor) getWheelView()).setCallback(dropDownListener);
        final Window window = getWindow();
        ViewUtils.positionDialog(window, anchor, WindowManager.LayoutParams.WRAP_CONTENT, container, rightMargin);
        // A touch on the decor view always dismisses the dialog and consumes the event.
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        if (!ViewUtils.isTablet()) {
            window.setBackgroundDrawableResource(ViewUtils.isDarkTheme() ? android.R.drawable.dialog_holo_dark_frame : android.R.drawable.dialog_holo_light_frame);
        }
    }

    @Override
    protected void bindWheelEditor(ViewGroup container) {
        setWheel(new PriceWheelEditor(container));
    }

    @Override
    protected void applyCurveValue(IntWheelValue wheelCurValue) {
        // Both operands are int, so the division truncates before becoming a double. For example,
        // 1920 / 78 gives 24 rows, and the wheel gets 23 rows.
        double rows = getAvailableHeight() / getItemHeight();
        ((NumericWheelEditor) getWheelView()).setRange(wheelCurValue.getValue(), wheelCurValue.getStep(), (int) rows - 1, wheelCurValue.getLargeStep(), wheelCurValue.getMax());
    }

    @Override
    protected ViewGroup createContentView(Context activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(AppResources.LayoutIds.wheel_for_qty_drop_down_new, null);
    }

    protected int getItemGapResId() {
        return AppResources.DimenRes.order_entry_drop_down_item_top_bottom_gap;
    }

    protected int getItemHeight() {
        // An item is the text size times 1.45, plus a gap above and below. For example, with 40 px
        // text and a 10 px gap, the item height is 58 + 20 = 78 px.
        return (int) (ResourceLookup.getDimensionPixels(AppResources.DimenRes.order_entry_drop_down_item_text_size) * 1.45) + ResourceLookup.getDimensionPixels(getItemGapResId()) * 2;
    }

    protected int getAvailableHeight() {
        // Uses the owner activity's display metrics when there is an owner, and otherwise the
        // dialog's context.
        return ViewUtils.getDisplayMetrics(getOwnerActivity() != null ? getOwnerActivity() : getContext()).heightPixels;
    }


    @Override
    protected void resetValue() {
        // do nothing
    }

    @Override
    protected void setupViews(ViewGroup container) {
        //do nothing
    }

    public interface DropDownListener {
        void onConfirm();

        void onCancel();
    }
}
