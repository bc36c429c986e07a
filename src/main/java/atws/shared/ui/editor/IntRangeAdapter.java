/*
 * Maps spinner positions to the integers from minValue to maxValue in descending order, so
 * position 0 holds maxValue, and turns typed text back into a position. valueAt and findPosition
 * use the same formula in opposite directions.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.LogUtils;

/**
 * Provides integer values for a Spinner.
 */
public class IntRangeAdapter extends LayoutInflatingAdapter {
    private final int minValue;
    private final int maxValue;

    public IntRangeAdapter(Context context, int minValue, int maxValue) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    // positions run from the maximum value down to the minimum
    protected int valueAt(int position) {
        // With min 1 and max 99 the count is 99, so position 0 gives 99 and position 98 gives 1.
        return minValue + getCount() - 1 - position;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int getCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public String getItemText(int position) {
        return Integer.toString(valueAt(position));
    }

    @Override
    public int findPosition(CharSequence value) {
        int position = -1;
        String valueString = value.toString();
        try {
            int rawPosition = minValue + getCount() - 1 - Integer.parseInt(valueString);
            // Out-of-range numbers are clamped rather than rejected. With 1..99, typing 150 gives
            // raw position -51, which clamps to 0 (value 99), and typing 0 clamps to 98 (value 1).
            // Text that isn't an integer is logged and yields -1.
            position = Math.min(Math.max(rawPosition, 0), getCount() - 1);
        } catch (NumberFormatException e) {
            LogUtils.logFailure("Value at Integer Editor : " + e.getMessage());
        }
        return position;
    }
}
