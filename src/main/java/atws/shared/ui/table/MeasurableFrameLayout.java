/*
 * Keeps the width and height measure specs from the most recent measure pass and exposes the width
 * spec through CountProvider, so a FixedColumnTextView given this layout as its measure source can
 * size its column from this parent's width.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MeasurableFrameLayout extends FrameLayout implements CountProvider {
    public MeasurableFrameLayout(Context context) {
        super(context);
    }

    public MeasurableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasurableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both hold Integer.MAX_VALUE until onMeasure runs for the first time.
     */
    private int lastWidthSpec = Integer.MAX_VALUE, lastHeightSpec = Integer.MAX_VALUE;

    @Override
    public int getLastWidthSpec() {
        return lastWidthSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        lastWidthSpec = widthMeasureSpec;
        lastHeightSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
