package atws.activity.login;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import com.connection.auth2.LoadedTokenDataList;

/**
 * The login screen: user name and password, the login button and a message line.
 */
public class LoginActivity extends LoginBaseActivity {

    private TextView messageView;
    private LoadedTokenDataList loadedTokens;

    @Override
    protected int getLayoutResId() {
        return R.layout.login;
    }

    @Override
    protected void onCreateContent(android.os.Bundle state) {
        super.onCreateContent(state);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getItems();
            }
        });
    }

    @Override
    protected void showMessage(CharSequence msg) {
        if (messageView == null) {
            messageView = (TextView) findViewById(R.id.login_message);
        }
        messageView.setText(msg);
    }

    @Override
    public boolean isShowing() {
        return !isFinishing() && getReceiver().isCreated() && !getReceiver().isPaused();
    }

    /**
     * Keeps the tokens stored on the device for the next login; a null result clears them.
     */
    @Override
    public void onAuthResult(View caller, LoadedTokenDataList result) {
        loadedTokens = result;
        LogUtils.logValue("login tokens loaded: " + (result == null ? "none" : result.keySet()), true);
        showProgress(false);
    }

    protected LoadedTokenDataList getLoadedTokens() {
        return loadedTokens;
    }

    /**
     * The login was refused: the password is wiped and asked for again.
     */
    public void onLoginFailed() {
        showProgress(false);
        getProcessor().setText("");
        getProcessor().requestFocus();
    }

    /**
     * The demo e-mail state changed; the controller shows the matching state.
     */
    public void onDemoEmailState() {
        if (loginController != null) {
            loginController.refresh();
        }
    }
}
