/*
 * A debug screen whose two buttons start either fingerprint authentication or a PIN dialog through
 * FingerprintAuthManager, which reports the outcome back through this fragment's AuthCallback
 * methods. authType records which flow is running: 1 for fingerprint, 2 for PIN and 0 for none. It
 * is written to the saved state, and when the view is created again the same flow is restarted.
 * The success, fallback and error callbacks each show a toast and reset authType to 0, so a
 * finished flow is not restarted after recreation.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.auth.token.AuthCallback;
import atws.shared.auth.token.FingerprintAuthManager;

public class TestFragment extends BaseRootFragment implements AuthCallback {

    private FingerprintAuthManager authManager;
    /**
     * Holds 0 when idle, 1 while fingerprint auth runs and 2 while the PIN dialog is shown, and is
     * persisted under "auth_type".
     */
    private int authType;

    @Override
    public String toString() {
        return "Authentication";
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test, container, false);
        // A new manager is built on every view creation, bound to the activity's fragment manager
        // with this fragment as its callback.
        authManager = new FingerprintAuthManager(getActivity().getSupportFragmentManager(), this);
        view.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authManager.startAuthentication();
                authType = 1;
            }
        });
        view.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authManager.showPinAuthDialog();
                authType = 2;
            }
        });
        if (savedInstanceState != null) {
            // A missing key reads as 0, so no flow is restarted. Any value other than 1 or 2 also
            // starts nothing but is still copied into authType.
            int restoredAuth = savedInstanceState.getInt("auth_type");
            if (restoredAuth == 1) {
                authManager.startAuthentication();
            } else if (restoredAuth == 2) {
                authManager.showPinAuthDialog();
            }
            authType = restoredAuth;
        }
        return view;
    }

    @Override
    public void onAuthSuccess(long sessionDuration) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public void onAuthFallback(long sessionDuration) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public void showAuthError(String errorMessage, long sessionDuration, boolean showRetry) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public long getUserId() {
        return 0L;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // The key must match the one read in createView, or restored state would never restart the
        // flow.
        outState.putInt("auth_type", authType);
    }
}
