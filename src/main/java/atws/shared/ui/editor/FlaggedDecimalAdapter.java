package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

/**
 * Provides decimal numbers for a Spinner and also accepts signed input.
 */
public class FlaggedDecimalAdapter extends DoubleRangeAdapter {
    public FlaggedDecimalAdapter(Context context, double min, double max, double step, int precision) {
        super(context, min, max, step, precision);
    }

    @Override
    public int getInputType() {
        // Adds the sign flag to the parent's input type so negative values can be typed.
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
