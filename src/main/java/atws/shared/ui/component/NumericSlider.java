/*
 * Splits one numeric condition across two SeekBarSlider bars found inside one layout: a reversed
 * left bar for negative values and a plain right bar for positive values. Values are divided by
 * scale on the way in and multiplied by it on the way out. The range must be set before the
 * values, because setMinMaxStep resets each bar's progress. Text, format and listener settings go
 * to both bars.
 */
package atws.shared.ui.component;

import android.view.View;

import atws.shared.AppResources;
import mta.MtaDefaults;

public class NumericSlider {

    private final int scale;
    private final SeekBarSlider leftAdapter;
    private final SeekBarSlider rightAdapter;

    public NumericSlider(View parent, int zeroLayoutId, SeekBarSlider.SliderListener listener) {
        // A scale of 1 passes values through unchanged.
        this(parent, zeroLayoutId, 1, listener);
    }

    public NumericSlider(View parent, int sliderLayoutId, int scale, SeekBarSlider.SliderListener listener) {
        final View sliderLayout = parent.findViewById(sliderLayoutId);

        // Both bars share the listener; the left one negates every value it reads or writes.
        leftAdapter = new SeekBarSlider.ReversedSeekBarAdapter(sliderLayout, AppResources.ViewIds.left, AppResources.ViewIds.left_value, true, listener, AppResources.ViewIds.left_space);
        rightAdapter = new SeekBarSlider(sliderLayout, AppResources.ViewIds.right, AppResources.ViewIds.right_value, true, listener, AppResources.ViewIds.right_space);
        this.scale = scale;
    }

    public void update() {
        // Each bar stretches its min or max to its current value if needed, then redraws its text.
        leftAdapter.updateRange();
        rightAdapter.updateRange();
    }

    /**
     * Sets the maximum fraction digits both sliders show.
     */
    public void setMaxFractionDigits(int decimals) {
        leftAdapter.setMaxFractionDigits(decimals);
        rightAdapter.setMaxFractionDigits(decimals);
    }

    /**
     * Example: scale 100, min -500, max 1000, step 50 gives min -5, max 10, step 0.5, so the left
     * bar gets (0.5, 5, 0.5) with 9 steps and the right bar gets (0.5, 10, 0.5) with 19 steps.
     */
    public void setMinMaxStep(float min, float max, float step) {
        min = min / scale;
        max = max / scale;
        step = step / scale;

        // Neither bar starts at zero; the left bar's positive range 0.5..5 reads back as -0.5..-5
        // through the reversal.
        leftAdapter.setMinMaxStep(step, -min, step);
        rightAdapter.setMinMaxStep(step, max, step);
    }

    public void setRange(MtaDefaults.Range range) {
        setMinMaxStep(range.getMin(), range.getMax(), range.getStep());
    }

    public void setSuffix(String suffix) {
        leftAdapter.setSuffix(suffix);
        rightAdapter.setSuffix(suffix);
    }

    public void setPrefix(String prefix) {
        leftAdapter.setPrefix(prefix);
        rightAdapter.setPrefix(prefix);
    }

    public void setValues(float leftValue, float rightValue) {
        setLeftValue(leftValue);
        setRightValue(rightValue);
    }

    public void setRightValue(float rightValue) {
        rightAdapter.setValue(rightValue / scale);
    }

    public void setLeftValue(float leftValue) {
        // Example with scale 100 and step 0.5: -250 becomes -2.5, the reversed bar stores 2.5 as
        // progress (2.5-0.5)/0.5 = 4, and getLeftValue returns -(4*0.5+0.5)*100 = -250.
        leftAdapter.setValue(leftValue / scale);
    }

    public float getRightValue() {
        return rightAdapter.getValue() * scale;
    }

    public float getLeftValue() {
        return leftAdapter.getValue() * scale;
    }

    public void applySettings(MtaDefaults.Range range) {
        setRange(range);
    }

    public void setDecimals(int decimals) {
        setMaxFractionDigits(decimals);
    }

    /**
     * Widens the ranges to the current values and shows the values.
     */
    public void refresh() {
        update();
    }

    public void setListener(SeekBarSlider.SliderListener listener) {
        leftAdapter.setListener(listener);
        rightAdapter.setListener(listener);
    }

    /**
     * The upper limit of a "<=" condition, on the negative (left) slider.
     */
    public float getUpperLimit() {
        return getLeftValue();
    }

    public void setUpperLimit(float value) {
        setLeftValue(value);
    }

    /**
     * The lower limit of a ">=" condition, on the positive (right) slider.
     */
    public float getLowerLimit() {
        return getRightValue();
    }

    public void setLowerLimit(float value) {
        setRightValue(value);
    }

    public void setBounds(float upperLimit, float lowerLimit) {
        // The first argument goes to the left (negative) bar and the second to the right bar.
        setValues(upperLimit, lowerLimit);
    }
}
