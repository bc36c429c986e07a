/*
 * Edits a price with up to two wheels, plus minus/plus buttons and a text field, all kept in step
 * through currentPrice. One wheel holds the whole part and the other holds ticks or decimal
 * digits. setup, or setRange which calls it, must run first to build the wheels from the price
 * rule and initial value. Wheel movement rebuilds the text from both wheels and parses it, button
 * clicks move by ten steps with clamping, and applied text goes through parsePriceText. Each path
 * then redraws the text, and every path except wheel movement also repositions the wheels.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;
import android.widget.EditText;

import app.LogUtils;

import atws.shared.activity.orderentry.FieldRow;
import atws.shared.util.ViewUtils;

import pricing.Price;
import pricing.PriceRule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Wheel input for price fields.
 * Splits values into 2 independent wheels: IntegerWheel and FractionWheel.
 */
public class PriceWheelInput extends WheelPanel {

    /**
     * Null when the rule has no fine ticks, is not fractional and uses no decimal fraction.
     */
    private CyclicWheelAdapter fractionWheel;
    /**
     * Null when needsIntegerWheel is false, leaving the fraction wheel alone.
     */
    private RangeWheelAdapter integerWheel;

    private PriceRule priceFormat;

    /**
     * The value every edit path replaces and then redraws from; the rest of the class reads it
     * without null checks.
     */
    private Price currentPrice;
    private final StringBuffer textBuffer = new StringBuffer();
    private Double stepValue;

    /**
     * Ten times stepValue: the amount each plus or minus click moves, and the text on those
     * buttons.
     */
    private double scaledStep;

    /**
     * Allows the input edit text to be left empty when entering value.
     */
    boolean allowEmptyInput = true;

    /**
     * Treat empty edit text as {@link PriceRule#UNSET_VALUE}.
     */
    boolean blankAsMin;

    /**
     * Treat empty edit text as {@link PriceRule#NONE_VALUE}.
     */
    boolean blankAsMax;


    @Override
    public Object getValue() {
        return getPriceValue();
    }

    public PriceWheelInput(ViewGroup rootView) {
        super(rootView);
    }

    /**
     * Sets the wheel up for a price of the rule starting at value and moving by step. The field may
     * be left empty when either empty flag allows it; an empty buy price counts as the lowest and
     * an empty sell price as the highest.
     */
    public void setRange(PriceRule priceFormat, double value, double step, boolean isBuy, boolean emptyAllowed, boolean emptyCoupleAllowed) {
        // Either empty flag permits a blank field. A buy treats blank as the unset minimum and a
        // sell as the none maximum.
        setup(priceFormat, value, step, emptyAllowed || emptyCoupleAllowed, isBuy, !isBuy);
    }

    public void setup(PriceRule priceFormat, Double initValue, Double stepValue, boolean allowEmptyInput, boolean blankAsMin, boolean blankAsMax) {
        this.priceFormat = priceFormat;
        this.stepValue = stepValue;
        currentPrice = this.priceFormat.toPriceOrNull(initValue);
        // The integer wheel starts at the whole part, steps by 1 and runs up to computeMaxValue.
        // Its lower bound is the negated maximum for inverse rules, otherwise 0.
        integerWheel = needsIntegerWheel() ? new RangeWheelAdapter(currentPrice.getWholePart(), 1, computeMaxValue(), priceFormat.isInverse() ? -computeMaxValue() : 0/*minY*/) : null;

        scaledStep = stepValue * 10.0;

        this.allowEmptyInput = allowEmptyInput;
        this.blankAsMin = blankAsMin;
        this.blankAsMax = blankAsMax;

        String wheelStepText = priceFormat.toPrice(scaledStep).toString();
        WheelLabels labels = new WheelLabels("-" + wheelStepText, "+" + wheelStepText);

        WheelAdapter f2 = createFractionWheel();
        fractionWheel = f2 != null ? new CyclicWheelAdapter(labels.getVisibleItems() / 2 + 2, f2) : null;

        // Wheels are ordered integer then fraction; when only one exists, it is used alone.
        super.setupWheels(labels, fractionWheel != null ? (integerWheel != null ? new WheelAdapter[]{integerWheel, fractionWheel} : new WheelAdapter[]{fractionWheel}) : new WheelAdapter[]{integerWheel});

        refreshDisplay();
    }

    private int computeMaxValue() {
        int maxSize;
        if (currentPrice != null) {
            double value = PriceRule.isUnset(currentPrice.getValue()) ? 0 : Math.abs(currentPrice.getValue());
            // Upper bound is the larger of 1.3 times and 100 more than the absolute price, e.g. 50
            // gives max(65, 150) = 150 and 1000 gives max(1300, 1100) = 1300. An unset price
            // counts as 0, giving 100.
            maxSize = Math.max((int) (1.3 * value), (int) (value + 100));
        } else {
            maxSize = 100;
        }
        return maxSize;
    }

    private boolean needsIntegerWheel() {
        double v = currentPrice.getValue();
        // The whole-part wheel is dropped only for rules with more than two decimals and a price
        // below 0.5, unless the price is negative under an inverse rule.
        return priceFormat.getDecimals() <= 2 || !(v < 0.5) ||
                (v < 0.0 && priceFormat.isInverse());
    }

    private WheelAdapter createFractionWheel() {
        BaseWheelAdapter adapter = null;
        // Fine-tick rules win, then fractional rules, then decimals with a step below 1; otherwise
        // there is no fraction wheel.
        if (priceFormat.hasLastDigit()) {
            Price[] src = priceFormat.createFineTicks();
            adapter = new ArrayWheelAdapter<Price>(src);
            ((ArrayWheelAdapter) adapter).setSorted(true);
        } else if (priceFormat.isFractional()) {
            final Price[] ticks = priceFormat.createEvenTicks();
            final String zeroFrac = "0/" + priceFormat.getDenominator();
            adapter = new ArrayWheelAdapter<Price>(ticks) {
                @Override
                public String getItemText(int index) {
                    // The zero tick shows "0/" plus the denominator, e.g. 0/32, instead of its own
                    // text.
                    return ticks[index].getValue() == 0 ? zeroFrac : super.getItemText(index);
                }
            };
            ((ArrayWheelAdapter) adapter).setSorted(true);
        } else if (usesFractions()) {
            // decimal digits of the fraction wheel
            final int decimals = priceFormat.getDecimals();
            // The quoted dot is a literal prefix, and setMinimumIntegerDigits pads every value to
            // decimals digits, e.g. with 3 decimals 5 formats as .005 and 250 as .250.
            final DecimalFormat formatter = new DecimalFormat("'.'000000000000000000".substring(0, decimals + 2), new DecimalFormatSymbols(Locale.ENGLISH));
            formatter.setMinimumIntegerDigits(decimals);

            // 10 raised to decimals: scaleTo(10, 3) recurses 10, 100, 1000, so the numerator runs
            // 0 to 999.
            final int maxFrac = scaleTo(10, decimals);
            // Step in numerator units, at least 1, e.g. step 0.05 with 1000 gives 50.
            int param = Math.max(1, (int) (stepValue * maxFrac));
            adapter = new RangeWheelAdapter(currentPrice.getFractionNumerator(), param, maxFrac - 1, 0) {
                @Override
                public int getLabelLength() {
                    return decimals + 1;
                }

                @Override
                protected String formatValue(int value) {
                    return formatter.format(value);
                }
            };
        }
        return adapter;
    }

    private int scaleTo(int v, int decimals) {
        return decimals == 0 ? 1 : decimals == 1 ? v : scaleTo(v * 10, decimals - 1);
    }

    public Double getPriceValue() {
        return currentPrice.getBoxedValue();
    }

    @Override
    protected void onWheelChanged() {
        textBuffer.setLength(0);
        if (integerWheel != null) {
            int wholePart = integerWheel.getCurrentValue();
            if (wholePart >= 0) {
                textBuffer.append(wholePart);
            } else if (wholePart == -1) {
                // User wanted to enter  '-0.5'
                textBuffer.append("-0");
            } else {
                // if (wholePart < -1) user wanted to enter  '-3.5' -> '-3.x'
                textBuffer.append(++wholePart);
            }
        }
        if (fractionWheel != null) {
            // Fractional rules need the price's separator between whole part and tick; decimal
            // labels already begin with their own dot.
            if (priceFormat.isFractional()) {
                textBuffer.append(currentPrice.getSeparator());
            }
            textBuffer.append(fractionWheel.getItemText(fractionWheel.getCurrentIndex()));
        }

        // Only the text is redrawn, so the wheels stay where the user left them.
        currentPrice = priceFormat.parse(textBuffer.toString());
        updateText();
    }

    @Override
    protected void onMinusClicked() {
        currentPrice = subtractStep(currentPrice.getValue(), priceFormat, scaledStep);
        refreshDisplay();
    }

    @Override
    protected void onPlusClicked() {
        currentPrice = addStep(currentPrice.getValue(), priceFormat, scaledStep);
        refreshDisplay();
    }

    public static Price addStep(double v, PriceRule priceFormat, double step) {
        v = v + step;
        v = clampValue(v, priceFormat, step);
        return priceFormat.toPrice(v);
    }

    public static Price subtractStep(double v, PriceRule priceFormat, double step) {
        v = v - step;
        v = clampValue(v, priceFormat, step);
        return priceFormat.toPrice(v);
    }

    /**
     * Inverse rules pass through unchanged. For example, with a disabled rule and step 0.1,
     * subtracting from 0.05 gives -0.05, which is raised to 0.1.
     */
    private static double clampValue(double v, PriceRule priceFormat, Double step) {
        if (!priceFormat.isInverse()) {
            if (priceFormat.isEnabled()) {
                // do not allow to go below 0.0 - clamp to range [0, Double.MAX_VALUE - step]
                v = Math.min(Double.MAX_VALUE - step, Math.max(v, 0));
            } else {
                // do not allow to go below minimal step - clamp to range [step, Double.MAX_VALUE - step]
                v = Math.min(Double.MAX_VALUE - step, Math.max(v, step));
            }
        }
        return v;
    }

    @Override
    protected void onTextApplied(CharSequence text) {
        // A null result keeps the previous price, and the redraw then replaces unparsable text
        // with the last valid value.
        Price enteredValue = parsePriceText(text.toString(), allowEmptyInput, blankAsMin, blankAsMax, priceFormat);
        if (enteredValue != null) {
            currentPrice = enteredValue;
        }
        refreshDisplay();
    }

    public static Price parsePriceText(final String enteredText, boolean allowEmptyInput, boolean blankAsMin, boolean blankAsMax, PriceRule priceFormat) {
        String txt = FieldRow.trimOrEmpty(enteredText);
        Price enteredValue;
        // A blank becomes 0.0 when empties are not allowed and blank is not the minimum, taking
        // precedence over blankAsMax.
        if (LogUtils.isEmpty(txt) && !allowEmptyInput && !blankAsMin) {
            txt = String.valueOf(0.0);
        }
        if (LogUtils.isNotEmpty(txt)) {
            if (PriceRule.isSentinel(txt)) {
                enteredValue = priceFormat.toPriceOrNull(PriceRule.NONE_VALUE);
            } else {
                try {
                    enteredValue = priceFormat.parse(txt);
                } catch (NumberFormatException nfe) {
                    enteredValue = null;
                }
            }
        } else if (blankAsMax) {
            enteredValue = priceFormat.toPriceOrNull(PriceRule.NONE_VALUE);
        } else if (blankAsMin) {
            enteredValue = priceFormat.toPriceOrNull(PriceRule.UNSET_VALUE);
        } else {
            enteredValue = null;
        }
        return enteredValue;
    }


    private void refreshDisplay() {
        updateText();
        refreshWheels2();
    }

    private String updateText() {
        // Uses the panel's shared buffer rather than textBuffer and returns the same text written
        // to the field.
        getTextBuffer().setLength(0);
        getTextBuffer().append(currentPrice.toString());
        setEditText(getTextBuffer());
        return getTextBuffer().toString();
    }

    private void refreshWheels2() {

        final int wholePart = currentPrice.getWholePart();

        if (integerWheel != null) {
            integerWheel.setCurrentValue(wholePart);
        }
        // A positive denominator means the fraction wheel wraps a tick list; decimal fractions
        // instead set the numerator directly.
        if (priceFormat.getDenominator() > 0) {
            ArrayWheelAdapter adapter = (ArrayWheelAdapter) fractionWheel.getWrapped();
            // Fraction part is looked up in the tick list; a miss (-insertion point - 1) takes the
            // tick below the fraction, the one the price's text shows, or the first tick when the
            // fraction is below zero.
            int value = adapter.indexOf(Double.valueOf(currentPrice.getValue() - wholePart));
            adapter.setCurrentIndex(value >= 0 ? value : Math.max(-value - 2, 0));
        } else if (usesFractions()) {
            ((RangeWheelAdapter) fractionWheel.getWrapped()).setCurrentValue(currentPrice.getFractionNumerator());
        }
        refreshWheels();
    }

    private boolean usesFractions() {
        // A decimal fraction wheel needs at least one decimal and a step below 1, e.g. 2 decimals
        // with step 0.01.
        return priceFormat.getDecimals() > 0 && stepValue < 1.0;
    }


    @Override
    protected void bindEditText(EditText et) {
        ViewUtils.applyPriceFormat(et, priceFormat);
    }

}
