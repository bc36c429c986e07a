/*
 * Lists direct debit requests of all accounts in one recycler list and wires a configure view that
 * lives in the activity, not in this fragment. setAccounts flattens accounts into a single
 * RequestType array of account rows, their requests and marker rows, then hands it to the base
 * class; the plain setRequests is blocked. The configure view is shown while the fragment is
 * started, hidden when stopped and released on detach.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.ibkey.model.directdebit.Account;
import atws.ibkey.model.directdebit.RequestType;
import atws.ibkey.model.directdebit.TypeFive;
import atws.ibkey.model.directdebit.TypeFour;
import atws.ibkey.model.directdebit.TypeSix;

public class IbKeyDdAllRequestsFragment extends IbKeyDdRequestsFragment<IbKeyDdAllRequestsFragment.IbKeyDdAllRequestsListener> {

    private View configView;
    private RecyclerView recyclerView;

    @Override
    protected int getTitleRes() {
        return R.string.IBKEY_DIRECTDEBIT_TITLE;
    }

    /**
     * The id stored here is looked up in the activity's view tree in onActivityCreated, so it must
     * name a view outside this fragment's layout.
     */
    public static Bundle createArguments(int configId) {
        Bundle res = new Bundle();
        res.putInt("configId", configId);
        return res;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_requests_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.requestRecyclerView);
        return view;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configView = getActivity().findViewById(getArguments().getInt("configId"));
        configView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onConfigureClicked();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (configView != null) {
            configView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (configView != null) {
            configView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the click listener and the reference so the activity's view no longer points back
        // into the detached fragment.
        if (configView != null) {
            configView.setOnClickListener(null);
            configView = null;
        }
    }

    @Override
    public void setRequests(RequestType[] items) {
        // Callers must use setAccounts, which builds the flattened array itself.
        throw new UnsupportedOperationException("IbKeyDdAllRequestsFragment does not support setDataItems(IbKeyDdAccount[]).");
    }

    public void setAccounts(final Account[] accounts) {
        // Sizes the array first: two slots per account (the account and either a separator or a
        // no-requests row), plus each account's requests, plus one more for a disabled account
        // with no requests, which gets both markers. Example: A enabled with 3 requests and B
        // disabled with none gives 4 + 3 + 1 = 8 slots: A, its 3 requests, TypeFive, B, TypeSix,
        // TypeFour.
        int length = accounts.length;
        length = length << 1;
        for (int i = 0; i < accounts.length; i++) {
            Account a = accounts[i];
            length += a.getRequests().length;
            if (a.isEnabled() || a.getRequests().length >= 1) {
                continue;
            }
            length += 1;
        }

        RequestType[] flattened = new RequestType[length];
        int pos = 0;
        for (int i = 0; i < accounts.length; i++) {
            Account a = accounts[i];
            //add account
            flattened[pos++] = a;
            //add children
            if (a.getRequests().length > 0) {
                System.arraycopy(a.getRequests(), 0, flattened, pos, a.getRequests().length);
                pos += a.getRequests().length;
                //add single separator
                flattened[pos] = a.isEnabled() ? new TypeFive() : new TypeFour();
                pos += 1;
            } else {
                //add no-requests
                flattened[pos] = new TypeSix();
                pos += 1;
                //add optional separator
                if (!a.isEnabled()) {
                    flattened[pos] = new TypeFour();
                    pos += 1;
                }
            }
        }
        super.setRequests(flattened);
    }

    interface IbKeyDdAllRequestsListener extends IbKeyDdRequestsFragment.OnItemClickListener {

        void onConfigureClicked();
    }
}
