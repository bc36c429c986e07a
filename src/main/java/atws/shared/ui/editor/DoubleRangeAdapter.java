/*
 * Supplies a spinner editor with a descending list of numbers from the upper bound down to the
 * lower bound, spaced by step, with item text formatted to at most fractionDigits decimals using
 * English symbols. Interior items are shifted by baseOffset so they fall on multiples of step even
 * when the bounds do not. Besides locating a value, findPosition records a typed value that lies
 * between two grid points, and valueAt and getCount then insert it as one extra item. Because of
 * this, a call to findPosition changes what later getCount, getItem and getItemText return.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DoubleRangeAdapter extends LayoutInflatingAdapter {

    private double lowerBound;
    private double upperBound;
    private final double step;
    private double baseOffset;
    private double offsetValue = 0;
    private int count;
    private int offsetIndex;
    private boolean halfStepEnabled = false;
    private final int fractionDigits;
    private final DecimalFormat format;

    public DoubleRangeAdapter(Context context, double lowerBound, double upperBound, double step, int fractionDigits) {
        super(context, atws.shared.AppResources.LayoutIds.support_simple_spinner_dropdown_item);
        format = new DecimalFormat("0", new DecimalFormatSymbols(Locale.ENGLISH));
        format.setMaximumFractionDigits(fractionDigits);

        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.step = step;
        this.fractionDigits = fractionDigits;
        count = computeCount();

        // When the range is too wide to count in an int, the bounds are reset to a span centred on
        // zero, (count - 1) / 2 steps each way, and the count is recomputed from them.
        if (count == Integer.MAX_VALUE) {
            this.upperBound = (count - 1) / 2 * this.step;
            this.lowerBound = -(count - 1) / 2 * this.step;
            count = computeCount();
        }

        // Distance from upperBound to the grid point below it. For example, upper 10.5 with step 1
        // gives 1 - 0.5 = 0.5, so interior item 1 is 10.5 + 0.5 - 1 = 10; an upper bound already
        // on the grid gives a full step, which is reset to zero.
        baseOffset = this.step - roundTo(this.upperBound % this.step, this.fractionDigits);

        if (Math.abs(baseOffset) == this.step) {
            baseOffset = 0;
        }
    }

    /**
     * Counts the steps on each side of zero, rounded up, plus one. For example, bounds 0 to 10.5
     * with step 1 give 11 + 0 + 1 = 12 items.
     */
    protected int computeCount() {
        double delta = upperBound / step;
        double count = Math.ceil(delta);
        count += Math.ceil(-lowerBound / step) + 1;
        count = Math.min(count, Integer.MAX_VALUE);

        return (int)count;
    }

    /**
     * Position 0 and the last position are pinned to the exact bounds. With bounds 0 to 10, step
     * 1, and 3.5 found at offsetIndex 7: position 7 gives 10 - 7 + 0.5 = 3.5, position 8 gives 10
     * - 7 = 3, and position 11 gives 0.
     */
    private Double valueAt(int position) {
        Double value;
        if (position == 0) {
            value = upperBound;
        } else if (position == getCount() - 1) {
            value = lowerBound;
        } else if (position == offsetIndex) {
            value = roundTo(upperBound + baseOffset - position * step + offsetValue, fractionDigits);
        } else if (position > offsetIndex && halfStepEnabled) {
            value = roundTo(upperBound + baseOffset - (position - 1) * step, fractionDigits);
        } else {
            value = roundTo(upperBound + baseOffset - position * step, fractionDigits);
        }
        return value;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public int getCount() {
        // The recorded half-step value adds one item, unless the count is already at the int
        // limit.
        return halfStepEnabled && count < Integer.MAX_VALUE ? count + 1 : count;
    }

    @Override
    public String getItemText(int position) {
        return format.format(valueAt(position));
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    /**
     * Returns -1 for text that is not a number or lies outside the bounds; in that case the
     * half-step state from the previous call is kept.
     */
    @Override
    public int findPosition(CharSequence text) {
        int index = -1;

        try {
            double value = Double.parseDouble(text.toString());
            if (!(value > upperBound || value < lowerBound)) {
                // Java's remainder keeps the sign of the value, so -3.5 % 1 is -0.5, and adding
                // one step turns it into 0.5.
                offsetValue = roundTo(value % step, fractionDigits);
                if (offsetValue < 0) {
                    offsetValue = roundTo(offsetValue + step, fractionDigits);
                }
                if (Math.abs(offsetValue) == step) {
                    offsetValue = 0;
                }

                halfStepEnabled = value != upperBound && value != lowerBound && value != 0 && offsetValue != 0;

                if (!halfStepEnabled) {
                    offsetValue = 0;
                }

                // Inverts the formula in valueAt: with 3.5, offset 0.5, upper 10 and step 1, (3.5
                // - 0.5 - 10) / -1 = 7.
                double position = (value - offsetValue - upperBound - baseOffset) / -step;
                index = value == upperBound ? 0 : (int)roundTo(position, 0);
                offsetIndex = index;
            }
        } catch (NumberFormatException e) {
            LogUtils.logFailure("Value at Double Editor : " + e.getMessage());
        }

        return index;
    }

    /**
     * Builds the BigDecimal from the exact binary value of the double and rounds it half-up to the
     * given number of places.
     */
    private double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
