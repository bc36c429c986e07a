/*
 * A RecyclerView for fixed-column tables that locks each touch gesture to either vertical or
 * horizontal scrolling and slows the adapter's update pace while the user interacts. Touch events
 * pass through handleTouch, which toggles vertical scrolling and snapping on a
 * FixedColumnTableLayoutManager once the finger has moved past a tolerance. A scroll listener and
 * the touch handler switch a BaseFixedColumnTableRowAdapter between an active pace and an idle
 * pace, redrawing all rows when scrolling stops. When DebugOverlay is enabled, measure, layout,
 * draw and invalidate are timed and the statistics are drawn over the children.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.UiStatDisplay;
import atws.shared.util.ViewUtils;

public class OneWayScrollPaceableRecyclerView extends RecyclerView {
    /**
     * Distance in pixels the finger must move from its down point, on either axis, before the
     * gesture direction is decided.
     */
    private final static int scrollTolerance = ResourceLookup.getDimensionPixels(AppResources.DimenRes.watchlist_scroll_tolerance);
    private final boolean debugEnabled;
    private final UiStatDisplay debugOverlay;
    private long activePace = BaseFixedColumnTableRowAdapter.longPaceMs;
    /**
     * Latest state reported by scrollListener; handleTouch reads it so the idle pace is restored
     * on release only when no scroll or fling is running.
     */
    private int scrollState;
    private float downX;
    private float downY;
    private BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener;
    /**
     * Every state change pushes a pace to the adapter: the idle pace on SCROLL_STATE_IDLE, the
     * active pace for dragging or settling.
     */
    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
            boolean pauseAnimation = newState == SCROLL_STATE_IDLE;
            long pace = pauseAnimation ? idlePace : activePace;
            setPaceInAdapter(pace);
            if (pauseAnimation && paceAdapter != null) {
                // redraw the rows once scrolling has stopped
                paceAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Pace applied when idle; it must be above zero for setPaceInAdapter or setAdapter to pass any
     * pace to the adapter.
     */
    private long idlePace = BaseFixedColumnTableRowAdapter.shortPaceMs;
    /**
     * Reset to 1 on each ACTION_DOWN and set to 0 once a direction is chosen, so a gesture picks
     * its direction only once.
     */
    private int gestureState = 1; // 1: unknown, 0: locked
    /**
     * Non-null only while the current adapter is a BaseFixedColumnTableRowAdapter and idlePace is
     * positive.
     */
    private BaseFixedColumnTableRowAdapter<?> paceAdapter;
    private FixedColumnTableLayoutManager layoutManager;
    /**
     * Only read by setAdapter, where its presence decides whether the stored row click listener is
     * passed to a new adapter.
     */
    private FixedColumnTableLayoutManager.OnScrollEndListener hScrollListener;

    /**
     * Each constructor builds the overlay only when DebugOverlay.enabled is set and registers the
     * pace listener on the superclass.
     */
    public OneWayScrollPaceableRecyclerView(Context context) {
        super(context);
        debugOverlay = DebugOverlay.enabled ? new DebugOverlay(Color.CYAN) : null;
        debugEnabled = debugOverlay != null;
        super.addOnScrollListener(scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        debugOverlay = DebugOverlay.enabled ? new DebugOverlay(Color.CYAN) : null;
        debugEnabled = debugOverlay != null;
        super.addOnScrollListener(scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        debugOverlay = DebugOverlay.enabled ? new DebugOverlay(Color.CYAN) : null;
        debugEnabled = debugOverlay != null;
        super.addOnScrollListener(scrollListener);
    }

    public FixedColumnTableLayoutManager.OnScrollEndListener getHScrollListener() {
        return hScrollListener;
    }

    public void setHScrollListener(FixedColumnTableLayoutManager.OnScrollEndListener l) {
        hScrollListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event goes through handleTouch on its way to the children as well as in
        // onTouchEvent, so the direction lock sees the gesture whichever view ends up handling it;
        // the event itself is passed on unchanged.
        ev = handleTouch(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ev = handleTouch(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Both velocities are scaled and truncated toward zero, e.g. 1000 px/s becomes 820 and -50
     * becomes -41.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // fling at 82% of the original speed
        return super.fling((int) (velocityX * 0.82), (int) (velocityY * 0.82));
    }

    private void setPaceInAdapter(long l) {
        // Silently does nothing without a pace adapter or when idlePace is not positive.
        if (paceAdapter != null && idlePace > 0) {
            paceAdapter.setPace(l);
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Only a FixedColumnTableLayoutManager is kept, since the touch handling needs its snap
        // and vertical-scroll switches.
        if (layout instanceof FixedColumnTableLayoutManager) {
            layoutManager = (FixedColumnTableLayoutManager) layout;
        }
    }

    /**
     * Prevents this view from managing both horizontal and vertical scroll directions simultaneously.
     */
    private MotionEvent handleTouch(MotionEvent e) {
        // Only the first pointer's coordinates are used for the direction decision.
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        e.getPointerCoords(0, coords);
        // getAction keeps the pointer index bits, so secondary-pointer down and up events match
        // none of the cases and leave the gesture state untouched.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Until the direction is known, vertical scrolling and snapping stay off, the
                // scroll accumulator starts again from zero and the adapter runs at the active
                // pace.
                gestureState = 1;
                if (layoutManager != null) {
                    layoutManager.setSnapEnabled(false); // snap only on released fingers
                    layoutManager.setVerticalScrollEnabled(false);
                    layoutManager.resetScrollAccumulator();
                }
                downX = coords.x;
                downY = coords.y;
                setPaceInAdapter(activePace);
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureState == 1) {
                    float xDelta = Math.abs(downX - coords.x);
                    float yDelta = Math.abs(downY - coords.y);
                    // E.g. with a tolerance of 10, a move of dx 15 and dy 5 picks horizontal,
                    // enabling snapping and disabling vertical scrolling; dx 12 and dy 12 picks
                    // vertical.
                    if (xDelta > scrollTolerance || yDelta > scrollTolerance) {
                        // allow vertical if deltas are equal to favor it over horizontal
                        boolean vertical = yDelta >= xDelta;
                        if (layoutManager != null) {
                            layoutManager.setSnapEnabled(!vertical); // enabled only for horizontal scroll
                            layoutManager.setVerticalScrollEnabled(vertical);
                        }
                        gestureState = 0;
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reached by moves, cancels and releases; if no scroll is running, for instance
                // when the finger has not moved enough to start one, the idle pace is restored at
                // once instead of waiting for scrollListener.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                    setPaceInAdapter(idlePace);
        }
        return e;
    }

    /**
     * Track  the adapter that needs to know about the pace change and ViewPort
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears paceAdapter, so pace and click calls stop reaching the previous
        // adapter.
        if ((adapter instanceof BaseFixedColumnTableRowAdapter) && (idlePace > 0)) {
            paceAdapter = (BaseFixedColumnTableRowAdapter<?>) adapter;
            paceAdapter.setPace(idlePace);
            // Without an hScrollListener the stored row click listener is not handed to the new
            // adapter here; a later setOnRowClickListener call still applies it.
            if (hScrollListener != null) {
                paceAdapter.setClickListener(rowClickListener);
            }
        } else {
            paceAdapter = null;
        }
    }

    public void setOnRowClickListener(BaseFixedColumnTableRowAdapter.RowClickListener l) {
        // Kept so that a later setAdapter can pass it to the next adapter.
        rowClickListener = l;
        if (paceAdapter != null) {
            paceAdapter.setClickListener(l);
        }
    }

    public void setScrollPosition(int position) {
        // Ignored when the layout manager is not a FixedColumnTableLayoutManager.
        LayoutManager mg = getLayoutManager();
        if (mg instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) mg).setFirstVisibleRow(position);
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        // Programmatic scrolls re-enable vertical scrolling and snapping, which the last touch
        // gesture may have turned off.
        if (layoutManager != null) {
            layoutManager.setVerticalScrollEnabled(true);
            layoutManager.setSnapEnabled(true);
        }
        super.smoothScrollBy(dx, dy);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Unlike smoothScrollBy, the snap setting is left as the last gesture set it.
        if (layoutManager != null) {
            layoutManager.setVerticalScrollEnabled(true);
        }
        super.smoothScrollToPosition(position);
    }

    @Override
    public void draw(Canvas c) {
        if (debugEnabled) {
            debugOverlay.dataStat.start();
        }
        super.draw(c);
        if (debugEnabled) {
            debugOverlay.dataStat.stop();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children so it stays on top of the rows.
        super.dispatchDraw(canvas);
        if (debugEnabled) {
            debugOverlay.drawStats(canvas, OneWayScrollPaceableRecyclerView.this, false);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (debugEnabled) {
            debugOverlay.modelStat.start();
        }
        super.onMeasure(widthSpec, heightSpec);
        if (debugEnabled) {
            debugOverlay.modelStat.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (debugEnabled) {
            debugOverlay.lineStat.start();
        }
        // When the adapter's consumeClickFlag returns true, the list is moved to row 0 before the
        // children are laid out.
        if (paceAdapter != null && paceAdapter.consumeClickFlag()) {
            setScrollPosition(0);
        }
        super.onLayout(changed, l, t, r, b);
        if (debugEnabled) {
            debugOverlay.lineStat.stop();
        }
    }

    @Override
    public void invalidate() {
        if (debugEnabled) {
            debugOverlay.indexStat.start();
        }
        super.invalidate();
        if (debugEnabled) {
            debugOverlay.indexStat.stop();
        }
    }

    public static OneWayScrollPaceableRecyclerView fromView(View view) {
        // Walks up from the given view to the nearest ancestor of this class; the cast result can
        // be null when there is no such ancestor.
        return (OneWayScrollPaceableRecyclerView) ViewUtils.findAncestor(view, OneWayScrollPaceableRecyclerView.class);
    }

    public void setScrollOffsets(int removedAt, int removedCount) {
        // Needs a FixedColumnTableLayoutManager to have been set, since layoutManager is used
        // without a null check.
        layoutManager.onRowsRemoved(removedAt, removedCount);
    }

    private class DebugOverlay extends UiStatDisplay {
        public DebugOverlay(int color) {
            super(color);
        }

        @Override
        public String describe() {
            // Adds the adapter's page size to the standard statistics text.
            return super.describe() + " inf:" + BaseFixedColumnTableRowAdapter.pageSize;
        }
    }
}
