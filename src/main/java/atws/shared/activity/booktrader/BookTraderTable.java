/*
 * A LinearLayout that skips its measure and layout passes while suppressLayout is true.
 * RowsObserver turns the flag on around each batch of row rebinding and turns it off in a finally
 * block, so it is always reset. It then calls invalidate once.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout for book trader table rows. It removes unnecessary layouts
 * while rows changing.
 */

public class BookTraderTable extends LinearLayout {

    private boolean suppressLayout;

    /**
     * Has no effect on its own; it only makes the next onMeasure and onLayout calls do nothing.
     */
    public void setSuppressLayout(boolean value) {
        suppressLayout = value;
    }

    public BookTraderTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookTraderTable(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While suppressed, the superclass measure is not called, so the last measured size stays
        // in place.
        if (!suppressLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!suppressLayout) {
            super.onLayout(changed, l, t, r, b);
        }
    }
}
