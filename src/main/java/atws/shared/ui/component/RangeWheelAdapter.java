/*
 * Maps wheel indexes to evenly spaced integers: index i holds minValue + i * step, with the item
 * count fixed from the range at construction. Labels go through formatValue, which subclasses may
 * override.
 */
package atws.shared.ui.component;

public class RangeWheelAdapter extends BaseWheelAdapter {
    
    private final int step;

    public int getStep() {
        return step;
    }

    public int getMinValue() {
        return minValue;
    }

    private final int itemCount;
    private final int labelLength;
    private final int minValue;
    
    public RangeWheelAdapter(int value, int step, int rangeMax, int rangeMin) {
        this.step = step;
        // Counts range / step + 1 items, treating a zero step as 1; e.g. range 0..10 with step 2
        // gives 6.
        itemCount = Math.abs((rangeMax - rangeMin) / (this.step != 0 ? this.step : 1) + 1);
        // Label width is the longer of the two bounds' decimal strings, counting a minus sign.
        labelLength = Math.max(Integer.toString(rangeMax).length(), Integer.toString(rangeMin).length());
        minValue = rangeMin;
        setCurrentValue(value);
    }
    
    public void setCurrentValue(int value) {
        // Values above the range are capped at the last index.
        setCurrentIndex(Math.min(itemCount - 1, indexOf(value)));
    }
    
    protected int indexOf(int value) {
        int minus = minValue;
        // Truncating division: with minValue 0 and step 2, value 5 maps to index 2, which holds 4.
        return (value - minus) / step;        
    }

    @Override
    public String getItemText(int index) {
        return (index >= 0 && index < getItemCount()) ? formatValue(valueAt(index)) : null;
    }
    
    protected String formatValue(int i) {
        // Negative values display one closer to zero, with -1 shown as "-0"; e.g. -3 shows as
        // "-2".
        return (i >= 0) ? Integer.toString(i) : i == -1 ? "-0" : Integer.toString(i + 1);
    }
    
    public int getCurrentValue() {
        return valueAt(getCurrentIndex());
    }

    protected int valueAt(int index) {
        int plus = minValue;
        return step * index + plus;
    }
    
    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getLabelLength() {
        return labelLength;
    }

    public int getIndex() {
        return getCurrentIndex();
    }

    public void setIndex(int index) {
        setCurrentIndex(index);
    }
}
