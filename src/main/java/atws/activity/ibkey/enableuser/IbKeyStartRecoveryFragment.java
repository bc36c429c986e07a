/*
 * Intro screen of the recovery flow: a recover button and an optional dismiss button both forward
 * to a RecoveryListener that is set through lookupModel. Arguments built by newInstance carry the
 * message resource and the dismiss label. The view then switches between migration wording and
 * recovery wording depending on IbKeyMigration.isRecoveryFromStandalone.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.i18n.AppStrings;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.IbKeyMigration;
import atws.shared.lang.ResourceLookup;

public class IbKeyStartRecoveryFragment extends IbKeyBaseFragment {

    // Package names of the app variants
    private static final String[] APP_PACKAGES = {"handytrader.app", "atws.app", "activotrade.app", "agoramobile.app",
            "atws.amazon.app", "dbm.app", "lynxtrading.app", "todaystrader.app", "mexem.app", "captrader.app",
            "derayah.app", "riyad.app"};

    interface RecoveryListener {
        void onRecover();
        void onDismissClicked();
    }

    private RecoveryListener listener;

    /**
     * The listener is not kept in the arguments, so it must be set again after a restore;
     * RecoveryController's constructor does this. Until then, the null checks drop any clicks.
     */
    public void lookupModel(RecoveryListener listener) {
        this.listener = listener;
    }

    /**
     * message is a string resource id. Fragments built here always carry NO_THANKS as the dismiss
     * label, so their dismiss button is always shown.
     */
    public static IbKeyStartRecoveryFragment newInstance(int message) {
        final IbKeyStartRecoveryFragment fragment = new IbKeyStartRecoveryFragment();
        Bundle data = new Bundle();
        data.putInt("message", message);
        data.putInt("dismissedButton", R.string.NO_THANKS);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ibkey_start_recovery_fragment, container, false);

        Button recoveryButton = (Button) view.findViewById(R.id.recoverButton);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecover();
                }
            }
        });

        Button dismissButton = (Button) view.findViewById(R.id.dismissButton);
        int dismissedButtonText = getArguments().getInt("dismissedButton", 0);
        // A label of 0 means there is no dismiss action: the button is hidden and gets no click
        // listener.
        if(dismissedButtonText == 0)
        	dismissButton.setVisibility(View.GONE);
        else
        {
        	dismissButton.setText(dismissedButtonText);
	        dismissButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (listener != null) {
	                    listener.onDismissClicked();
	                }
	            }
	        });
        }

        View recoverySetup = view.findViewById(R.id.recoverySetup);
        TextView recoverySummary = (TextView) view.findViewById(R.id.recoverySummary);

        // In the migration case the setup section is hidden, the message argument is not used, and
        // both button labels are replaced. The dismiss label is set even when that button was
        // hidden above.
        if (IbKeyMigration.isRecoveryFromStandalone()) {
            recoverySetup.setVisibility(View.GONE);

            recoverySummary.setText(AppStrings.expandCustomTokens(ResourceLookup.getString(R.string.IBKEY_MIGRATE_TEXT)));
            recoveryButton.setText(R.string.IBKEY_MIGRATE_AUTOMATICALLY);
            dismissButton.setText(R.string.IBKEY_MIGRATE_LATER);
        } else {
            recoverySetup.setVisibility(View.VISIBLE);
            // The stored message is a resource id, so the setText(int) overload is used here.
            recoverySummary.setText(getArguments().getInt("message"));
            recoveryButton.setText(R.string.IBKEY_RECOVER_SETUP);
        }

        return view;
    }
}
