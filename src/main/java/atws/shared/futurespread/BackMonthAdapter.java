/*
 * Feeds the horizontal list of back months inside one front-month row. Each column shows the
 * upper-cased short month name, the two-digit day and the group name, plus an underline when that
 * back month is selected. Taps arrive from each BackMonthViewHolder and are passed unchanged to
 * the listener, which in FutureSpreadAdapter is the owning FrontMonthViewHolder.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BackMonthAdapter extends RecyclerView.Adapter<BackMonthViewHolder> implements BackMonthViewHolder.Listener {
    private final SimpleDateFormat monthFormat;
    private final SimpleDateFormat dayFormat;
    private ArrayList<BackMonth> months;
    private BackMonthViewHolder.Listener listener;

    public BackMonthAdapter (ArrayList<BackMonth> months, BackMonthViewHolder.Listener listener)
    {
        // Both formats use the default locale. The day format pads to two digits, so day 5 prints
        // as 05.
        monthFormat = new SimpleDateFormat("MMM");
        dayFormat = new SimpleDateFormat("dd");
        this.months = months;
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying. FutureSpreadAdapter calls this when it rebinds a
     * recycled front-month holder, and then sets the adapter on that holder's recycler.
     */
    public void setMonths (ArrayList<BackMonth> months)
    {
        this.months = months;
    }

    @Override public BackMonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        RelativeLayout v = (RelativeLayout)inf.inflate(AppResources.LayoutIds.futures_spread_backmonth_column, parent, false);
        return new BackMonthViewHolder(v, this);
    }

    @Override public void onBindViewHolder(BackMonthViewHolder holder, int position) {
        holder.getMonthText().setText(monthFormat.format(months.get(position).getDate()).toUpperCase());
        holder.getDayText().setText(dayFormat.format(months.get(position).getDate()));
        holder.getDescText().setText(months.get(position).getName());
        // The underline is the only visible sign of selection, so refreshing this adapter is how a
        // selection change shows up in the row.
        ViewUtils.setVisible(holder.getDownLine(), months.get(position).isSelected());
    }

    @Override public int getItemCount() {
        return months.size();
    }

    @Override public void onItemClicked(int position) {
        listener.onItemClicked(position);
    }
}
