package atws.activity.quotes.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import atws.app.R;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.DeleteColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;

import java.util.ArrayList;

/**
 * List view whose rows can be dragged to a new position and toggled for deletion; drag state lives
 * in the fields below and is reset when the drag view is removed.
 */
public class ListEditorView<RowType extends Row> extends ListView {

    private RowSelectionListener rowSelectionListener;

    // Custom list view for rearranging tabs.
    // Start dragging after a long press.
    private Handler handler;

    private int downX;
    private int downY;
    private int downRawY;
    private boolean longPressTriggered = false;
    private Rect hitRect = new Rect();

    private int originalPosition;
    private int touchSlop;
    private int touchOffsetTop;
    private int touchOffsetBottom;

    // The dragging view and its touch offset from the list view
    private View dragView;
    private Bitmap dragBitmap;
    private int dragOffsetY;
    private WindowManager.LayoutParams dragLayoutParams;
    private WindowManager windowManager;
    private int dragBackgroundColor;

    // The position to which the view is being dragged to
    private int dragPosition;

    // The upper and lower positions at which scrolling should occur
    private int upperScrollBound;
    private int lowerScrollBound;

    private int listHeight;

    //
    // ListEditorView constructors
    //
    public ListEditorView(Context context){
        super(context);
        initView(context);
    }

    public ListEditorView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView(context);
    }

    public ListEditorView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView(context);
    }

    public ListEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Initialize an inflated ListEditorView with a context
     * @param context The context to initialize with
     */
    private void initView(Context context){
        setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handler = new Handler();
        dragBackgroundColor = ViewUtils.getThemeColor(this, R.attr.table_header_bg);
        // A tap on a row checks or unchecks it.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleRowSelection(position);
            }
        });
    }

    private ArrayRowTableAdapter<RowType> adapter;

    public void setAdapter(ArrayRowTableAdapter<RowType> adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    /*
    Marks the long press as triggered once the long-press timeout elapses.
     */
    private Runnable longPressRunnable = new Runnable() {
        public void run() {
            longPressTriggered = true;
        }
    };


    public void setRowSelectionListener(RowSelectionListener listener) {
        rowSelectionListener = listener;
    }


    /**
     * Initiate a drag drop
     *
     * @param x Used to determine the position being dragged over
     * @param y Used to determine the position being dragged over
     * @param rawY Used to initialize the dragged view in the correct location
     */
    private void startDrag(int x, int y, int rawY) {
        int itemNum = pointToPosition(x, y);
        if (itemNum == AdapterView.INVALID_POSITION) {
            longPressTriggered = false;
            return;
        }

        // pointToPosition returns an adapter position, so subtract the first visible position to
        // get the child index; a header row would not be a ViewGroup and would fail this cast.
        final ViewGroup targetView = (ViewGroup) getChildAt(itemNum - getFirstVisiblePosition());

        touchOffsetTop = y - targetView.getTop();
        touchOffsetBottom = targetView.getBottom()-y;
        // Difference between screen and list coordinates, used to place the floating window in
        // screen space.
        dragOffsetY = rawY - y;

        // The cache is destroyed before reading it so the snapshot reflects the row as it looks
        // now, not a stale earlier rendering.
        targetView.setDrawingCacheEnabled(true);
        targetView.destroyDrawingCache();
        // The cached bitmap is copied because the drawing cache can be recycled or rebuilt while
        // the drag view still shows it.
        Bitmap draggedBitmap = Bitmap.createBitmap(targetView.getDrawingCache());

        createDragView(draggedBitmap, y);

        dragPosition = itemNum;
        originalPosition = dragPosition;

        listHeight = getHeight();
        final int scrollSlopHeight = touchSlop;
        // Scrolling up starts above the touch point minus the slop or the top third, whichever is
        // lower, so a drag begun near the top does not scroll at once. Example: height 900, y 100,
        // slop 24 gives min(76, 300) = 76.
        upperScrollBound = Math.min(y - scrollSlopHeight, listHeight / 3);
        // Mirror of the upper bound: height 900, y 800, slop 24 gives max(824, 600) = 824.
        lowerScrollBound = Math.max(y + scrollSlopHeight, listHeight * 2 / 3);

        // Cleared so the next touch event does not start a second drag over the first.
        longPressTriggered = false;
    }

    protected boolean isOnDragHandle(ViewGroup select, int x, int y) {
        final View dragHandle = select.findViewById(R.id.ImageButtonRearrange);

        if (dragHandle != null) {
            dragHandle.getHitRect(hitRect);
        }
        // Only the x range of the handle is checked; y is assumed to fall within the row already
        // hit.
        return dragHandle != null && x < hitRect.right && x > hitRect.left;
    }

    /**
     * A "to" of -1 means the end of the list. If the last row is selected and the target reaches
     * it, the target moves back one so the row is placed before it.
     */
    protected void moveRowToEnd(int from, int to) {

        ArrayList<RowType> rows = adapter.getRowList();
        int n = rows.size();
        // Throws on an empty row list.
        boolean lastSelected = rows.get(n-1).isSelected();

        // getCount() still return count of elements of initial table. so we should substract number of headers and footers.
        int lastPosition = to == -1 ? getCount() - getFooterViewsCount() - getHeaderViewsCount() : to;
        if (lastSelected && lastPosition >= (--n)) lastPosition--;
        ArrayRowTableAdapter.moveRow(rows, from, lastPosition);
        adapter.notifyPaced();
    }

    /**
     * Hook run on each change of drag target before dragPosition is updated; it does nothing here.
     */
    protected void onRowMoved(int from, int to) {

    }

    protected void toggleRowSelection(int position) {
        DeleteColumn.Deletable row = (DeleteColumn.Deletable) adapter.getRow(position);
        row.setDeleteChecked(!row.isDeleteChecked());
        if (rowSelectionListener != null) rowSelectionListener.onRowSelectionChanged();

        adapter.notifyDataSetChanged();
    }


    /**
     * Triggered during a touch event. We begin dragging if... <br>
     * 1. There was a long press event <br>
     * 2. Our dragging view exists <code>(dragView != null)</code>
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal;
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // The long press is acted on with the coordinates saved at ACTION_DOWN, so the row under
        // the original touch is dragged, not the row under the current finger.
        if (longPressTriggered) {
            startDrag(downX, downY, downRawY);
        }

        // Dragging, consume event altogether
        if (dragView != null) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    moveDragView(x, y);
                    int newPos = getPositionForY(y);
                    // On DOWN, a point outside any row keeps the previous target; on MOVE, the
                    // negative position is passed through.
                    if (newPos < 0 && action != MotionEvent.ACTION_MOVE)
                        break;
                    if (action == MotionEvent.ACTION_DOWN || newPos != dragPosition) {
                        // Call drag callback first
                        onRowMoved(dragPosition, newPos);

                        // Set new drag position
                        dragPosition = newPos;

                        // Refresh list/row visibility
                        updateRowVisibility();
                    }
                    // Once the finger leaves the start area, the bounds fall back to the thirds of
                    // the list, so coming back near the start point scrolls.
                    adjustScrollBounds(y);
                    int speed = 0;
                    if (y > lowerScrollBound) {
                        // Scroll the list down a bit
                        speed = y > (listHeight + lowerScrollBound) / 2 ? 16 : 4;
                    } else if (y < upperScrollBound) {
                        // Scroll the list up a bit
                        speed = y < upperScrollBound / 2 ? -16 : -4;
                    }
                    if (speed != 0) {
                        // The list is scrolled by shifting the middle row's top by the speed,
                        // because setSelectionFromTop needs a position that is on screen.
                        int ref = pointToPosition(0, listHeight / 2);
                        if (ref == AdapterView.INVALID_POSITION) {
                            // We probably hit a divider for the previous view
                            ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
                        }
                        View v = getChildAt(ref - getFirstVisiblePosition());
                        if (v != null) {
                            int pos = v.getTop();
                            setSelectionFromTop(ref, pos - speed);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeDragView();
                    // The model is reordered only on release, from the original position to the
                    // last target; the views in between only had their visibility changed.
                    moveRowToEnd(originalPosition, dragPosition);
                    updateChildVisibility();
                    break;
                default:
                    break;
            }

            // Consume event
            ev.setAction(MotionEvent.ACTION_CANCEL);
            retVal = super.onTouchEvent(ev);

        } else {

            // Let event go through to super class to do scrolling, etc.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                int tabPos = pointToPosition(x, y);
                if (tabPos != AdapterView.INVALID_POSITION) {
                    final ViewGroup item = (ViewGroup) getChildAt(tabPos - getFirstVisiblePosition());

                    if (isOnDragHandle(item, x, y)) {
                        // A touch on the handle starts the drag on the next event with no
                        // long-press wait.
                        longPressTriggered = true;
                    }
                    else {
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    }
                }
                downX = x;
                downY = y;
                downRawY = (int) ev.getRawY();
            }

            // Moving more than the touch slop before the timeout counts as a scroll, so the
            // pending long press is cancelled.
            if (ev.getAction() == MotionEvent.ACTION_MOVE &&
                    (Math.abs(x-downX) > touchSlop || Math.abs(y-downY) > touchSlop)) {
                handler.removeCallbacks(longPressRunnable);
            }

            if ((ev.getAction() == MotionEvent.ACTION_UP) || (ev.getAction() == MotionEvent.ACTION_CANCEL)) {
                handler.removeCallbacks(longPressRunnable);
            }

            retVal = super.onTouchEvent(ev);
        }

        return retVal;
    }

    /**
     * Returns the index of the child that contains the coordinates given.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return The index of the child that contains (x, y)
     *         Returns -1 if no child is found
     */
    private int findPositionAt(int x, int y) {
        // Children are scanned from the bottom; top holds the bottom edge of the last child, which
        // is the lower limit of the gap check.
        int top = -1;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View item = getChildAt(i);
            item.getHitRect(hitRect);
            if (top == -1) top = hitRect.bottom;

            // Check if item includes coordinates, return
            if (hitRect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
            // Point lies in the gap below this item
            if (y < top && y > hitRect.bottom) {
                return getFirstVisiblePosition() + i + 1;
            }
        }
        return -1;
    }

    /**
     * Converts a y coordinate to the zero-indexed row position
     *
     * @param y The y coordinate
     * @return The zero-indexed row (0, 1, 2, ...) in the list that the y coordinate
     *         is positioned over
     */
    private int getPositionForY(int y) {
        // The bottom touch offset is added so the row is chosen by the dragged row's lower edge,
        // not by the finger; the 3 px makes a row change slightly before the edge lines up.
        y += touchOffsetBottom - 3;
        if (y < 0) {
            // Be lazy and just nudge the y-position a bit
            return 0;
        } else {
            return findPositionAt(0, y);
        }
    }

    /**
     * Listener that fires when a row selection is changed
     */
    public interface RowSelectionListener {

        /**
         * Callback when a row selection is changed.
         */
        void onRowSelectionChanged();
    }


    /**
     * Creates the drag view from a bitmap and sets up its initial location.
     *
     * @param bitmap Starting bitmap
     * @param downY Event starting position
     */
    private void createDragView(Bitmap bitmap, int downY) {
        Context context = getContext();
        ImageView v = new ImageView(context);
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        // The window is aligned with the row's top edge on screen: the finger y, minus the offset
        // into the row, plus the list's screen offset.
        dragLayoutParams.y = downY - touchOffsetTop + dragOffsetY;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window must not take touches or focus, otherwise it would take the move events that
        // drive the drag.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        v.setBackgroundColor(dragBackgroundColor);
        v.setImageBitmap(bitmap);
        dragBitmap = bitmap;

        windowManager = (WindowManager)context.getSystemService("window");
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    /**
     * Move the drag view
     * @param x The x coordinate
     * @param y The y coordinate
     */
    private void moveDragView(int x, int y) {
        dragLayoutParams.y = y - touchOffsetTop + dragOffsetY;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    /**
     * Removes the drag view
     */
    private void removeDragView() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
        windowManager.removeView(dragView);
        dragView = null;
        // The bitmap is not recycled; only the reference is dropped.
        if (dragBitmap != null) dragBitmap = null;
    }

    /**
     * After the drag is complete, make the view visible again
     */
    private void updateChildVisibility() {
        for (int i = 0; i < getChildCount() - getFooterViewsCount(); i++) {
            View item = getChildAt(i);
            if (item == null) {
                // If a child is missing, the list is laid out again and the child is read once
                // more before giving up.
                layoutChildren();
                item = getChildAt(i);
                if (item == null) break;
            }

            // Child index i is offset by the first visible position to get the adapter position.
            boolean isSelected = adapter.getRow(getFirstVisiblePosition() + i).isSelected();

            View contractView  = item.findViewById(R.id.CONTENT);
            if (contractView != null) {
                contractView.setVisibility(isSelected ? View.GONE : View.VISIBLE);
            }

            View fakeView = item.findViewById(R.id.FAKE_ROW);
            if (fakeView != null) {
                fakeView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            View expandableView = item.findViewById(R.id.ViewExpandableArea);
            if (expandableView != null)
                expandableView.setVisibility(View.GONE);
        }
    }

    private void updateRowVisibility() {
        // Do the not so elegant magic
        int adapterPosition = dragPosition - getFirstVisiblePosition();
        View movingView = getChildAt(originalPosition - getFirstVisiblePosition());

        for (int i = 0; i < getChildCount() - getFooterViewsCount(); i++) {
            View item = getChildAt(i);
            if (item == null) break;

            boolean selected = adapter.getRow(getFirstVisiblePosition() + i).isSelected();

            int tempVisibility = View.VISIBLE;
            int expandableVisibility = View.VISIBLE;

            // The dragged row's own view stays in the list but is hidden, and made GONE once the
            // target differs, so the other rows close the gap.
            if (item.equals(movingView)) {
                if (dragPosition == originalPosition) {
                    // We are placing the moving view in the original position
                    tempVisibility = View.INVISIBLE;
                    expandableVisibility = View.GONE;
                } else {
                    // Hide the original view so that empty space is allocated for it
                    tempVisibility = View.GONE;
                    expandableVisibility = View.GONE;
                }
            } else if (i == adapterPosition) {
                // Show the view so we extend items out
                tempVisibility = View.VISIBLE;
                expandableVisibility = View.VISIBLE;
            }
            else
                expandableVisibility = View.GONE;

            View contractView  = item.findViewById(R.id.CONTENT);
            if (contractView != null) {
                // Selected rows use FAKE_ROW in place of CONTENT; the drag visibility is applied
                // to whichever of the two is shown.
                contractView.setVisibility(selected ? View.GONE : tempVisibility);
            }

            View fakeView = item.findViewById(R.id.FAKE_ROW);
            if (fakeView != null) {
                fakeView.setVisibility(selected ? tempVisibility : View.GONE);
            }

            View expandableView = item.findViewById(R.id.ViewExpandableArea);
            if (expandableView != null)
                expandableView.setVisibility(expandableVisibility);

        }
    }

    /**
     * Adjusts the scrolling bounds upon slight movement
     *
     * @param y The y coordinate
     */
    private void adjustScrollBounds(int y) {
        // Each bound is only relaxed toward the thirds, never tightened, once the finger crosses
        // that third.
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }
}
