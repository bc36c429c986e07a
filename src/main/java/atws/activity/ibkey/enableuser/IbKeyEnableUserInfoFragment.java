/*
 * Shows a single informational text taken from the primaryText argument, plus a continue button
 * that notifies the InfoListener if one is set. In streamline mode the accent colour switches to
 * the primary text colour.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyEnableUserInfoFragment extends IbKeyBaseFragment {

    private InfoListener listener;

    public void setListener(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * title and primaryText are string resource ids; a missing primaryText is read back as 0.
     */
    public static Bundle createArguments(int title, int primaryText) {
        Bundle bundle = createTitleArguments(title);
        bundle.putInt("primaryText", primaryText);
        return bundle;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_info_fragment, container, false);
        View continueBtn = view.findViewById(R.id.continue_btn);
        TextView infoText1 = view.findViewById(R.id.info_text_1);
        setTextRes(infoText1, getArguments().getInt("primaryText", 0));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The null check means a tap before the owner calls setListener is ignored instead
                // of crashing.
                if (listener != null) {
                    listener.onContinue();
                }
            }
        });
        return view;
    }

    @Override
    protected int getAccentColorAttr() {
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity()) ? R.attr.primary_text : super.getAccentColorAttr();
    }

    interface InfoListener {
        void onContinue();
    }
}
