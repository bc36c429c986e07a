/*
 * Sliding pane layout that lets touches reach the views beneath it except where they fall on the
 * sliding pane, and opens the pane on a tap on it while it is closed. layoutPending is set on
 * attach, on detach and on width changes, and cleared after each layout, so callers can tell
 * whether the current geometry is settled.
 */
package atws.activity.orders;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.LogUtils;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * Starts true because no layout has happened yet.
     */
    private boolean layoutPending = true;

    private int touchSlop;
    private float lastTouchX;
    private boolean touchWhenOpen;

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
        // Largest horizontal movement between down and up that still counts as a tap.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public boolean isLayoutPending() {
        return layoutPending;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        boolean result = true;
        // The second child is the sliding pane.
        final View child = getChildAt(1);
        int action = event.getActionMasked();
        boolean isOpen = isOpen();

        boolean inChild = isTouchInsideChild(child, (int) x, (int) y, isOpen);

        // an UP inside the sliding pane is consumed while open; while closed, a tap on it opens the pane
        if (action == MotionEvent.ACTION_UP && inChild) {
            if (isOpen) {
                return result;
            } else {
                LogUtils.debug("UP, touchWhenOpen=" + touchWhenOpen);
                // Opens only if the gesture began while closed and moved at most touchSlop
                // horizontally; e.g. with a slop of 16, a down at x=100 and an up at x=110 opens
                // the pane, while an up at x=120 does not.
                if (!touchWhenOpen && Math.abs(x - lastTouchX) <= touchSlop) {
                    openPane();
                }
            }
        }

        // The base class still handles the up, including right after openPane.
        result = super.onTouchEvent(event);

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // The open state and x are recorded at down for the tap test on the matching up.
            touchWhenOpen = isOpen;
            lastTouchX = x;
            // A down outside the pane returns false, so the rest of that gesture goes to the views
            // below.
            return inChild ? result : false;
        }
        }

        // other events are not consumed, so they reach the views below
        return false;
    }

    private boolean isTouchInsideChild(View child, int x, int y, boolean isOpen) {
        int left = child.getLeft();
        // When open, the pane's left padding is left out, so touches on that strip fall through.
        int openOffset = isOpen ? child.getPaddingLeft() : 0;
        return x >= left + openOffset && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        layoutPending = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        layoutPending = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height-only changes leave the flag as it is.
        if (w != oldw) {
            layoutPending = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutPending = false;
    }
}
