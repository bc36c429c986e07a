/*
 * Shows a bottom sheet that cannot be cancelled, listing second-factor AuthTokens to pick from.
 * Callers build its arguments with newArguments and set a listener. onCreateView reads the list
 * back, binds a SecondFactorAdapter to the RecyclerView and forwards each selection to the
 * listener together with this fragment, so the listener can dismiss it. onDismiss tells the
 * listener after the base handling.
 */
package atws.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.ui.SelectableAdapter;

import com.connection.auth2.AuthToken;

import java.util.ArrayList;

public class SelectAuthFragment extends BottomSheetDialogFragment {

    private SecondFactorAdapter adapter;
    /**
     * May be null, and both callbacks are skipped then; it is not stored in the arguments, so a
     * recreated fragment starts without one.
     */
    private SelectAuthListener listener;

    public void setListener(SelectAuthListener listener) {
        this.listener = listener;
    }

    public static Bundle newArguments(ArrayList<AuthToken> secondFactors) {
        Bundle bundle = new Bundle();
        // The key must match the one onCreateView reads.
        bundle.putSerializable("atws.auth.second_factor.list", secondFactors);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside touches do not close the sheet; it closes
        // only through code.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_auth_dialog, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.secondFactorRecyclerView);
        // Requires arguments built by newArguments; without them getArguments returns null and
        // this line throws.
        ArrayList<AuthToken> authTokens = (ArrayList<AuthToken>) getArguments().getSerializable("atws.auth.second_factor.list");
        adapter = new SecondFactorAdapter(authTokens, getContext());
        recyclerView.setAdapter(adapter);
        adapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener<AuthToken>() {
            @Override
            public void onSelectionChanged(SelectableAdapter selectableAdapter, AuthToken changed) {
                if (SelectAuthFragment.this.listener != null) {
                    SelectAuthFragment.this.listener.onAuthSelected(SelectAuthFragment.this, changed);
                }
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public interface SelectAuthListener {
        void onDismissed();

        void onAuthSelected(SelectAuthFragment selectAuthFragment, AuthToken selected);
    }
}
