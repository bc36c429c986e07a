/*
 * Integer editor that combines a single value wheel with a text field and minus/plus buttons, all
 * kept in sync through the value field. setRange must run before use: it builds the wheel adapter,
 * sets the button step to ten times maxValue and starts at minValue. Typing and the buttons update
 * value, refresh the text and push the value to the wheel through applyValue. Wheel movement only
 * updates value and the text. Subclasses change cell creation, formatting and parsing through the
 * protected hooks.
 */
package atws.shared.ui.component;

import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import app.LogUtils;

public class NumericWheelEditor extends WheelPanel {
    /**
     * Built by setRange; every access reads only cells[0].
     */
    private RangeWheelAdapter[] cells;
    private int step;
    /**
     * Initial value until setRange replaces it with minValue.
     */
    private int value = 100;

    @Override
    public Object getValue() {
        return getBoxedValue();
    }

    public NumericWheelEditor(final ViewGroup controller) {
        super(controller);
    }

    protected RangeWheelAdapter[] getCells() {
        return cells;
    }

    protected int getIntValue() {
        return value;
    }

    protected void setValue(final int value) {
        this.value = value;
    }

    public void setRange(
            final Integer minValue,
            final Integer maxValue
    ) {
        // Uses five visible cells and passes Integer.MAX_VALUE as maxSafe, which the five-argument
        // overload treats as no upper limit.
        setRange(minValue, maxValue, 5, Integer.MAX_VALUE);
    }

    public void setRange(
            final Integer minValue,
            final Integer maxValue,
            final int viewCells,
            final int maxSafe
    ) {
        // Forwards maxValue as the minLimit argument of the five-argument overload, so minSafe
        // becomes maxValue unless maxValue equals Integer.MIN_VALUE.
        setRange(minValue, maxValue, viewCells, maxValue, maxSafe);
    }

    public void setRange(
            final Integer minValue,
            final Integer maxValue,
            final int viewCells,
            final int minLimit,
            final int maxLimit
    ) {
        // Integer.MAX_VALUE and Integer.MIN_VALUE mean no limit; the bound then defaults to plus
        // or minus 1000000 and widens to the int extreme minus one only when minValue already
        // reaches past it, e.g. minValue 5 gives maxSafe 1000000 while minValue 2000000 gives
        // Integer.MAX_VALUE - 1.
        final int maxSafe = (maxLimit != Integer.MAX_VALUE) ? maxLimit : (minValue >= 1000000) ? (Integer.MAX_VALUE - 1) : 1000000;
        final int minSafe = (minLimit != Integer.MIN_VALUE) ? minLimit : (minValue <= -1000000) ? (Integer.MIN_VALUE + 1) : -1000000;
        cells = createCells(minValue, maxValue, viewCells, minSafe, maxSafe);
        // For example, maxValue 50 gives step 500 and button labels -500 and +500.
        step = maxValue * 10;
        value = minValue;
        int flatSize = cells[0].getItemCount();
        // The wheel shows viewCells rows, or fewer when the adapter has fewer items, e.g. 3 items
        // with viewCells 5 shows 3 rows.
        super.setupWheels(new WheelLabels("-" + step, "+" + step, (flatSize < viewCells) ? flatSize : viewCells), cells);
        refreshText();
    }

    protected void appendValue(final StringBuffer b, final int theValue) {
        b.append(theValue);
    }

    protected RangeWheelAdapter[] createCells(
            final int minValue,
            final int maxValue,
            final int viewCells,
            final int minLimit,
            final int maxLimit
    ) {
        // The sentinel checks repeat here, so a direct call passing Integer.MAX_VALUE or
        // Integer.MIN_VALUE still gets plus or minus 1000000; note the adapter takes maxLimit
        // before minLimit.
        return new RangeWheelAdapter[]{
                new RangeWheelAdapter(
                        minValue,
                        maxValue,
                        (maxLimit != Integer.MAX_VALUE) ? maxLimit : 1000000,
                        (minLimit != Integer.MIN_VALUE) ? minLimit : -1000000)
        };
    }

    @Override
    protected void onTextApplied(final CharSequence s) {
        // Blank or unparseable text keeps the current value, and the text is rewritten in
        // normalised form.
        value = parseValue(s, value);
        refreshText();
        applyValue();
    }

    protected int parseValue(final CharSequence s, final int defaultValue) {
        return parseOrDefault(s, defaultValue);
    }

    @Override
    protected void onMinusClicked() {
        // Minus goes down to the previous multiple of step, or a full step when already on one,
        // then clamps up to the wheel's step value; with step 500, 1200 becomes 1000 and 1000
        // becomes 500.
        value = roundToStep(value, step, cells[0].getStep());
        refreshText();
        applyValue();
    }

    @Override
    protected void onPlusClicked() {
        // Plus adds step, clamps up to the wheel's step value, then truncates to a multiple of
        // step; with step 500, 1200 becomes 1700 and then 1500.
        value = roundUpToStep(value, step, cells[0].getStep());
        refreshText();
        applyValue();
    }

    @Override
    protected void onWheelChanged() {
        // applyValue is not called here because the wheel already shows this value; only the text
        // follows.
        value = cells[0].getCurrentValue(); // Assumes only one cell
        refreshText();
    }

    private static int roundToMultiple(final int v, final int multiple) {
        return (v / multiple) * multiple;
    }

    private static int clampMin(final int v, final int min, final boolean allowZero) {
        // Zero is exempt from the minimum only when allowZero is set; with min 5, v 0 stays 0 with
        // allowZero and becomes 5 without it.
        return (v != 0 || !allowZero) ? Math.max(v, min) : v;
    }

    protected void applyValue() {
        cells[0].setCurrentValue(value); // Assumes only one cell
        refreshWheels();
    }

    protected void refreshText() {
        // The panel's text buffer is reused, so it is cleared before the value is written.
        final StringBuffer b = getTextBuffer();
        b.setLength(0);
        appendValue(b, value);
        setEditText(b);
    }

    public Integer getBoxedValue() {
        return value;
    }

    @Override
    protected void bindEditText(final EditText editText) {
        if (editText != null) {
            // DigitsKeyListener(false, false) accepts digits only, with no sign or decimal point,
            // so negative values cannot be typed.
            editText.setKeyListener(new DigitsKeyListener(false, false));
        }
    }

    public static int parseOrDefault(final CharSequence s, final int defaultValue) {
        final String trimmed = s.toString().trim();
        int result = defaultValue;
        if (LogUtils.isNotEmpty((CharSequence) trimmed)) {
            try {
                // Values outside the int range also throw NumberFormatException and fall back to
                // defaultValue.
                result = Integer.parseInt(trimmed);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static int roundToStep(final int theValue, final int step, final int min) {
        return roundToStep(theValue, step, min, false);
    }

    public static int roundToStep(final int theValue, final int step, final int min, final boolean allowZero) {
        final int r = theValue % step;
        return clampMin(theValue - ((r != 0) ? r : step), min, allowZero);
    }

    public static int roundUpToStep(final int theValue, final int step, final int min) {
        return roundToMultiple(clampMin(theValue + step, min, false), step);
    }
}
