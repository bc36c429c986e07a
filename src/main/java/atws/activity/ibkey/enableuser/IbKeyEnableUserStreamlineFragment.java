/*
 * Shows the landing screen that offers to migrate the key app. The title, the details, the HTML
 * warning and the button text are all filled from resource strings, with ${keyApp} passed as the
 * argument. The continue button calls StreamlineListener.onMigrate when a listener is set. The
 * base title is blanked, and after each resume the host's toolbar is made transparent.
 */
package atws.activity.ibkey.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.lang.ResourceLookup;

public class IbKeyEnableUserStreamlineFragment extends IbKeyBaseFragment {

    private StreamlineListener listener;

    public void setListener(StreamlineListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitleText() {
        // Returns an empty title; the visible heading is the title view filled in createView.
        return "";
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_enable_user_streamline_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(ResourceLookup.getStringWithArg(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));
        TextView details = (TextView) view.findViewById(R.id.details);
        details.setText(ResourceLookup.getStringWithArg(R.string.IBKEY_MIGRATE_TO_DEVICE_DETAILS, "${keyApp}"));
        TextView warning = (TextView) view.findViewById(R.id.warning_text);
        // Only the warning goes through Html.fromHtml, so it is the only text that renders markup.
        warning.setText(Html.fromHtml(ResourceLookup.getStringWithArg(R.string.IBKEY_MIGRATE_TO_DEVICE_WARNING, "${keyApp}")));
        Button continueBtn = (Button) view.findViewById(R.id.continue_btn);
        continueBtn.setText(ResourceLookup.getStringWithArg(R.string.MIGRATE_IBKEY, "${keyApp}"));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setListener is ignored.
                if (listener != null) {
                    listener.onMigrate();
                }
            }
        });
        return view;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The host must be a BaseActivity, or the cast throws. This runs on every resume, so the
        // transparent toolbar is reapplied each time the screen returns.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    interface StreamlineListener {
        void onMigrate();
    }
}
