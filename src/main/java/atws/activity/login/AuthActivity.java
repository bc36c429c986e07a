package atws.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.app.LogoutManager;
import atws.shared.bulletin.BulletinPopupBlocker;
import atws.shared.lang.ResourceLookup;
import com.connection.auth2.AuthMethod2;
import com.connection.auth2.TextToken;
import pricing.LogoutReason;

/**
 * Second factor screen: shows the challenge of the running authentication and sends the user's
 * response to it. Started by the login flow with the authentication type in the intent.
 */
public class AuthActivity extends BaseActivity implements AuthScreen, BulletinPopupBlocker {

    private static final String AUTH_TYPE = "atws.form.login.authenticationType";
    private static final String FROM_LOGIN = "atws.form.login.fromLogin";
    private static final String CANCEL_ON_BACK = "atws.form.login.cancelAuthOnBack";
    private static final String CHANGE_DEVICE = "atws.auth.second_factor.change_device";

    private TextView titleView;
    private TextView challengeView;
    private EditText responseEdit;
    private View submitButton;
    private View progressView;
    private boolean authActive;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.auth_screen);
        titleView = (TextView) findViewById(R.id.auth_title);
        challengeView = (TextView) findViewById(R.id.auth_challenge);
        responseEdit = (EditText) findViewById(R.id.auth_response);
        submitButton = findViewById(R.id.auth_submit);
        progressView = findViewById(R.id.auth_progress);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        View changeDevice = findViewById(R.id.auth_change_device);
        // The device choice is offered only when the login flow found more than one token.
        if (getIntent().getBooleanExtra(CHANGE_DEVICE, false)) {
            changeDevice.setVisibility(View.VISIBLE);
            ((TextView) changeDevice).setText(ResourceLookup.getString(R.string.DEVICE_NAME));
            changeDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(126, getIntent().getExtras());
                }
            });
        }
        restartAuth();
    }

    private int getAuthType() {
        return getIntent().getIntExtra(AUTH_TYPE, 0);
    }

    public boolean isFromLogin() {
        return getIntent().getBooleanExtra(FROM_LOGIN, false);
    }

    private AuthMethod2 getAuthProcessor() {
        return SessionClient.getInstance().getLoginSubscription().getAuthProcessor();
    }

    /**
     * Shows the challenge of the authentication now running and waits for a new response.
     */
    public void restartAuth() {
        AuthMethod2 processor = getAuthProcessor();
        authActive = processor != null;
        titleView.setText(ResourceLookup.getString(R.string.AUTHENTICATE));
        String challenge = processor instanceof TextToken ? ((TextToken) processor).getValue() : null;
        challengeView.setText(challenge == null ? "" : ResourceLookup.getString(R.string.CHALLENGE) + ": " + challenge);
        challengeView.setVisibility(challenge == null ? View.GONE : View.VISIBLE);
        responseEdit.setText("");
        responseEdit.setVisibility(processor != null && (processor.requiresInput() || challenge != null) ? View.VISIBLE : View.GONE);
        showProgress(false);
        LogUtils.logValue("AuthActivity.restartAuth type=" + getAuthType() + " processor=" + processor, true);
    }

    private void submit() {
        AuthMethod2 processor = getAuthProcessor();
        if (processor == null) {
            LogUtils.logFailure("AuthActivity.submit: no authentication is running");
            finish();
            return;
        }
        showProgress(true);
        SessionClient.getInstance().getLoginSubscription().sendAuthResponse(responseEdit.getText().toString().trim());
    }

    /**
     * The authentication failed: the server refused the login and the session logged out (with
     * its reason shown or not), so the screen closes to the login screen, where a new login starts.
     */
    public void onAuthFailed(boolean logout) {
        authActive = false;
        showProgress(false);
        finish();
    }

    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!show);
        responseEdit.setEnabled(!show);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the authentication and the session, unless the flow asked to keep it.
        if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra(CANCEL_ON_BACK, true)) {
            authActive = false;
            LogoutManager.logout(LogoutReason.interrupted);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        setIntent(intent);
        restartAuth();
    }

    @Override
    public boolean isAuthActive() {
        return authActive;
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /** The main screen follows the passed challenge of a login from the login screen; a reconnect's goes back to its screen. */
    @Override
    public boolean isDemo() {
        return isFromLogin();
    }

    @Override
    public void onLoginSucceeded() {
        authActive = false;
        finish();
    }
}
