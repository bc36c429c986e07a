/*
 * A LinearLayout that remembers the measure specs of its latest measure pass and reports the width
 * spec through CountProvider for cells that size themselves against it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MeasurableLinearLayout extends LinearLayout implements CountProvider {
    public MeasurableLinearLayout(Context context) {
        super(context);
    }

    public MeasurableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int lastWidthSpec = Integer.MAX_VALUE, lastHeightSpec = Integer.MAX_VALUE;

    @Override
    public int getLastWidthSpec() {
        return lastWidthSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored before super.onMeasure, because children are measured inside that call and read
        // this value from their own onMeasure.
        lastWidthSpec = widthMeasureSpec;
        lastHeightSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
