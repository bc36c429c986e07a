/*
 * NumericWheelEditor variant whose wheel is a drop-down list. Tapping a cell commits that cell's
 * text as the value and notifies the DropDownListener. The initial scroll index is shifted so that
 * the current value sits in the middle of the visible cells. setCallback must be called before any
 * cell is tapped, because onCellClicked and onTextSubmitted call the listener directly.
 */
package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.activity.wheeleditor.WheelDropDownDialog;

public class PriceWheelEditor extends NumericWheelEditor {

    private WheelDropDownDialog.DropDownListener callback;

    public void setCallback(WheelDropDownDialog.DropDownListener callback) {
        this.callback = callback;
    }

    public PriceWheelEditor(final ViewGroup controller) {
        super(controller);
    }

    @Override
    protected WheelView createWheel() {
        return createCell(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PriceWheelEditor.this.onCellClicked(v);
                    }
                }, getCells()[0].formatValue(getIntValue()));
    }

    protected WheelView createCell(final View.OnClickListener editMode, final String content) {
        return new DropDownWheelView(getRootView(), editMode, content);
    }

    protected void onCellClicked(final View v) {
        // Accepts either the price TextView inside a PriceWheelTextViewContainer or a plain
        // TextView; any other view cancels the drop-down.
        final TextView textView = (v instanceof PriceWheelTextViewContainer)
                ? ((PriceWheelTextViewContainer) v).getPriceTextView()
                : (v instanceof TextView) ? (TextView) v : null;
        if (textView != null) {
            onTextSubmitted(textView.getText().toString());
        } else {
            callback.onCancel();
        }
    }

    protected void onTextSubmitted(final String text) {
        // Unparseable text keeps the current value; only the field is set, and the text and wheel
        // are not refreshed here.
        setValue(parseValue(text, getIntValue()));
        callback.onConfirm();
    }

    @Override
    protected RangeWheelAdapter[] createCells(
            final int minValue,
            final int maxValue,
            final int viewCells,
            final int minSafe,
            final int maxSafe
    ) {
        return centerCells(
                viewCells,
                super.createCells(minValue,
                        maxValue,
                        viewCells,
                        minSafe,
                        maxSafe));
    }

    protected RangeWheelAdapter[] centerCells(final int viewCells, final RangeWheelAdapter[] cells) {
        final RangeWheelAdapter adapter = cells[0];
        int index = adapter.getIndex();
        final int center = viewCells / 2;
        // Centring example: with index 7 and viewCells 5, center is 2, so the index becomes 5 and
        // item 7 is the middle row; below center the index is kept unless the minimum is positive,
        // in which case it goes to 0.
        if (index - center >= 0) {
            adapter.setIndex(index - center);
        } else if (adapter.getMinValue() > 0) {
            adapter.setIndex(0);
        }
        return cells;
    }
}
