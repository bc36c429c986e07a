package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;

public class ScrollControlListView extends PaceableListView {
    private Integer pendingScrollTarget;
    private Integer pendingSelection;

    private final Runnable scrollAdjuster = new Runnable() {

        @Override
        public void run() {
            if (pendingScrollTarget != null) {
                if (pendingScrollTarget == getLastVisiblePosition()) {
                    // Negative distance the last child overflows the bottom, with the first
                    // child's top offset added, used to align the last item with the bottom edge.
                    int bottom = -getChildAt(getChildCount() - 1).getBottom() + getHeight() + getChildAt(0).getTop();
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), bottom);
                }
                if (pendingScrollTarget == getFirstVisiblePosition()) {
                    smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0);
                }
            }
            // Cleared even when no condition matched, so each target gets only one attempt.
            pendingScrollTarget = null;
        }
    };

    private final Runnable selectionRestorer = new Runnable() {

        @Override
        public void run() {
            if (pendingSelection != null) {
                // Restores the selection only when it has scrolled out of view, so a visible item
                // does not jump.
                if (pendingSelection < ScrollControlListView.this.getFirstVisiblePosition() || pendingSelection > ScrollControlListView.this.getLastVisiblePosition()) {
                    setSelection(pendingSelection);
                }
            }
            pendingSelection = null;
        }
    };

    public ScrollControlListView(Context context) {
        super(context);
    }

    public ScrollControlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollControlListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For the extreme top and bottom list items.  If set, will smooth scroll to the appropriate side.
     */
    public Integer getPendingScrollTarget() {
        return pendingScrollTarget;
    }

    /**
     * The row the user clicked: it is selected again if a change of the list moves it out of view.
     */
    public void setClickedPosition(Integer position) {
        setPendingSelection(position);
    }

    /**
     * The position the list is still to be brought to after its layout, or null.
     */
    public Integer initialize() {
        return pendingScrollTarget;
    }

    public void setPendingScrollTarget(Integer pendingScrollTarget) {
        this.pendingScrollTarget = pendingScrollTarget;
    }

    /**
     * If set, the pending selection will be set to this value.  Used when user is interacting with a sub-item (trade size or price) that
     * could change positions in list & force dismissal of a trade panel.
     */
    public void setPendingSelection(Integer pendingSelection) {
        this.pendingSelection = pendingSelection;
    }

    @Override
    protected void layoutChildren() {
        int listItemCount = getCount();
        // Assumes an adapter is set; a mismatch is logged but layout still runs.
        int adapterItemCount = getAdapter().getCount();
        if (listItemCount != adapterItemCount) {
            LogUtils.logFailure("ScrollControlListView.layoutChildren() items mismatch: listItemCount(" +
                    listItemCount + ") != adapterItemCount(" + adapterItemCount + ")");
        }
        super.layoutChildren();
        if (pendingScrollTarget != null) {
            // Posted so that it runs after the layout pass has finished; a scroll target takes
            // priority over a selection.
            post(scrollAdjuster);
        } else if (pendingSelection != null) {
            post(selectionRestorer);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            // Throwables from the list's touch handling are logged and the event is reported as
            // unhandled.
            handled = super.onTouchEvent(ev);
        } catch (Throwable e) {
            LogUtils.logError("onTouchEvent error caught!", e);
        }
        return handled;
    }

    @SuppressWarnings({"deprecation", "NullableProblems"})
    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
        // Tags footers so that other code can tell them apart from rows.
        v.setTag(AppResources.ColumnDimens.is_footer_view_key, true);
    }
}
