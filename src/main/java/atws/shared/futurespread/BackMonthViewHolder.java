/*
 * Holds the views of one back-month column and turns a tap anywhere on the column into its adapter
 * position. The position goes to the listener, which is the BackMonthAdapter, and from there to
 * the front-month row that owns the list.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;

public class BackMonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface Listener
    {
        void onItemClicked(int position);
    }

    private TextView monthText;
    public TextView getMonthText() { return monthText; }
    private TextView dayText;
    public TextView getDayText() { return dayText; }
    private TextView descText;
    public TextView getDescText () { return descText; }
    private View downLine;
    public View getDownLine() { return downLine; }

    private Listener listener;

    public BackMonthViewHolder(RelativeLayout view, Listener listener) {
        super(view);

        monthText = (TextView)view.findViewById(AppResources.ViewIds.monthText);
        dayText = (TextView)view.findViewById(AppResources.ViewIds.dayText);
        descText = (TextView)view.findViewById(AppResources.ViewIds.descText);
        downLine = view.findViewById(AppResources.ViewIds.downLine);

        view.setOnClickListener(this);
        this.listener = listener;
    }

    @Override public void onClick(View v) {
        // The adapter position is NO_POSITION while the item is waiting for a layout pass, for
        // example right after a data change. Such taps are logged and dropped, so the listener
        // never receives an invalid index.
        int position = getAdapterPosition();
        if( position!=RecyclerView.NO_POSITION ) {
            listener.onItemClicked(position);
        } else {
            LogUtils.logVerbose("BackMonth was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
}
