/*
 * Lists direct debit accounts in a vertical recycler view with dividers and reports a clicked
 * account to an IbKeyDdConfigListener. Accounts may arrive before or after attach: setAccounts
 * stores them and updates the adapter if one exists, and onAttach builds the adapter once from any
 * stored accounts.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.directdebit.Account;
import atws.shared.ui.SelectableAdapter;

public class IbKeyDdConfigFragment extends IbKeyBaseFragment {

    private IbKeyDdConfigListener listener;
    private IbKeyDdAccountAdapter adapter;
    private Account[] accounts;

    @Override
    protected int getTitleRes() {
        return R.string.IBKEY_DIRECTDEBIT_CONFIG_TITLE;
    }

    public void setListener(IbKeyDdConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter is made once and kept across re-attach and view rebuilds, so createView
        // reuses it.
        if (adapter == null) {
            adapter = (accounts != null) ? new IbKeyDdAccountAdapter(context, accounts) : new IbKeyDdAccountAdapter(context);
            adapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<Account>() {
                @Override
                public void onItemClick(SelectableAdapter adapter, Account item, View itemView) {
                    // Clicks with no listener or no item are dropped.
                    if (listener != null && item != null) {
                        listener.onAccountClicked(item, itemView);
                    }
                }
            });
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_config_fragment, container, false);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.accountRecyclerView);
        // Fixed size tells the RecyclerView that item changes do not resize the list itself,
        // letting it skip some layout passes.
        rv.setHasFixedSize(true);

        LinearLayoutManager layoutMgr = new LinearLayoutManager(rv.getContext(), LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(layoutMgr);
        rv.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(container.getContext(), layoutMgr.getOrientation());
        rv.addItemDecoration(itemDecoration);
        return view;
    }

    /**
     * Before onAttach only the field is set; onAttach then hands it to the new adapter.
     */
    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
        if (adapter != null) {
            adapter.setAccounts(this.accounts);
        }
    }

    interface IbKeyDdConfigListener {

        void onAccountClicked(Account selected, View view);
    }
}
