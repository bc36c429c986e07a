/*
 * A ListView that drives a BaseTableAdapter's pace from scroll state: the idle pace when scrolling
 * stops, the active pace while scrolling, and the visible row range on each scroll callback. Its
 * own listener is the one registered with ListView, and any listener set by callers is kept aside
 * and called after it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Provides listView that adopts/switches adapter pace on scroll state changes
 * to control re-layout frequency and ticker packets processing.
 */
public class PaceableListView extends ListView {

    /**
     * Set only when the adapter is a BaseTableAdapter and idlePace is positive; null otherwise.
     */
    private BaseTableAdapter<?> paceAdapter;
    /**
     * Both paces are in the units BaseTableAdapter.setPace expects; the active one is longer, so
     * updates slow down while scrolling.
     */
    private long idlePace = 400;
    private long activePace = 5000;
    private OnScrollListener userScrollListener;

    private final OnScrollListener paceScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            long pace = scrollState == OnScrollListener.SCROLL_STATE_IDLE ? idlePace : activePace;
            if (paceAdapter != null && idlePace > 0) {
                paceAdapter.setPace(pace);
            }

            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (paceAdapter != null) {
                // Lets the adapter know which rows are on screen, e.g. rows 20 to 34 for
                // firstVisibleItem 20 and visibleItemCount 15.
                paceAdapter.setViewPort(firstVisibleItem, visibleItemCount);
            }

            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public PaceableListView(Context context) {
        super(context);
        initialize();
    }

    public PaceableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PaceableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Registered on the superclass directly, because the overridden setOnScrollListener only
        // stores a caller's listener.
        super.setOnScrollListener(paceScrollListener);
        // turn off the animation drawing cache
        setAnimationCacheEnabled(false);
        // turn off the scrolling drawing cache
        setScrollingCacheEnabled(false);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Replaces the caller's listener without unhooking the pace listener; passing null only
        // stops the forwarding.
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if ((adapter instanceof BaseTableAdapter) && (idlePace > 0)) {
            paceAdapter = (BaseTableAdapter<?>) adapter;
            paceAdapter.setPace(idlePace);
            // The adapter is given the starting idle pace and a reference back to this list.
            paceAdapter.setListView(this);
        } else {
            paceAdapter = null;
        }
    }

}
