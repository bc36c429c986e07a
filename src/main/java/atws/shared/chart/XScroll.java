/*
 * Extends a nested scroll view with bit flags that can block touch handling or freeze the scroll
 * position, and reports vertical over-drag gestures to a listener. Every touch first passes
 * through isTouchAllowed, which tracks whether a finger is down, checks the flags and, for move
 * events, hands the event to an OverScrollDetector. The detector measures finger travel from the
 * gesture start and reports an over-scroll only at either end of the scroll range. Until the first
 * layout, hasFlag treats every flag as set, so touches are refused, scrolling is frozen and size
 * changes are ignored.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.LogUtils;
import app.StringUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.util.ViewUtils;

public class XScroll extends NestedScrollView {

    /**
     * Computed once when the class loads: 12% of the screen height. For example, a 2000 px screen
     * gives a 240 px drag threshold.
     */
    private static final float overscrollThreshold = (float) (ViewUtils.getScreenHeight(
            ComponentLocator.getAppSettings().getContext()
    ) * 0.12);

    private OnScrollListener scrollListener;

    private OverScrollDetector overScrollDetector = new OverScrollDetector();

    public XScroll(Context context) {
        super(context);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public enum OverScrollState {TOP_OVERSCROLLED, BOTTOM_OVERSCROLLED, NONE}

    /**
     * Bit 1 blocks touch handling, bit 2 freezes scrolling except during a touch, 0x8000 marks a
     * finger down, and 0x10000 records that layout has happened.
     */
    private long flags;

    private int bottomInset;
    private int topInset;

    public void addFlags(long flag) {
        flags |= flag;
        invalidate();
    }

    public void removeFlags(long flag) {
        flags &= ~flag;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Refused touches are never intercepted, so child views still receive them.
        return isTouchAllowed(e) && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isTouchAllowed(e)) {
            try {
                // An IllegalArgumentException from the base handler is swallowed. That event and
                // every refused touch are reported as consumed.
                return super.onTouchEvent(e);
            } catch (IllegalArgumentException ex) {
                // the event is treated as consumed
            }
        }
        return true;
    }

    private boolean isTouchAllowed(MotionEvent e) {
        final int action = e.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            // The detector is reset only on up or cancel, so the next gesture measures from its
            // own starting point.
            overScrollDetector.reset();
        }
        // 0x8000 marks a touch in progress
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            flags &= ~0x8000L;
        } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            flags |= 0x8000L;
        }
        // 1 disables touch handling
        if (hasFlag(1L)) {
            return false;
        } else {
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                notifyOverScroll(getScrollY(), e);
            }
            return true;
        }
    }

    // 2 locks the scroll position unless a touch is in progress
    @Override
    public void scrollTo(int scrollX, int scrollY) {
        // With bit 2 set, programmatic scrolls are ignored unless a finger is down, while user
        // drags still move the view.
        if (!hasFlag(2L) || hasFlag(0x8000L)) {
            super.scrollTo(scrollX, scrollY);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!hasFlag(2L) || hasFlag(0x8000L)) {
            super.scrollBy(x, y);
        }
    }

    /** Every flag counts as set until the first layout has been done. */
    public boolean hasFlag(long flag) {
        // The layout bit being clear makes every flag read as set. For example, with flags 0
        // before layout, hasFlag(1L) is true and isTouchAllowed refuses the event.
        return (flags & flag) > 0 || (flags & 0x10000L) == 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Set after the base layout, so only size handling that happens during the first layout
        // pass still reads every flag as set.
        flags |= 0x10000L;
    }


    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Skipping the base call while frozen keeps it from moving the scroll position when the
        // size changes.
        if (!hasFlag(2L)) {
            super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        }
    }

    public void notifyOverScroll(int currentScroll, MotionEvent motionEvent) {
        if (scrollListener != null) {
            scrollListener.onOverScroll(overScrollDetector.computeOverScroll(currentScroll, getXScrollRange(), motionEvent));
        }
    }

    private int getXScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The visible height excludes the system insets, and the result is floored at 0. For
            // example, a child 1500 high in a 1000 high view with insets of 50 top and 100 bottom
            // gives 1500 - 850 = 650.
            scrollRange = Math.max(0,
                    child.getHeight() - (getHeight() - bottomInset - topInset));
        }
        return scrollRange;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        boolean fitted = super.fitSystemWindows(insets);
        if (fitted) {
            bottomInset = insets.bottom;
            topInset = insets.top;
        }
        return fitted;
    }

    public interface OnScrollListener {
        void onOverScroll(OverScrollState overScrollState);
    }

    private static class OverScrollDetector {

        private OverScrollState lastState = OverScrollState.NONE;
        private float startY = Float.MAX_VALUE;

        OverScrollState computeOverScroll(int currentScroll, int scrollRange, MotionEvent motionEvent) {

            OverScrollState overScroll = OverScrollState.NONE;

            if (motionEvent != null) {
                // The start point is taken on a down event, or on the first move if the down event
                // was missed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || (motionEvent.getAction() == MotionEvent.ACTION_MOVE && startY == Float.MAX_VALUE)) {
                    startY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && startY != Float.MAX_VALUE) {
                    // A positive distance means the finger moved up, which is reported as bottom
                    // over-scroll.
                    float distance = startY - motionEvent.getY();
                    if (Math.abs(distance) > overscrollThreshold) {
                        if (distance > 0) {
                            overScroll = OverScrollState.BOTTOM_OVERSCROLLED;
                        } else {
                            overScroll = OverScrollState.TOP_OVERSCROLLED;
                        }
                    }
                }
            }

            // A state is reported once, on the first move that reaches it; later moves in the same
            // state return NONE.
            if ((overScroll == OverScrollState.NONE || lastState != overScroll) && overScroll != OverScrollState.NONE) {
                // A drag past the threshold while the content is strictly between its ends is not
                // an over-scroll. It clears the start point so measuring starts again from the
                // next move.
                if (currentScroll > 0 && currentScroll < scrollRange) {
                    lastState = OverScrollState.NONE;
                    startY = Float.MAX_VALUE;
                    return OverScrollState.NONE;
                }
                lastState = overScroll;
                if (LogUtils.isVerbose()) LogUtils.logRecord(StringUtils.concat("OverScroll ", lastState));
                return lastState;
            }
            return OverScrollState.NONE;
        }

        void reset() {
            lastState = OverScrollState.NONE;
            startY = Float.MAX_VALUE;
        }
    }
}
