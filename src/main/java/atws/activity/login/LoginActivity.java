package atws.activity.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.login.LoginCredentials;

import atws.app.R;
import atws.shared.activity.launcher.DemoAutoLogin;
import atws.shared.activity.login.DemoLoginDialog;
import atws.shared.activity.login.DemoLoginHost;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.persistent.SharedPersistentStorage;
import com.connection.auth2.LoadedTokenDataList;

/**
 * The login screen: user name and password, the login button, the demo button and a message line.
 */
public class LoginActivity extends LoginBaseActivity implements DemoLoginHost {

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
        findViewById(R.id.demo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDemoLogin();
            }
        });
        // started for the demo (a demo link, or a screen that was itself started for it)
        if (DemoAutoLogin.isDemoActivity(this)) {
            showDemoLogin();
        }
    }

    private void showDemoLogin() {
        Bundle args = new Bundle();
        args.putString("atws.demo.user.email.login.type", DemoLoginDialog.DemoLoginType.EMAIL_ONLY.name());
        new DemoLoginDialog(this, args).show();
    }

    /** The demo dialog took a valid e-mail: it is kept for the next demo and the demo login starts. */
    @Override
    public void onUserSaved(LoginCredentials lc) {
        SharedPersistentStorage.getInstance().setDemoAccount(lc);
        LoginActLogic.setLastDemoLoginTime(System.currentTimeMillis());
        loginController.demoLogin(lc);
    }

    @Override
    public Context getContext() {
        return this;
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
