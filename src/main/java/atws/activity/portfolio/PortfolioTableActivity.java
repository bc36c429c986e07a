/*
 * Base for portfolio table screens. It computes the column count from the screen size, enables
 * items of the portfolio table starting from the first visible row, and provides a RecyclerView
 * scroll listener. That listener reports the first visible row minus one to
 * onScrollPositionChanged and holds back reports while the view is settling.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import atws.activity.base.DataProvider;
import atws.activity.base.MarkerInterface;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.util.ViewUtils;

/**
 * Base activity for portfolio tables.
 */
public abstract class PortfolioTableActivity<T extends BaseSubscription<?>> extends BasePortfolioActivity<T> implements MarkerInterface,
        DataProvider, Marker, MenuItemsProvider, ActivityHost {

    private int columnCount;

    public int getColumnCount() {
        // Recomputed on each call while the cached count is below 12, for example 0 on the first
        // call; once a count of 12 or more is stored, it is kept.
        if (columnCount < 12) {
            columnCount =  ViewUtils.calculateColumnCount(ViewUtils.getScreenSize((Context) this), true);
        }
        return columnCount;
    }

    public void updateInstanceCount(boolean scroll) {
        // Requires the FixedColumnTableLayoutManager installed by setupRecyclerView.
        int firstVisibleIndex = ((FixedColumnTableLayoutManager) getScrollableRecyclerView().getLayoutManager()).getFirstVisibleRow();
        getPortfolioHost().getPortfolioTable().setItemEnabled(firstVisibleIndex, scroll);
    }

    @Override
    public Activity getActivity() {
        return this;
    }



    protected abstract PortfolioTableAdapter getPortfolioHost();


    public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Unlike ScrollTracker, this listener starts unpaused, and nothing shown here pauses it.
         */
        private boolean paused = false;
        private int scrollState;
        private boolean pendingScroll;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
            if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingScroll = false;
                updateColumn(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!paused) {
                if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // While the view is settling, the update waits for idle, so one update is sent
                    // at the end.
                    pendingScroll = true;
                } else {
                    pendingScroll = false;
                    updateColumn(recyclerView);
                }
            }
        }

        private void updateColumn(RecyclerView recyclerView) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Shifted down by one row; for example, first visible row 3 reports 2, and row 0
            // reports -1.
            int pageIndex = layoutManager.getFirstVisibleRow() - 1;
            onScrollPositionChanged(pageIndex);
        }
    }
}
