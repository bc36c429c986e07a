/*
 * Shows every IbKey error in a RecyclerView through ErrorsAdapter and forwards a tapped item to
 * the ErrorSelectListener set with lookupModel. The listener is held in a plain field, so the
 * owner must set it again after the fragment is recreated. Until then, clicks are dropped by the
 * null check.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyErrorInfo;
import atws.shared.ui.SelectableAdapter;

public class IbKeyErrorsFragment extends IbKeyBaseFragment {

    interface ErrorSelectListener {
        void onErrorSelected(IbKeyErrorInfo errorInfo);
    }

    private ErrorSelectListener listener;

    public void lookupModel(ErrorSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initFragment(Bundle state) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_errors_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.errorsRecyclerView);
        // The list content never changes after creation, so a fixed size lets the RecyclerView
        // skip re-measuring itself when rows are rebound.
        recyclerView.setHasFixedSize(true);
        ErrorsAdapter adapter = new ErrorsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<IbKeyErrorInfo>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, IbKeyErrorInfo item, View view) {
                // Clicks that arrive before lookupModel has been called are ignored rather than
                // failing.
                if (listener != null) {
                    listener.onErrorSelected(item);
                }
            }
        });
        return view;
    }
}
