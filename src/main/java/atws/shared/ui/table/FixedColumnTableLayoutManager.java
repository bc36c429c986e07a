/*
 * Lays out a RecyclerView as a table whose rows share one horizontal offset, so a fixed left
 * column stays put while the rest scrolls sideways, and pins chosen rows as sticky headers at the
 * top. fillLayout is the central pass. onLayoutChildren and scrollVerticallyBy both call it. It
 * scraps every attached view, fetches the sticky rows at or above firstVisibleRow, fills scrolling
 * rows downward and then upward, and finally re-adds the sticky rows on top. Horizontal scrolling
 * only shifts attached children and updates horizontalOffset, which addView and layoutRow then
 * apply to rows attached later. Setters, adapter callbacks and state restore change shared fields
 * such as firstVisibleRow, fixedColumnWidth and the pending flags, and these take effect on the
 * next requested layout.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.OnStateChangedListener;
import atws.shared.util.ViewUtils;
import com.connection.util.DebugLog;
import java.util.ArrayList;
import java.util.List;
import pricing.TradingControl;

public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Notified through notifyScrollListener from a Runnable posted to the RecyclerView's handler,
     * after the running scroll has been stopped.
     */
    public interface OnScrollEndListener {
        /**
         * Called when the accumulated horizontal over-scroll passes the page switch threshold.
         *
         * @param scrollDown <code>true</code> if over-scrolled towards the end
         */
        void onScrollEnd(boolean scrollDown);
    }

    /**
     * When non-null, fillLayout starts it on entry and logs the elapsed milliseconds on a full
     * pass; being static, it is shared by every instance.
     */
    public static DebugLog timer = null;
    // threshold to switch between single column screens per scroll
    private static final float pageSwitchThreshold = (float) (ViewUtils.getDisplayWidth(ComponentLocator.getAppSettings().getContext()) * 0.33);
    /**
     * Subtracted from a sticky row's fixed width when fillLayout derives fixedColumnWidth from it.
     */
    private static final int shadowWidth = ResourceLookup.getDimensionPixels(AppResources.DimenRes.fixed_column_shadow_width);
    /**
     * horizontalOffset must drop below minus this value before updateShadow turns the shadow on;
     * at density 2 the offset must be under -6 px.
     */
    private static final int shadowThreshold = (int) (3 * ViewUtils.getDensity());

    /**
     * Assigned only in onAdapterChanged when the new adapter is a BaseFixedColumnTableRowAdapter;
     * updateStickyHeaders reads its hidden row ids.
     */
    private BaseFixedColumnTableRowAdapter adapter;
    /**
     * Zero means not yet known: fillLayout and layoutRow then take it from the first suitable
     * FixedColumnRowLayout, and invalidateLayout resets it to zero.
     */
    private int fixedColumnWidth;
    private OrientationHelper orientationHelper;
    /**
     * First scrolling row drawn directly under the sticky headers; also the reference point for
     * sticky header lookup and smooth-scroll direction.
     */
    private int firstVisibleRow = 0; // position in adapter
    private int lastVisibleRow = 0; // position in adapter
    /**
     * Starts at 0 and is lowered by every amount shiftChildrenHorizontally applies;
     * computeHorizontalScrollOffset reports its negation, and new rows are placed with this left
     * edge.
     */
    private int horizontalOffset = 0; // decreased by dx
    /**
     * Summed decorated height of the sticky rows from the last fillLayout; rows whose bottom is at
     * or above this y count as hidden behind the headers.
     */
    private int stickyHeadersHeight = 0;
    private OnScrollEndListener scrollListener;
    /**
     * Sums the part of each horizontal dx that snapping could not apply; it is reset to 0 when a
     * step is applied in full or when an end event is raised.
     */
    private int horizontalScrollAccumulator = 0;
    /**
     * Cap on how far one scrollVerticallyBy call moves the children.
     */
    private final int maxScrollStep;
    private boolean scrollToPositionPending = false;
    /**
     * Forces layoutRow to remeasure every row; set by invalidateLayout and cleared near the end of
     * fillLayout.
     */
    private boolean measureOnNextLayout;
    private boolean measureChildren = true;
    private boolean snapEnabled = false;
    private boolean verticalScrollEnabled = false;
    /**
     * Screen width, minus any reduction, used as the width of rows that never scroll horizontally.
     */
    private int viewportWidth;
    /**
     * Number of sticky rows attached by the last fillLayout. They are added after all scrolling
     * rows, so they are the last children, which offsetChildrenVertically relies on to skip them.
     */
    private int stickyHeaderCount = 0;
    /**
     * Length of the unbroken run of sticky positions starting at 0, e.g. positions {0,1,3} give 2;
     * the upper fill and the top clamps never go above this row.
     */
    private int stickyPrefixCount = 0;
    /**
     * Null during a plain layout and true or false during a vertical scroll; it tells
     * updateFirstVisibleRow and fillLayout how to treat sticky positions.
     */
    private Boolean scrollDown = null;
    private boolean restorePending;
    /**
     * True when the adapter has a header. Position 0 is then always sticky, the anchor is the last
     * child, and fixedColumnWidth is not read from the adapter.
     */
    private boolean reversed;
    /**
     * Set by updateStickyHeaders after it corrects firstVisibleRow, so the next fillLayout skips
     * its own shift for a changed header height.
     */
    private boolean adjustAfterLayout = false;
    /**
     * Adapter positions pinned at the top once the list has scrolled to or past them; rebuilt by
     * updateStickyHeaders.
     */
    private List<Integer> stickyHeaderPositions = new ArrayList<>();

    public FixedColumnTableLayoutManager(Context context, int scrollStep) {
        super();
        maxScrollStep = scrollStep;
        viewportWidth = ViewUtils.getScreenWidth(context);
        setMeasurementCacheEnabled(true);
        // With auto-measure off, the RecyclerView sizes itself from its own measure spec rather
        // than by laying out children first.
        setAutoMeasureEnabled(false);
    }

    public int getFirstVisibleRow() {
        return firstVisibleRow;
    }

    public int getLastVisibleRow() {
        return lastVisibleRow;
    }

    public void setScrollListener(OnScrollEndListener listener) {
        scrollListener = listener;
    }

    public void setSnapEnabled(boolean enabled) {
        snapEnabled = enabled;
    }

    public void setVerticalScrollEnabled(boolean scrollEnabled) {
        verticalScrollEnabled = scrollEnabled;
    }

    /**
     * Drops any over-scroll collected toward a page switch, so the next switch needs the full
     * threshold again.
     */
    public void resetScrollAccumulator() {
        horizontalScrollAccumulator = 0;
    }

    /**
     * Narrows the width given to full-width rows, e.g. a 1080 px screen with a reduction of 120
     * gives 960.
     */
    public FixedColumnTableLayoutManager(Context context, int scrollStep, int widthReduction) {
        this(context, scrollStep);
        viewportWidth -= widthReduction;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hook for subclasses: when it returns true, fillLayout leaves a gap below the last row
     * instead of pushing the rows down to close it.
     */
    protected boolean canMoveRowsDown() {
        return false;
    }

    /**
     * Always reports scrollable; whether anything moves is decided by snapEnabled in
     * scrollHorizontallyBy.
     */
    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    /**
     * Always reports scrollable; scrollVerticallyBy consumes nothing unless verticalScrollEnabled
     * is set.
     */
    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A null direction marks a plain layout, so fillLayout steps past sticky positions at
        // firstVisibleRow and compensates for a changed header height.
        scrollDown = null;
        fillLayout(recycler, measureChildren);
        // Created only after the first fill; the vertical scrollbar computations hand it to
        // ScrollComputer.
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createOrientationHelper(this, RecyclerView.VERTICAL);
        }
    }

    /**
     * Save and restore the first visible row and the horizontal offset.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Only the row and the offset are kept; sticky headers and column widths are rebuilt by
        // the next layout.
        Bundle bundle = new Bundle();
        bundle.putInt("first_visible_row", firstVisibleRow);
        bundle.putInt("horizontal_offset", horizontalOffset);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            firstVisibleRow = bundle.getInt("first_visible_row");
            horizontalOffset = bundle.getInt("horizontal_offset");
            // Makes the next fillLayout call alignRightEdge, so a restored offset that would leave
            // blank space on the right is pulled back.
            restorePending = true;
            requestLayout();
        }
    }

    /**
     * Without snapping it reports all of dx as consumed but moves nothing. With snapping it shifts
     * the attached rows by an amount clamped against the anchor row's edges, and adds the part it
     * could not apply to the over-scroll accumulator.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled;

        if (snapEnabled) {
            View child = findAnchorView();

            // restrict delta so the widest row keeps its left/right edge within the screen
            int nxt;
            // Toward the start, with anchor left -20 and dx -30, left becomes 10 and nxt becomes
            // -20, so the row stops with its left edge at 0. Toward the end, with width 1000,
            // anchor right 1040 and dx 60, nxt is 40, so the right edge stops at the view's edge.
            if (child != null) {
                if (dx < 0) {
                    int left = getDecoratedLeft(child) - dx;
                    nxt = getDecoratedLeft(child) - Math.min(left, 0);
                } else {
                    int right = getDecoratedRight(child) - dx;
                    nxt = getDecoratedRight(child) - Math.max(right, getWidth());
                }
            } else {
                nxt = 0;
            }

            shiftChildrenHorizontally(nxt);
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                updateShadow(view);
            }

            scrolled = nxt;
            // Continuing the second example, dx 60 against 40 applied adds 20 to the accumulator;
            // a step applied in full clears it.
            horizontalScrollAccumulator = scrolled != dx ? (horizontalScrollAccumulator + dx - scrolled) : 0;

            Boolean scrollEnd = null;
            // A positive total means the over-scroll went toward the end, which is reported as
            // scrollDown true.
            if (horizontalScrollAccumulator > pageSwitchThreshold) {
                scrollEnd = true;
            } else if (horizontalScrollAccumulator < -pageSwitchThreshold) {
                scrollEnd = false;
            }

            if (scrollEnd != null) {
                // schedule scroll end event for the next loop
                // but breaking current scroll operation
                // so they won't overlap
                horizontalScrollAccumulator = 0;
                View v = getChildAt(0);
                if (v != null) {
                    // The cast requires the host RecyclerView to be a
                    // OneWayScrollPaceableRecyclerView.
                    final OneWayScrollPaceableRecyclerView rv = (OneWayScrollPaceableRecyclerView) v.getParent();
                    // While a fling is settling no event is posted, and the accumulator has
                    // already been cleared, so that over-scroll is dropped.
                    if (rv.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        // Until the posted Runnable runs, snapping is off, so horizontal steps in
                        // between return dx without moving any row.
                        snapEnabled = false;
                        final Boolean scrollEndF = scrollEnd;
                        Handler handler = rv.getHandler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // we immediately pause scroll
                                rv.stopScroll();
                                notifyScrollListener(scrollEndF);
                                snapEnabled = true;
                            }
                        });
                        // Reporting 0 consumed ends this scroll step before the posted event runs.
                        return 0;
                    }
                }
            }
        } else {
            scrolled = dx;
        }

        return scrolled;
    }

    /**
     * Moves each attached row left by nxt and lowers horizontalOffset by the same amount.
     * Screen-width rows and fixed-only rows stay in place. Other FixedColumnRowLayout rows get
     * scrollFixedChildren(nxt) before the whole row is offset.
     */
    private void shiftChildrenHorizontally(int nxt) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FixedColumnScreenWidthRowLayout) continue;
            boolean logicalChild = true;
            if (child instanceof FixedColumnRowLayout) {
                FixedColumnRowLayout scrollChild = (FixedColumnRowLayout) child;
                logicalChild = !scrollChild.isFixedOnly();
                // scroll fixed views only since scrollable
                // will be offset by the table
                if (logicalChild) {
                    scrollChild.scrollFixedChildren(nxt);
                }
            }
            if (logicalChild) {
                child.offsetLeftAndRight(-nxt);
            }
        }

        horizontalOffset -= nxt;
    }

    /**
     * Returns dy after clamping at the ends of the list. Children move by dy capped at
     * maxScrollStep, so the returned value can exceed the movement: with a cap of 50 and dy 120,
     * rows move 50 but 120 is reported.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (verticalScrollEnabled) {

            if (dy > 0) {
                scrollDown = true;
                int childCount = getChildCount();
                int itemCount = getItemCount();
                // This holds when the rows from firstVisibleRow onward are all attached, e.g. 10
                // children, first row 25, 2 sticky rows and 33 items. The scroll is then limited
                // to what remains below: a bottom row at 1250 in a 1200 high view allows 50.
                if (childCount + firstVisibleRow - stickyHeaderCount >= itemCount) {
                    View bottomView = findBottomView();
                    if (bottomView != null) {
                        int bottom = bottomView.getBottom() - getHeight();
                        dy = bottom <= 0 ? 0 : Math.min(bottom, dy);
                    } else {
                        dy = 0;
                    }
                }
            } else {
                scrollDown = false;
                // At or above the leading sticky block, upward scroll stops when the top row
                // reaches the header bottom: top 80, headers 100 and dy -50 give max(-20, -50) =
                // -20.
                if (firstVisibleRow <= stickyPrefixCount) {
                    View view = findTopView();
                    if (view != null) {
                        dy = Math.max(view.getTop() - stickyHeadersHeight, dy);
                    } else {
                        dy = 0;
                    }
                }
            }

            int step = dy;
            if (dy > maxScrollStep) {
                step = maxScrollStep;
            } else if (dy < -maxScrollStep) {
                step = -maxScrollStep;
            }

            if (step != 0) {
                // Sticky rows are left in place; they are the last stickyHeaderCount children.
                offsetChildrenVertically(-step, true);
                updateFirstVisibleRow();
                // The rows are remeasured only when the set of sticky headers above the new first
                // row has changed.
                boolean refill = getStickyHeadersUpTo(firstVisibleRow).size() != stickyHeaderCount;
                fillLayout(recycler, refill);
            }
        } else {
            dy = 0;
        }

        return dy;
    }

    /**
     * With ignoreHeaders, the last stickyHeaderCount children are skipped, which are the sticky
     * rows that fillLayout appends after all scrolling rows.
     */
    private void offsetChildrenVertically(int dy, boolean ignoreHeaders) {
        int childCount = getChildCount();
        int limit = ignoreHeaders ? stickyHeaderCount : 0;
        for (int i = childCount - 1 - limit; i >= 0; i--) {
            View view = getChildAt(i);
            view.offsetTopAndBottom(dy);
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Vertical scrollbar values use smooth pixel estimates over the rows between the top and
        // bottom views, with no reverse layout.
        return getChildCount() == 0 ? 0 : ScrollComputer.computeOffset(state, orientationHelper, findTopView(), findBottomView(), this, true, false);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : ScrollComputer.computeExtent(state, orientationHelper, findTopView(), findBottomView(), this, true);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : ScrollComputer.computeRange(state, orientationHelper, findTopView(), findBottomView(), this, true);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        // Offset grows as content moves left, e.g. horizontalOffset -250 reports 250.
        return -horizontalOffset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        // The visible scrollable part excludes the fixed column.
        return getWidth() - fixedColumnWidth;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        // Range comes from the anchor row: its own horizontal range for a FixedColumnRowLayout,
        // otherwise its width, and 0 with no children.
        View anchor = findAnchorView();
        return anchor != null ? (anchor instanceof FixedColumnRowLayout ? ((FixedColumnRowLayout) anchor).getHorizontalScrollRange() : anchor.getWidth()) : 0;
    }

    /**
     * Out-of-range positions are ignored; a valid one takes effect on the layout it requests.
     */
    public void setFirstVisibleRow(int top) {
        if (top < getItemCount() && top >= 0) {
            firstVisibleRow = top;
            scrollToPositionPending = true;
            requestLayout();
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Every view is removed because its position and type belong to the previous adapter.
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            adapter = (BaseFixedColumnTableRowAdapter) newAdapter;
            reversed = adapter.hasHeader();
            // For header adapters the width is not read here and is learned from rows during
            // layout.
            if (!reversed) {
                // case for base model
                fixedColumnWidth = adapter.getFixedColumnWidth(adapter.getTableModel());
            }
            stickyHeaderCount = 0; // views removed from previous adapter
            if (reversed) {
                // Row 0 is always sticky for such adapters, so the first scrolling row starts at
                // 1.
                firstVisibleRow = 1;
            }
        }
        updateStickyHeaders();
    }

    /**
     * Takes the topmost row below the headers and, while scrolling, steps over sticky positions in
     * the scroll direction. It then moves back one row if that row starts below the headers,
     * leaving a gap: headers 100 high and a top row at position 7 starting at 130 give 6. The
     * result is never below stickyPrefixCount.
     */
    private void updateFirstVisibleRow() {
        View topView = findTopView();
        if (topView != null) {
            int position = getPosition(topView);
            List<Integer> stickyItems = getStickyHeadersUpTo(firstVisibleRow);
            while(stickyItems.contains(position) && this.scrollDown != null) {
                if (this.scrollDown) {
                    position++;
                } else {
                    position--;
                }
            }
            // if top item is partially visible choose previous one
            if (topView.getTop() > stickyHeadersHeight) {
                position--;
            }

            // top and sticky headers intersect
            if (position < stickyPrefixCount) {
                // first rollback to top position
                position = stickyPrefixCount;
            }

            firstVisibleRow = position;
        }
    }

    /**
     * Picks the child that starts above the bottom edge and reaches lowest; null when there are no
     * children.
     */
    private View findBottomView() {
        int height = getHeight();
        View result = null;

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view.getTop() < height && (result == null || result.getBottom() < view.getBottom())) {
                result = view;
            }
        }

        return result;
    }

    /**
     * Picks the child with the smallest top among those ending below the sticky area, preferring
     * the taller on a tie. Sticky rows stacked from 0 end at or above stickyHeadersHeight and are
     * not counted.
     */
    private View findTopView() {
        View result = null;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getBottom() > stickyHeadersHeight && (result == null || result.getTop() > view.getTop() || (result.getTop() == view.getTop() && result.getBottom() < view.getBottom()))) {
                result = view;
            }
        }

        return result;
    }

    /**
     * When reversed, uses the last child, which is the last sticky row appended. Otherwise it uses
     * the widest child that is not GONE. The result is null with no children.
     */
    private View findAnchorView() {
        View result = null;
        int width = 0;
        int childCount = getChildCount();

        if (reversed) {
            result = getChildAt(childCount - 1);
        } else {
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                if (view.getVisibility() != View.GONE) {
                    // find row with max width
                    int w = view.getWidth();
                    if (w > width) {
                        result = view;
                        width = w;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lay out rows that fit in the screen. May retry if model is changed concurrently.
     */
    private void fillLayout(RecyclerView.Recycler recycler, boolean measure) {
        if (timer != null) {
            timer.start();
        }

        // Positions are recorded before scrapping to decide later which rows are new. The defaults
        // MAX_VALUE and 0 make every row count as new when nothing was attached.
        View top = findTopView();
        View bottom = findBottomView();
        int topPosition = top == null ? Integer.MAX_VALUE : getPosition(top);
        int bottomPosition = bottom == null ? 0 : getPosition(bottom);

        // Scrolling rows are re-laid starting from the current top of the topmost row, so a
        // relayout does not jump.
        int m_top = 0;
        if (top != null) {
            m_top = getDecoratedTop(top);
        }

        // Every attached view goes to scrap; views fetched again are reused, and whatever is left
        // is recycled at the end.
        detachAndScrapAttachedViews(recycler);

        int width, lastBottom = 0, height = 0;
        List<Integer> stickyHeaders = getStickyHeadersUpTo(firstVisibleRow);

        stickyHeaderCount = stickyHeaders.size();
        List<View> stickyRows = new ArrayList<>();
        boolean fixedWidthChanged = false;

        // Sticky rows are fetched and measured first but added only after the scrolling rows, so
        // they end up last and drawn on top.
        for (Integer static_position : stickyHeaders) {
            View child;
            try {
                child = recycler.getViewForPosition(static_position);
            } catch (IndexOutOfBoundsException ex) {
                LogUtils.logFailure(ex.getMessage());
                requestLayout();
                return;
            }

            if (measure) {
                // A known fixed width is pushed into rows that have none before they are measured.
                if (child instanceof FixedColumnRowLayout && fixedColumnWidth > 0) {
                    FixedColumnRowLayout row = (FixedColumnRowLayout) child;
                    if (row.getFixedWidth() == 0) {
                        row.setContentOffset(fixedColumnWidth);
                    }
                }
                measureChildWithMargins(child, 0, 0);
            }
            height = getDecoratedMeasuredHeight(child);
            lastBottom += height;

            // The first sticky FixedColumnRowLayout sets the width, less the shadow;
            // fixedWidthChanged makes the sticky rows measure again once added.
            if (fixedColumnWidth == 0) {
                if (child instanceof FixedColumnRowLayout) {
                    width = ((FixedColumnRowLayout) child).getFixedWidth();
                    fixedColumnWidth = width - shadowWidth;
                    fixedWidthChanged = true;
                }
            }
            stickyRows.add(child);
        }

        // On a plain layout, not reversed, a change in header height moves the rows by the
        // difference, e.g. headers growing from 100 to 150 push the first row down 50.
        if (scrollDown == null && !reversed && lastBottom != stickyHeadersHeight && !adjustAfterLayout) {
            m_top += (lastBottom - stickyHeadersHeight);
        }
        adjustAfterLayout = false;

        stickyHeadersHeight = lastBottom;
        // empty recycler view
        if (top == null) {
            // With nothing attached, filling starts right under the sticky headers.
            m_top = lastBottom;
        }
        int itemCount = getItemCount();
        int lastBottomRow = lastVisibleRow;

        // skip sticky headers only when not scrolling
        if (scrollDown == null) {
            // Steps past positions in the sticky list computed above, e.g. sticky {0,3} and first
            // row 0 give 1.
            while (stickyHeaders.contains(firstVisibleRow)) {
                firstVisibleRow++;
            }
        }
        int height_f = getHeight();

        // When rows were removed so that firstVisibleRow is past the end, it falls back to the
        // last row, unless only sticky rows remain.
        if (firstVisibleRow >= itemCount) {
            boolean logFailures = TradingControl.isLoginPending();
            if (logFailures) {
                LogUtils.logFailure(" all visible rows removed at once: m_firstVisibleRow=" + firstVisibleRow + "; itemCount=" + itemCount);
            }
            if (itemCount > stickyHeaders.size()) { // NOT an empty screen
                // keep at least the last row visible
                firstVisibleRow = itemCount - 1;
                if (logFailures) {
                    LogUtils.logFailure("  make at least one last row visible on the screen: set m_firstVisibleRow to " + firstVisibleRow);
                }
            }
        }

        // lay out children below first visible row
        int upperAdapterPosition = firstVisibleRow;
        while (m_top < height_f && upperAdapterPosition < itemCount) {
            // rows that were already on screen are re-measured only when required
            boolean measureRow = measure || upperAdapterPosition - 1 >= bottomPosition || upperAdapterPosition <= topPosition;
            try {
                m_top = layoutRow(recycler, upperAdapterPosition, m_top, measureRow);
                lastBottomRow = upperAdapterPosition;
                upperAdapterPosition++;
            } catch (IndexOutOfBoundsException ex) {
                // A position that vanished mid-fill restarts the list from the top on the next
                // layout.
                LogUtils.logFailure(ex.getMessage());
                firstVisibleRow = 0;
                requestLayout();
                return;
            }
        }
        if (lastBottomRow != lastVisibleRow) {
            lastVisibleRow = lastBottomRow;
        }

        // lay out empty space at the end if needed
        View view = findBottomView();
        if (view != null) {
            int lastRowBottom = getDecoratedBottom(view);
            int j = getPosition(view);

            // When the last item ends above the bottom, rows are pushed down by the gap, e.g. a
            // bottom of 900 in a 1200 high view gives dy 300; the upward fill below then adds rows
            // above.
            if (lastRowBottom < height_f && j >= itemCount - 1) {
                boolean logFailures = TradingControl.isLoginPending();
                if (logFailures) {
                    if (firstVisibleRow > 0) { // this is not a top of the table
                        LogUtils.logFailure(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                        LogUtils.logFailure("  lastBottom=" + lastRowBottom + "; height=" + height_f + "; m_firstVisibleRow=" + firstVisibleRow + "; m_stickyHeadersOnScreen=" + stickyHeaderCount);
                    }
                }
                // move all rows lower by empty area height
                if (firstVisibleRow > stickyHeaderCount) {
                    int dy = -lastRowBottom + height_f;
                    if (logFailures) {
                        LogUtils.logFailure("   move all rows down: dy=" + dy);
                    }
                    if (!canMoveRowsDown()) {
                        offsetChildrenVertically(dy, false);
                    }
                }
            }
        }

        scrollToPositionPending = false;

        // add as many rows above as possible if scrolling up
        View topView = findTopView();
        // Adds rows above while a gap shows under the headers. layoutRow places the first visible
        // row so that it ends at the given top and appends it, so it becomes the last child.
        while (topView != null && getDecoratedTop(topView) > stickyHeadersHeight && firstVisibleRow > stickyPrefixCount) {
            --firstVisibleRow;
            layoutRow(recycler, firstVisibleRow, getDecoratedTop(topView), true);
            topView = getChildAt(getChildCount() - 1);
        }

        // bounds check
        if (topView != null && getDecoratedTop(topView) > stickyHeadersHeight) {
            if (firstVisibleRow <= stickyPrefixCount) {
                offsetChildrenVertically(-getDecoratedTop(topView) + stickyHeadersHeight, false);
            }
        }

        // Sticky rows are stacked from y 0. When measure is false they are not laid out again and
        // keep their previous bounds.
        int m_top_tmp = 0;
        for (View view2 : stickyRows) {
            addView(view2);
            updateShadow(view2);
            if (fixedWidthChanged) {
                view2.measure(0, 0);
            }
            if (measure) {
                // This local shadows the field: fixed rows get 0, other rows the current offset.
                int horizontalOffset = 0;
                boolean fixedRow = view2 instanceof FixedColumnScreenWidthRowLayout || (view2 instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) view2).isFixedOnly());
                if (!fixedRow) {
                    horizontalOffset = this.horizontalOffset;
                }
                int left = horizontalOffset;
                int right = left + (fixedRow ? viewportWidth : getDecoratedMeasuredWidth(view2));
                int h = getDecoratedMeasuredHeight(view2);
                layoutDecorated(view2, left, m_top_tmp, right, m_top_tmp + h);
                m_top_tmp += h;
            }
        }
        measureOnNextLayout = false;

        // Runs only after a state restore; it clears restorePending.
        if (restorePending) {
            alignRightEdge();
        }

        // release all views still attached to scrap
        List<RecyclerView.ViewHolder> clearlist = recycler.getScrapList();
        if (!clearlist.isEmpty()) {
            for (int i = clearlist.size() - 1; i >= 0; i--) {
                RecyclerView.ViewHolder viewHolder = clearlist.get(i);
                View v = viewHolder.itemView;
                recycler.recycleView(v);
            }
        }
        if (timer != null) {
            LogUtils.logFailure("fill in " + (timer.elapsedNanos()) / 1000000L + "ms");
        }
    }

    /**
     * Finds the rightmost content edge among the children and, if that edge leaves space on the
     * right while content is shifted left, moves rows right by the smaller amount. With width
     * 1000, range 900 and offset -250, the rows shift by 100 and the offset becomes -150.
     */
    private void alignRightEdge() {
        int horizontalRange = 0;

        // find right edge of layout range
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int gap = -1;
                View child = getChildAt(i);
                if (child instanceof FixedColumnRowLayout) {
                    FixedColumnRowLayout layout = (FixedColumnRowLayout) child;
                    gap = layout.getScrollableRight();
                    if (gap > 0)
                        gap += child.getLeft();
                } else {
                    gap = child.getRight();
                }

                horizontalRange = Math.max(horizontalRange, gap);
            }

            if (horizontalRange > 0) {
                int width = getWidth();
                int delta = width - horizontalRange;
                if (delta > 0 && horizontalOffset < 0) {
                    delta = -Math.min(delta, -horizontalOffset);
                    shiftChildrenHorizontally(delta);
                }
            }
        }

        restorePending = false;
    }

    /**
     * Appends the row and returns its bottom, which is the top for the next row. The computed
     * width is a right edge. Non-fixed rows always reach the viewport's right edge: offset -200,
     * measured 800 and viewport 1080 give a right of 1080. When measure is false the row keeps its
     * old bounds.
     */
    private int layoutRow(RecyclerView.Recycler recycler, int position, int m_top, boolean measure) {
        int width;
        int drawTop;

        View child = recycler.getViewForPosition(position);
        addView(child);
        if (measure || measureOnNextLayout) {
            measureChildWithMargins(child, 0, 0);
        }

        updateShadow(child);
        // The width is learned from the first ordinary row; header and selected-row types are
        // skipped.
        if (fixedColumnWidth == 0) {
            switch (getItemViewType(child)) {
                case BaseFixedColumnTableRowAdapter.HEADER_VIEW_TYPE:
                case BaseFixedColumnTableRowAdapter.ROW_SELECTED_VIEW_TYPE:
                    // skip this case
                    break;
                default:
                    if (child instanceof FixedColumnRowLayout) {
                        FixedColumnRowLayout row = (FixedColumnRowLayout) child;
                        fixedColumnWidth = row.getFixedWidth();
                    }
                    break;
            }
        }

        int left = 0;
        boolean fixedRow = child instanceof FixedColumnScreenWidthRowLayout
                || (child instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) child).isFixedOnly());
        if (!fixedRow) {
            left = horizontalOffset;
        }

        width = left + (fixedRow ? viewportWidth : Math.max(getDecoratedMeasuredWidth(child), viewportWidth - left));
        int height = getDecoratedMeasuredHeight(child);
        drawTop = m_top;
        int drawBottom = m_top + height;

        // first visible row below the sticky headers ends at the given top
        if (position == firstVisibleRow && m_top > stickyHeadersHeight) {
            drawTop = m_top - height;
            drawBottom = m_top;
        }

        if (measure) {
            layoutDecorated(child, left, drawTop, width, drawBottom);
        }

        return drawBottom;
    }

    /**
     * Every attached FixedColumnRowLayout receives the current offset, fixed width and screen
     * width, so rows attached after a scroll line up with the rest.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        if (child instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout row = (FixedColumnRowLayout) child;
            row.setScrollOffset(horizontalOffset);
            row.setContentOffset(fixedColumnWidth);
            row.setScreenWidth(getWidth());
        }
        if (child instanceof FixedColumnScreenWidthRowLayout) {
            child.getLayoutParams().width = viewportWidth;
        }
    }

    private void notifyScrollListener(boolean scrollEnd) {
        if (scrollListener != null) {
            scrollListener.onScrollEnd(scrollEnd);
        }
    }

    /**
     * The shadow turns on once content has moved left by more than the threshold.
     */
    private void updateShadow(View view) {
        // render shadow of visible children
        if (view instanceof OnStateChangedListener) {
            ((OnStateChangedListener) view).onStateChanged(horizontalOffset < -shadowThreshold);
        }
    }

    /**
     * Requests no layout itself; the reset width and forced measuring apply on the next pass.
     */
    public void invalidateLayout(boolean resetHorizontalOffset) {
        measureOnNextLayout = true;
        fixedColumnWidth = 0;
        if (resetHorizontalOffset) {
            horizontalOffset = 0;
        }
    }

    public void setMeasureChildren(boolean measure) {
        measureChildren = measure;
    }

    /**
     * Gives only a vertical direction relative to firstVisibleRow, or null when nothing is
     * attached.
     */
    private PointF computeScrollVector(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        final int direction = targetPosition < firstVisibleRow ? -1 : 1;

        return new PointF(0, direction);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return computeScrollVector(targetPosition);
            }
        };

        // The position is shifted by the leading sticky block, e.g. a prefix of 1 and position 5
        // target adapter row 6.
        linearSmoothScroller.setTargetPosition(stickyPrefixCount + position);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Only rows removed above the first visible row shift it. With first row 10, removing 4 rows
     * starting at 4 gives 6. Removing 5 rows starting at 8 counts only rows 8 and 9 and gives 8.
     * No layout is requested.
     */
    public void onRowsRemoved(int positionStart, int itemCount) {
        if (positionStart < firstVisibleRow) {
            int rowsRemoved = itemCount;
            // count only rows removed above first visible row
            if (positionStart + itemCount - 1 >= firstVisibleRow) {
                rowsRemoved = itemCount - (positionStart + itemCount - 1 - firstVisibleRow + 1);
            }

            firstVisibleRow = Math.max(firstVisibleRow - rowsRemoved, 0);
        }
    }

    /**
     * Rebuilds the sticky list from the header flag and the adapter's hidden rows. It then
     * recomputes the leading block and moves firstVisibleRow back by the drop in sticky count,
     * e.g. from 3 to 1 moves it up by 2, before requesting layout.
     */
    public void updateStickyHeaders() {
        stickyHeaderPositions.clear();
        if (reversed) {
            stickyHeaderPositions.add(0);
        }
        List<Integer> headers = adapter.getHiddenRowIds();
        if (headers != null) {
            stickyHeaderPositions.addAll(headers);
        }

        stickyPrefixCount = 0;
        // Counts up from 0 while each index is sticky, e.g. {0,1,3} gives 2.
        while (stickyPrefixCount < stickyHeaderPositions.size() && stickyHeaderPositions.contains(stickyPrefixCount)) {
            stickyPrefixCount++;
        }

        int newPos = getStickyHeadersUpTo(firstVisibleRow).size();
        if (stickyHeaderCount >= newPos) {
            int delta = stickyHeaderCount - newPos;
            firstVisibleRow -= delta;
            adjustAfterLayout = true;
        }
        requestLayout();
    }

    /**
     * Positions at or below the given row, in list order; duplicates in the list are kept.
     */
    private List<Integer> getStickyHeadersUpTo(int lastStickTo) {
        ArrayList<Integer> headers = new ArrayList<>();
        for (Integer pos : stickyHeaderPositions) {
            if (pos <= lastStickTo) {
                headers.add(pos);
            }
        }

        return headers;
    }

    // Scrollbar offset, extent and range computations
    private static class ScrollComputer {
        /**
         * Average row height over the laid rows times the first position, plus how far the top row
         * sits above the start. Rows 10 to 19 spanning 1000 px with the top row at -30 give 10 ×
         * 100 + 30 = 1030.
         */
        static int computeOffset(RecyclerView.State state, OrientationHelper helper, View anchor, View bottomView,
                             RecyclerView.LayoutManager manager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
            int result = 0;
            int itemCount = state.getItemCount();
            if (manager.getChildCount() != 0 && itemCount != 0 && anchor != null && bottomView != null) {
                int minPosition = Math.min(manager.getPosition(anchor), manager.getPosition(bottomView));
                int maxPosition = Math.max(manager.getPosition(anchor), manager.getPosition(bottomView));
                int firstVisibleChildPosition = reverseLayout ? Math.max(0, itemCount - maxPosition - 1) : Math.max(0, minPosition);

                if (smoothScrollbarEnabled) {
                    int scrolled = Math.round(firstVisibleChildPosition * ((float) Math.abs(helper.getDecoratedEnd(bottomView) - helper.getDecoratedStart(anchor)) / (Math.abs(manager.getPosition(anchor) - manager.getPosition(bottomView)) + 1)) + (helper.getStartAfterPadding() - helper.getDecoratedStart(anchor)));
                    result = scrolled;
                } else {
                    result = firstVisibleChildPosition;
                }
            }

            return result;
        }

        /**
         * Pixel span from the top row's start to the bottom row's end, capped at the total space.
         */
        static int computeExtent(RecyclerView.State state, OrientationHelper helper, View anchor, View bottomView, RecyclerView.LayoutManager manager, boolean smoothScrollbarEnabled) {
            int result = 0;
            if (manager.getChildCount() == 0 || state.getItemCount() == 0 || anchor == null || bottomView == null) {
                return 0;
            } else if (!smoothScrollbarEnabled) {
                result = Math.abs(manager.getPosition(anchor) - manager.getPosition(bottomView)) + 1;
            } else {
                final int extend = helper.getDecoratedEnd(bottomView) - helper.getDecoratedStart(anchor);
                result = Math.min(helper.getTotalSpace(), extend);
            }

            return result;
        }

        /**
         * Average laid row height times the item count, e.g. 100 px per row and 50 items give
         * 5000; without smooth scrollbars it is the item count.
         */
        static int computeRange(RecyclerView.State state, OrientationHelper helper, View anchor, View bottomView, RecyclerView.LayoutManager manager, boolean smoothScrollbarEnabled) {
            int itemCount = state.getItemCount();
            if (manager.getChildCount() != 0 && itemCount != 0 && anchor != null && bottomView != null) {
                if (smoothScrollbarEnabled) {
                    int extend = helper.getDecoratedEnd(bottomView) - helper.getDecoratedStart(anchor);
                    int laidRange = Math.abs(manager.getPosition(anchor) - manager.getPosition(bottomView)) + 1;
                    return (int) ((float) extend / laidRange * itemCount);
                }
            } else {
                return 0;
            }

            return itemCount;
        }
    }
}
