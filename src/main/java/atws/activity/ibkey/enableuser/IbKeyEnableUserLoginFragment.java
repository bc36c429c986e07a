/*
 * Collects a username and password and passes them to a LoginListener. createView fills the title
 * from a plain string argument, not a resource. In streamline mode it prefills the username from
 * the current session's user and moves focus to the password field. onRestoreViewState hooks both
 * fields into the base class's watchTextChanges, and the owner reports results through
 * showUsernameStatus and showPasswordStatus.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.ibkey.IbKeyPinError;
import atws.shared.util.ViewUtils;
import app.login.UserCredentials;
import app.session2.UserSession;

public class IbKeyEnableUserLoginFragment extends IbKeyBaseFragment {

    private TextInputLayout usernameHolder;
    private TextInputLayout passwordHolder;
    private Button actionButton;
    private View usernameHint;
    private View passwordHint;

    private LoginListener listener;

    private View rootView;

    @Override
    protected int getSoftInputMode() {
        // Asks for the soft keyboard to be visible when this screen opens.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * title is a resource id handled by the base class, titleText is the literal string shown in
     * the title view, and actionText is the button's resource id.
     */
    public static Bundle createArguments(int title, String titleText, int actionText) {
        Bundle bundle = createTitleArguments(title);
        bundle.putString("titleText", titleText);
        bundle.putInt("actionText", actionText);
        return bundle;
    }

    /**
     * Left empty, so the base initFragment is not called for this fragment.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) { }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ibkey_enable_user_login_fragment, container, false);
        TextView title = rootView.findViewById(R.id.titleTextView);
        title.setText(getArguments().getString("titleText", ""));
        usernameHolder = rootView.findViewById(R.id.username_holder);
        usernameHint = rootView.findViewById(R.id.username_hint);
        passwordHolder = rootView.findViewById(R.id.password_holder);
        passwordHint = rootView.findViewById(R.id.password_hint);
        actionButton = rootView.findViewById(R.id.actionButton);
        int actionTextResId = getArguments().getInt("actionText", 0);
        actionButton.setText(actionTextResId);
        final EditText usernameEditText = usernameHolder.getEditText();
        boolean prefilledUsername = false;
        // The username is prefilled only if both a session and its user exist; otherwise the field
        // stays empty and focus is not moved.
        if (IbKeyEnableUserActivity.isStreamlineMode(getActivity())) {
            UserSession session = SessionClient.configureLoginMonitor().getSession();
            if (session != null) {
                UserCredentials currentUser = session.getUser();
                if (currentUser != null) {
                    String username = currentUser.getLogin();
                    usernameEditText.setText(username);
                    prefilledUsername = true;
                }
            }

        }
        // The filters are set after setText, so the prefilled login is not passed through them.
        usernameEditText.setFilters(getUserNameFilters());
        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                ViewUtils.setVisible(usernameHint, hasFocus);
            }
        });
        EditText passwordEditText = passwordHolder.getEditText();
        // Password field accepts printable ASCII without spaces.
        passwordEditText.setFilters(getDigitsFilters());
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                ViewUtils.setVisible(passwordHint, hasFocus);
            }
        });
        // The Done key submits only while the button is enabled, matching what a tap on the button
        // allows.
        ActivityUtils.setOnDoneAction(getContext(), passwordEditText, new Runnable() {
            @Override
            public void run() {
                if (actionButton.isEnabled()) {
                    submitCredentials();
                }
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCredentials();
            }
        });
        // With a prefilled username, focus goes straight to the password field.
        if (prefilledUsername) {
            passwordEditText.requestFocus();
        }
        return rootView;
    }

    @Override
    public void onRestoreViewState(Bundle state) {
        watchTextChanges(usernameHolder);
        watchTextChanges(passwordHolder);
    }

    /**
     * Submits only when a listener is set and the fragment is resumed, so a Done key or tap that
     * arrives while the fragment is paused, or before setListener, is dropped. Both fields are
     * passed as raw text.
     */
    private void submitCredentials() {
        if (listener != null && isResumed()) {
            String username = usernameHolder.getEditText().getText().toString();
            String password = passwordHolder.getEditText().getText().toString();
            listener.onLogin(username, password);
        }
    }

    /**
     * Lets the owner show a status on the username field, such as an error returned for the login.
     */
    public void showUsernameStatus(IbKeyPinError status) {
        applyError(usernameHolder, status);
    }

    public void showPasswordStatus(IbKeyPinError status) {
        applyError(passwordHolder, status);
    }

    interface LoginListener {
        void onLogin(String username, String password);
    }
}
