/*
 * Feeds a spinner an effectively unbounded list of prices, formatted by a PriceRule, with the
 * highest offset at the lowest position. findPosition parses typed text, picks the nearest
 * multiple of step and records in remainder any leftover that the tolerance doesn't absorb.
 * valueAt then inserts the typed price into the sequence. Because remainder is shared state, item
 * values depend on the last findPosition call.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.LogUtils;

import atws.shared.AppResources;

import pricing.Price;
import pricing.PriceRule;

/**
 * Provides prices to a Spinner using a PriceRule.
 *
 * Positions count down in multiples of the step. A parsed price that is not a multiple of the step
 * is kept as a remainder, so that the price itself gets a position of its own.
 */
public class PriceAdapter extends LayoutInflatingAdapter {
    private final PriceRule priceFormat;
    private final double step;
    private final double tolerance;
    private final int inputType;

    /**
     * Offset of the last parsed price from the step grid, kept between 0 and step; 0 means the
     * list holds plain multiples of step.
     */
    private double remainder = 0;

    public PriceAdapter(Context layoutInflater, PriceRule priceFormat, double step) {
        super(layoutInflater, AppResources.LayoutIds.support_simple_spinner_dropdown_item);
        this.priceFormat = priceFormat;
        this.step = step;

        // Plain decimal formats snap to the grid only within 5% of the step. Formats with a last
        // digit or fractional notation use a text keyboard and a tolerance of Double.MAX_VALUE, so
        // their parsed prices always snap to the nearest multiple.
        if (!priceFormat.hasLastDigit() && !priceFormat.isFractional()) {
            // simple number
            this.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            this.tolerance = step * 0.05;
        } else {
            // text input
            this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            this.tolerance = Double.MAX_VALUE;
        }
    }

    private double valueAt(int position) {
        int offset = getCount() - 1 - position;
        // With a remainder the sequence runs 0, remainder, remainder + step, and so on. For
        // example, step 0.25 and remainder 0.1 give 0, 0.1, 0.35, 0.6.
        if (remainder > 0) {
            if (offset == 0) {
                return 0;
            } else {
                return remainder + step * (offset - 1);
            }
        } else {
            return offset * step;
        }
    }

    @Override
    public int getInputType() {
        return inputType;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getItemText(int position) {
        return priceFormat.toPrice(valueAt(position)).toString();
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }

    @Override
    public int findPosition(CharSequence value) {
        Price price = priceFormat.parse(value.toString());
        if (price == null) {
            return -1;
        } else {
            double priceValue = price.getValue();
            // Example with step 0.25 and price 1.1: floor(4.4 + 0.5) = 4, and the remainder 0.1
            // exceeds the tolerance 0.0125, so offset becomes 5 and valueAt gives 0.1 + 0.25 * 4 =
            // 1.1. With price 1.2, offset is 5 and the remainder -0.05 becomes 0.2, giving 0.2 +
            // 1.0 = 1.2.
            int offset = (int) Math.floor(priceValue / step + 0.5);
            // keep the offset below Integer.MAX_VALUE
            if (offset == Integer.MAX_VALUE) {
                // The int cast saturates very large quotients at Integer.MAX_VALUE; decrementing
                // keeps the returned position at 0 instead of -1.
                offset--;
                remainder = 0;
                LogUtils.logFailure("Value at Price Editor Adapter : " + priceValue + " >= Integer.MAX_VALUE * " + step);
            } else {
                remainder = priceValue - step * offset;
                if (Math.abs(remainder) < tolerance) {
                    remainder = 0;
                } else if (remainder > 0) {
                    offset++;
                } else {
                    remainder += step;
                }
            }
            return getCount() - 1 - offset;
        }
    }
}
