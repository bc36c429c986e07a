/*
 * Range adapter that adds two entries to the base count. Index 0 shows the SHOW_ALL string and
 * holds Integer.MIN_VALUE. Each later index i holds the base value of i - 1, so index 1 carries
 * the range minimum but is labelled with the HIDDEN string.
 */
package atws.shared.ui.component;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;

public class SpecialOptionsWheelAdapter extends RangeWheelAdapter {

    public SpecialOptionsWheelAdapter(int currentValue, int stepSize, int rangeMax, int rangeMin) {
        super(currentValue, stepSize, rangeMax, rangeMin);
    }
    
    @Override
    public int getItemCount() {
        return super.getItemCount() + 2;
    }

    @Override
    public void setCurrentValue(int value) {
        // Integer.MIN_VALUE selects index 0; any other value lands one past its base index, e.g.
        // with minimum 0 and step 1, value 3 selects index 4.
        setCurrentIndex(value == Integer.MIN_VALUE ? 0 : (indexOf(value) + 1));
    }
    
    @Override
    public String getItemText(int index) {
        return index == 0 ? ResourceLookup.getString(R.string.SHOW_ALL) : 
               index == 1 ? ResourceLookup.getString(R.string.HIDDEN) : super.getItemText(index);
    }
    
    @Override
    protected int valueAt(int index) {
        // The base formatting path calls this override, so numeric labels from index 2 on come
        // from the base value of index - 1.
        return index == 0 ? Integer.MIN_VALUE : super.valueAt(index - 1);
    }
}
