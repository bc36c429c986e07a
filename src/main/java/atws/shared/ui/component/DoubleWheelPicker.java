/*
 * Wheel price editor for doubles kept on the wheel as integer multiples of a step: a value v is
 * stored as round(v / step) and an integer i shows as i * step. Optional minimum and maximum
 * values bound the wheel, and an optional DecimalFormat drives both display and parsing. With
 * allowEmpty, Integer.MIN_VALUE stands for an empty entry shown and parsed as PriceRule's sentinel
 * text. Static helpers add or subtract a step and clamp the result to a floor.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;

import java.text.DecimalFormat;

import pricing.PriceRule;

public class DoubleWheelPicker extends PriceWheelEditor {
    /**
     * Every value-to-integer conversion in this class divides by this step, and formatting
     * multiplies by it through getStep.
     */
    private double step2;
    private DecimalFormat format;
    private Double minValue;
    private Double maxValue;
    private final boolean allowEmpty;

    protected double getStep() {
        return step2;
    }
    
    public void setFormat(DecimalFormat format) {
        this.format = format;
    }
    
    public void setMinValue(Double min) {
        this.minValue = min;
    }
    
    public void setMaxValue(Double max) {
        this.maxValue = max;
    }
    
    public void setStep(Double step) {
        this.step2 = step;
    }
    
    public DoubleWheelPicker(ViewGroup rootView, double step) {
        this(rootView, step, false);
    }
    
    public DoubleWheelPicker(ViewGroup rootView, double step, boolean allowEmpty) {
        super(rootView);
        this.step2 = step;
        this.allowEmpty = allowEmpty;
    }
    
    @Override
    protected RangeWheelAdapter[] createCells(int value, int step, int plus, int minus, int countMax) {
        // Bounds are converted to step units, e.g. minValue 0.5 with step 0.25 gives 2. Without a
        // bound, the caller's minus or countMax is used as is.
        int minWhole = minValue != null ? (int)Math.round(minValue / this.step2) : minus;
        int maxWhole = maxValue != null ? (int)Math.round(maxValue / this.step2) : countMax;
        return createRangeWheels(value, step, plus, minWhole, maxWhole);
    }

    /**
     * Cells like createCells but down to the given floor, and without shifting the current value to
     * the middle of the wheel; a maximum set on the picker still caps the top.
     */
    protected RangeWheelAdapter[] createBoundedCells(int value, int step, int floor, int countMax) {
        int maxWhole = maxValue != null ? (int) Math.round(maxValue / this.step2) : countMax;
        return createRangeWheels(value, step, 1, floor, maxWhole);
    }

    protected RangeWheelAdapter[] createRangeWheels(int value, int step, int plus, int minus, int exchangeLimit) {
        // The anonymous adapter routes its labels back through this picker's formatValue, so
        // format and step changes reach the wheel text.
        return centerCells(plus, new RangeWheelAdapter[] { new RangeWheelAdapter(value, step, exchangeLimit, minus) {
            @Override
            protected String formatValue(int valueI) {
                return DoubleWheelPicker.this.formatValue(valueI);
            };
        }});
    }

    protected String formatValue(int valueI) {
        // Integer.MAX_VALUE always shows blank; Integer.MIN_VALUE shows the sentinel text only
        // when empty entries are allowed.
        if (valueI == Integer.MAX_VALUE) {
            return "";
        }
        if (valueI == Integer.MIN_VALUE) {
            return allowEmpty ? PriceRule.SENTINEL_TEXT : "";
        }        
        // e.g. valueI 7 with step 0.25 gives 1.75, written by the format or by Double.toString.
        double value = valueI * getStep();
        return format != null ? format.format(value) : Double.toString(value);
    }

    @Override
    protected int parseValue(CharSequence text, int defaultValue) {
        // The sentinel is checked before numeric parsing so it maps back to Integer.MIN_VALUE.
        if (allowEmpty && PriceRule.isSentinel(text)) {
            return Integer.MIN_VALUE;
        }
        String str = text.toString().trim();
        int res = defaultValue;
        Double value = parseNumber(str);
        if (value != null) {
            // Rounds to the nearest step multiple, e.g. 1.3 with step 0.25 gives round(5.2) = 5.
            // Unparseable text keeps defaultValue.
            res = (int)Math.round(value / step2);
        }
        return res;
    }
    
    protected Double parseNumber(String str) {
        return parseNumber(str, null, format);
    }
    
    /**
     * Any parse failure, including a null string, returns defaultValue. With a DecimalFormat only
     * a leading number needs to parse, so trailing text is ignored.
     */
    public static Double parseNumber(String str, Double defaultValue, DecimalFormat numberFormat) {
        try {
            return numberFormat != null ? numberFormat.parse(str).doubleValue() : Double.parseDouble(str);
        } catch(Exception nfe) {
            // ignore
        }
        return defaultValue;
    }

    public static double add(double current, double step, boolean allowEmpty, boolean skipBid) {
        return clamp(current + step, step, allowEmpty, skipBid);
    }

    public static double subtract(double current, double step, boolean allowEmpty, boolean skipBid) {
        return clamp(current - step, step, allowEmpty, skipBid);
    }

    /**
     * Without allowEmpty the result is held between a floor and Double.MAX_VALUE - step. The floor
     * is 0 when skipBid is set, else one step; e.g. subtract(0.5, 1, false, false) gives 1. With
     * allowEmpty the result passes unchanged.
     */
    private static double clamp(double result, double step, boolean allowEmpty, boolean skipBid) {
        double res = result; 
        if (!allowEmpty) {
            if (skipBid) {
                res = Math.min(Double.MAX_VALUE - step, Math.max(result, 0));
            } else {
                res = Math.min(Double.MAX_VALUE - step, Math.max(result, step));
            }
        }
        return res;
    }
}
