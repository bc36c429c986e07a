/*
 * Presents non-negative integer quantities in multiples of step, largest at position 0, and maps
 * typed quantities back to positions. findPosition stores remainder and boundary, which valueAt
 * reads to slot an off-step quantity between its neighbouring multiples, so item values depend on
 * the last parsed value. minOffset makes the sequence start at step instead of 0 when zero is
 * excluded.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.LogUtils;

import atws.shared.AppResources;

/**
 * Provides integer values for a Spinner as multiples of a step. Values start from 0 or 1,
 * depending on an option passed to the adapter.
 *
 * A parsed quantity that is not a multiple of the step is kept as a remainder,
 * so that the quantity itself gets a position of its own.
 */
public class QuantityAdapter extends LayoutInflatingAdapter {
    private final int minOffset;
    private final int step;
    private final int count;
    private final QuantityMode mode = QuantityMode.NORMAL;

    /**
     * Set by findPosition and read by valueAt. boundary is the offset at which the typed quantity
     * is shown.
     */
    private int remainder = 0;
    private int boundary;

    public QuantityAdapter(Context context, boolean includeZero, int step) {
        super(context, AppResources.LayoutIds.support_simple_spinner_dropdown_item);
        this.minOffset = includeZero ? 0 : 1;
        this.step = step;

        // Number of multiples of step in 0..Integer.MAX_VALUE-1; for step 100 that is 21474837.
        this.count = (Integer.MAX_VALUE - 1) / this.step + 1;
    }

    private int valueAt(int position) {
        int value;
        int offset = getCount() - 1 - position;
        // Example with step 100 and minOffset 1 after parsing 250 (remainder 50, boundary 2):
        // offsets 0, 1, 2 and 3 give 100, 200, 250 and 300. The entry at boundary is the typed
        // value, and every later entry moves up by one slot.
        if (mode == QuantityMode.NORMAL) {
            if (remainder != 0 && offset >= boundary) {
                if (offset == boundary) {
                    value = step * (offset - 1 + minOffset) + remainder;
                } else {
                    value = step * (offset - 1 + minOffset);
                }
            } else {
                value = step * (offset + minOffset);
            }
        } else if (mode == QuantityMode.RELATIVE) {
            if (remainder == 0) {
                value = step * (offset + minOffset);
            } else if (offset + minOffset == 0) {
                value = 0;
            } else {
                value = step * (offset - 1 + minOffset) + remainder;
            }
        } else {
            LogUtils.logFailure("Unsupported mode = " + mode + "in QuantityAdapter");
            value = -1;
        }
        return value;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getItemText(int position) {
        return Integer.toString(valueAt(position));
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public int findPosition(CharSequence value) {
        int position = -1;
        try {
            // Decimal input is accepted and truncated toward zero, so "12.7" becomes 12.
            double dValue = Double.parseDouble(value.toString());
            int valueInt = Double.valueOf(dValue).intValue();
            // Example with step 100 and minOffset 1: 300 gives offset 3, remainder 0 and boundary
            // 2, while 250 gives offset 2, remainder 50 and boundary 2. When zero is excluded, 0
            // and negative values are logged and give -1.
            if (valueInt - minOffset >= 0) {
                int offset = valueInt / step;
                remainder = valueInt - step * offset;
                boundary = offset + (remainder > 0 ? 1 : 0) - minOffset;
                position = getCount() - 1 - boundary;
            } else {
                if (minOffset == 0) {
                    LogUtils.logFailure("QuantityAdapter handles 0 and positive integers, not " + valueInt);
                } else {
                    LogUtils.logFailure("QuantityAdapter handles positive integers, not " + valueInt);
                }
            }
        } catch (NumberFormatException e) {
            LogUtils.logFailure("Value for QuantityAdapter : " + e.getMessage());
        }
        return position;
    }

    private enum QuantityMode {
        NORMAL,
        RELATIVE,
    }
}
