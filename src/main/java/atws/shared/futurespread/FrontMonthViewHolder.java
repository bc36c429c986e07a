/*
 * Holds one front-month row: the date texts, a background that alternates by row parity, and a
 * horizontal RecyclerView of back months. It links the two lists, taking back-month taps from
 * BackMonthAdapter and passing them to FutureSpreadAdapter together with this row's layout
 * position. Whenever the inner list stops scrolling, it sends the layout-manager state up so the
 * adapter can store it on the FrontMonth and reapply it at the next bind.
 */
package atws.shared.futurespread;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

public class FrontMonthViewHolder extends RecyclerView.ViewHolder implements BackMonthViewHolder.Listener {
    public interface Listener
    {
        void onBackMonthClicked(int fontPosition, int backPosition);
        void onStateChanged(int position, Parcelable state);
    }

    private TextView monthText;
    public TextView getMonthText() { return monthText; }
    private TextView dayText;
    public TextView getDayText() { return dayText; }
    private TextView yearText;
    public TextView getYearText() { return yearText; }

    private RecyclerView recycler;
    public RecyclerView getRecycler() { return recycler; }
    private LinearLayoutManager layoutManager;
    public LinearLayoutManager getLayoutManager() { return layoutManager; }

    private View rowContainer;
    private int evenRowColor;
    private int oddRowColor;
    /**
     * The odd flag is worked out by the adapter from the list position and the count of inserted
     * rows, not by this holder.
     */
    public void setOddRow (boolean odd) { rowContainer.setBackgroundColor(odd?oddRowColor:evenRowColor); }


    private Listener listener;

    public FrontMonthViewHolder(RelativeLayout view, Context context, Listener listener) {
        super(view);
        evenRowColor = ViewUtils.getColor(view, AppResources.ColorIds.future_spread_even_row_bg);
        oddRowColor = ViewUtils.getColor(view, AppResources.ColorIds.future_spread_odd_row_bg);

        //Time
        rowContainer = view.findViewById(AppResources.ViewIds.spread_row_container);
        monthText = (TextView)view.findViewById(AppResources.ViewIds.monthText);
        dayText = (TextView)view.findViewById(AppResources.ViewIds.dayText);
        yearText = (TextView)view.findViewById(AppResources.ViewIds.yearText);

        //Next months horizontal list
        recycler = (RecyclerView)view.findViewById(AppResources.ViewIds.my_recycler_view);
        // Fixed size lets the inner list skip re-measuring its own bounds when its contents
        // change.
        recycler.setHasFixedSize(true);
        recycler.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);

        //Workaround for keeping scroll position when recyclerview dataset changes.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // State is saved only once scrolling has settled, so the stored value is the final
                // resting position, not one taken in mid-flight.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    notifyStateChanged(layoutManager.onSaveInstanceState());
                }
                super.onScrollStateChanged(rv, newState);
            }
        });
        this.listener = listener;
    }

    @Override
    public void onItemClicked(int position) {
        // Brings the tapped column into view before reporting it. The front position is this row's
        // layout position, which already counts any contract rows inserted above it.
        recycler.smoothScrollToPosition(position);
        listener.onBackMonthClicked(getLayoutPosition(), position);
    }

    public void notifyStateChanged (Parcelable state)
    {
        // The adapter casts the item at this position to FrontMonth, so this must only be called
        // while the holder is bound to a front-month row.
        listener.onStateChanged(getLayoutPosition(), state);
    }
}
