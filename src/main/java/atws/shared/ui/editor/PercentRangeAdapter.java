/*
 * Offers the whole percentages 1 to 99, highest first, each shown with a trailing percent sign
 * that findPosition strips again before parsing.
 */
package atws.shared.ui.editor;

import android.content.Context;

public class PercentRangeAdapter extends IntRangeAdapter {
    public PercentRangeAdapter(Context layoutInflater) {
        super(layoutInflater, 1, 99);
    }

    @Override
    public String getItemText(int position) {
        return Integer.toString(valueAt(position)) + '%';
    }

    @Override
    public int findPosition(CharSequence value) {
        // Only one trailing '%' is removed, so both "25%" and "25" find 25.
        if (value.length() > 0 && value.charAt(value.length() - 1) == '%') {
            value = value.subSequence(0, value.length() - 1);
        }
        return super.findPosition(value);
    }
}
