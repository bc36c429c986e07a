/*
 * Holds the views of one contract row and reports a tap on the row as its adapter position to the
 * listener, FutureSpreadAdapter, which marks that contract as picked. The left and right month
 * texts receive the start and end dates, and the two description texts receive the contract's left
 * and right texts.
 */
package atws.shared.futurespread;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.AppResources;

public class ContractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface Listener
    {
        void onContractClicked(int position);
    }

    private TextView leftMonthText;
    public TextView getLeftMonthText() { return leftMonthText; }
    private TextView rightMonthText;
    public TextView getRightMonthText() { return rightMonthText; }
    private TextView leftDescText;
    public TextView getLeftDescText() { return leftDescText; }
    private TextView rightDescText;
    public TextView getRightDescText() { return rightDescText; }

    private Listener listener;

    public ContractViewHolder (RelativeLayout view, Listener listener)
    {
        super(view);
        leftMonthText = (TextView)view.findViewById(AppResources.ViewIds.leftMonthText);
        rightMonthText = (TextView)view.findViewById(AppResources.ViewIds.rightMonthText);
        leftDescText = (TextView)view.findViewById(AppResources.ViewIds.leftDescText);
        rightDescText = (TextView)view.findViewById(AppResources.ViewIds.rightDescText);
        this.listener = listener;

        view.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // A tap made while the row has no adapter position, such as during a pending layout after
        // rows are inserted or removed, is only logged, so onContractClicked never gets
        // NO_POSITION.
        int position = getAdapterPosition();
        if( position!=RecyclerView.NO_POSITION )
        {
            listener.onContractClicked(position);
        } else {
            LogUtils.logVerbose("Contract was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
}
