/*
 * Holds the row under a selected back month's contracts that toggles its extra contracts.
 * FutureSpreadAdapter sets the expanded flag on every bind: true for a down-pointing row and false
 * for an up-pointing one. A tap sends the row position and that flag back, which tells the adapter
 * whether to insert or remove the extra rows.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.ui.component.ChevronView;

public class ExpanderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface Listener
    {
        void onExpanderToggled (int position, boolean expanded);
    }

    private LinearLayout moreLayout;
    public LinearLayout getMoreLayout() { return moreLayout; }
    private TextView moreText;
    public TextView getMoreText() { return moreText; }
    private ChevronView chevron;
    public ChevronView getChevron() { return chevron; }
    private boolean expanded;
    public void setExpanded (boolean expanded) { this.expanded = expanded; }
    private Listener listener;

    public ExpanderViewHolder (RelativeLayout view, Listener listener)
    {
        super(view);
        moreLayout = (LinearLayout)view.findViewById(AppResources.ViewIds.moreLayout);
        moreText = (TextView)view.findViewById(AppResources.ViewIds.moreOptsText);
        // This is only the starting value; the adapter overwrites it whenever it binds a down or
        // up expander.
        expanded = true;
        chevron = (ChevronView)view.findViewById(AppResources.ViewIds.moreImage);
        this.listener = listener;
        // Only the inner layout listens for taps. The adapter hides that layout for MORE_BUTTON
        // rows, so such a row has nothing to tap.
        moreLayout.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        int position = getAdapterPosition();
        if( position!=RecyclerView.NO_POSITION )
        {
            listener.onExpanderToggled(position, expanded);
        } else {
            LogUtils.logVerbose("ContractExpander was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
}
