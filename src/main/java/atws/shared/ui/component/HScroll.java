/*
 * Horizontal scroll view that reports a swipe to a SwipeListener. A swipe counts when the finger
 * travels further than swipeTolerance, and only if the content started at, or within a tenth of
 * the child's width of, the matching end of its scroll range. Both the intercept and the touch
 * callbacks pass each event to dispatchSwipeTouch. It records the start point on down, evaluates
 * the gesture on up, and resets the start to Float.MAX_VALUE, which marks that no gesture is in
 * progress. The same events also switch an optional table adapter between two pace values. Debug
 * traces are written only while a login is pending.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.LogUtils;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

/**
 * Horizontal scroll view that reports swipes made at the edges of its scroll range.
 */
public class HScroll extends HorizontalScrollView {

    private SwipeListener swipeListener;
    private BaseTableAdapter<?> tableAdapter;
    /**
     * Float.MAX_VALUE means no gesture has started; onSwipeEnd restores it after each release.
     */
    private float touchStartX = Float.MAX_VALUE;
    private int scrollStartX;
    private long upKey;
    private long downKey;

    /**
     * Computed once when the class loads, as a quarter of ViewUtils.getScreenMetric for the
     * current display scale.
     */
    private final static float swipeTolerance = (float) (ViewUtils.getScreenMetric(ComponentLocator.getAppSettings().getDisplayScale()) * 0.25);

    public interface SwipeListener {
        void onSwipe(boolean left);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HScroll(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HScroll(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HScroll(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHScrollListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        dispatchSwipeTouch(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            dispatchSwipeTouch(motionEvent);
            return super.onTouchEvent(motionEvent);
        } catch (IllegalArgumentException ignore) {
            return true;
        }
    }

    private void dispatchSwipeTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        // A move with no recorded start also begins a gesture, so a swipe whose down event never
        // reached this view still gets a start point.
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && touchStartX == Float.MAX_VALUE)) {
            onSwipeStart(motionEvent);
        }

        if (action == MotionEvent.ACTION_UP) {
            onSwipeEnd(motionEvent);
        }

        dispatchToTable(motionEvent);

    }

    protected void onSwipeStart(MotionEvent motionEvent) {
        touchStartX = motionEvent.getX();
        scrollStartX = getScrollX();
        if (TradingControl.isLoginPending()) {
            logDebug("Start delta: txS:" + touchStartX + " scrlxS:" + scrollStartX);
        }
    }

    private void onSwipeEnd(MotionEvent motionEvent) {
        float touchX = motionEvent.getX();
        int x = getScrollX();
        // Finger travel minus the part that went into scrolling the content. A finger moving right
        // from 100 to 300 while scrollX fell from 150 to 0 gives 200 - 150 = 50, so only motion
        // the view did not absorb counts. A positive delta means the finger moved right.
        float delta = touchX - touchStartX - (scrollStartX - x);
        int max = getScrollMax();
        int chld = getChildWidth();
        if (TradingControl.isLoginPending()) {
            logDebug("UP delta:" + delta + " tolerance:" + swipeTolerance + " max:" + max + " chld:" + chld + " tx:" + touchX + " txS:" + touchStartX + " scrlx:" + x + " scrlxS:" + scrollStartX);
        }
        if (delta > swipeTolerance) {
            // A rightward swipe reports left = false only if the content cannot scroll (max below
            // 1) or the gesture began within 10% of the child width from the start of the range.
            // With a 1000-pixel child, the start scrollX must be under 100.
            if (max < 1 || Math.abs(scrollStartX) < (chld * 0.1)) {
                notifySwipe(false);
            }
        } else if (delta < -swipeTolerance) {
            // A leftward swipe reports left = true only near the far end. With max 600 and a
            // 1000-pixel child, the start scrollX must lie strictly between 500 and 700.
            if (max < 1 || Math.abs(scrollStartX - max) < (chld * 0.1)) {
                notifySwipe(true);
            }
        }
        touchStartX = Float.MAX_VALUE;
    }

    private void notifySwipe(boolean left) {
        if (swipeListener != null) {
            swipeListener.onSwipe(left);
        }

        if (TradingControl.isLoginPending()) {
            logDebug("Swipe right:" + left);
        }
    }

    private void dispatchToTable(MotionEvent motionEvent) {
        // Pace switching stays off until an adapter is set and upKey is non-zero. Down and move
        // apply downKey; up and outside restore upKey.
        if (tableAdapter == null || upKey == 0) {
            return;
        }

        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                tableAdapter.setPace(downKey);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                tableAdapter.setPace(upKey);
                break;
        }
    }

    protected int getScrollMax() {
        int chldWidth = getChildWidth();
        // The scrollable distance is the child width minus the inner width. With no child, or a
        // child of width 0, it is -1, which onSwipeEnd treats as not scrollable.
        return chldWidth > 0 ? chldWidth - (getWidth() - getPaddingLeft() - getPaddingRight()) : -1;
    }

    private int getChildWidth() {
        View chld = getChildAt(0);
        return chld != null ? chld.getWidth() : -1;
    }

    private void logDebug(String msg) {
        if (TradingControl.isLoginPending()) {
            LogUtils.logValue("HScroll:" + msg, true);
        }
    }
}
