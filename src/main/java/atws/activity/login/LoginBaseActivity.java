/*
 * Base login screen that themes itself, sets up the username and password fields, and hands login
 * work to a LoginActLogic created over this activity. onCreateContent wires the fields and a
 * repeated-tap target on the logo. Pressing enter in the password field runs getItems, which
 * either logs in through the controller or calls onAuthResult with nulls and refocuses input. Each
 * resume consults the login subscription to reset the fields while a login is running, and
 * showProgress tints the welcome background while work is pending. Subclasses supply the layout
 * and how a message is displayed.
 */
package atws.activity.login;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import app.LogUtils;
import app.ThresholdTrigger;
import app.login.LoginCredentials;

import atws.activity.base.BaseActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.LoginDialogHost;
import atws.shared.auth.token.TokenRequest;
import atws.shared.bulletin.BulletinPopupBlocker;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;
import com.connection.auth2.LoadedTokenDataList;
import pricing.TradingControl;

abstract public class LoginBaseActivity extends BaseActivity implements LoginDialogHost, BulletinPopupBlocker {

    /**
     * Welcome background loaded in onCreateContent and tinted by showProgress. onDestroy clears
     * it, after which showProgress only logs.
     */
    private Drawable backgroundDrawable;
    /**
     * Tint created lazily on the first showProgress(true) and reused by later calls.
     */
    private ColorFilter backgroundColorFilter;
    protected LoginActLogic loginController;
    private EditText usernameEdit;
    private EditText passwordEdit;


    protected EditText getUsernameEdit() {
        return usernameEdit;
    }

    /**
     * The password field is exposed under this name.
     */
    protected EditText getProcessor() {
        return passwordEdit;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    public void onRestoreState(Bundle ignored) {
    }

    @Override
    protected void onCreateContent(Bundle state) {
        // Loaded first, so showProgress has a drawable to tint. The theme then follows the
        // dark-theme setting from ViewUtils.
        backgroundDrawable = loadBackground(R.drawable.login_welcome_screen);
        setTheme(ViewUtils.isDarkTheme() ? R.style.LoginTheme : R.style.LoginThemeLight);
        disableWindowTitle();
        setStatusBarColorCompat(ViewUtils.resolveColor(this, R.attr.colorPrimaryDark));

        setContentView(getLayoutResId());
        // Every later login action (login, validateAndLogin, refresh, onStop) goes through this
        // controller.
        loginController = new LoginActLogic(this);

        usernameEdit = (EditText) findViewById(R.id.edit_username);
        // Android applies the filters in array order to each edit: first the username character
        // filter, then the lower-case filter.
        usernameEdit.setFilters(new InputFilter[]{new LoginActLogic.UsernameCharFilter(), new LoginActLogic.LowerCaseInputFilter()});

        passwordEdit = (EditText) findViewById(R.id.edit_password);
        // Enter in the password field submits through getItems.
        ActivityUtils.setOnEnterAction(this, passwordEdit, new Runnable() {
            @Override
            public void run() {
                getItems();
            }
        });

        // Prefills the saved username, or clears the field when saving is off.
        restoreUsername();

        // The stub is pointed at the full-graph logo layout before inflating, and inflate returns
        // that layout's root.
        ViewStub logoStub = (ViewStub) getRootView().findViewById(R.id.companyLogoStub);
        logoStub.setLayoutResource(R.layout.welcome_fragment_logo_full_graph);
        View root = logoStub.inflate();


        // The inflated logo layout may carry a company-name text. When it does, that text becomes
        // the tap target; otherwise the large logo does.
        TextView tv = (TextView) root.findViewById(R.id.companyName);
        View rightIconView = tv;
        if (tv != null) {
            // Release builds show the default client name; other builds show a fixed label.
            tv.setText(TradingControl.isReleaseBuild() ? TradingControl.getDefaultClientName() : "IBKR Mobile");
        } else {
            rightIconView = root.findViewById(R.id.largeLogo);
        }
        rightIconView.setOnClickListener(new View.OnClickListener() {
            // Each click hits this trigger, which is built with a count of 5, a 2000 ms value and
            // a runnable that opens LoginOptionsActivity. The listener owns one trigger, so its
            // count carries across clicks.
            private final ThresholdTrigger m_trigger = new ThresholdTrigger(5, new Runnable() {
                public void run() {
                    getActivity().startActivity(new Intent(getActivity(), LoginOptionsActivity.class));
                }
            }, 2000/*2 sec*/);

            @Override
            public void onClick(View v) {
                m_trigger.hit();
                LogUtils.logRecord("header rigth icon click. m_count=" + m_trigger.getCount());
            }
        });

        // Subclasses display the fixed string followed by the build suffix from ViewUtils.
        showMessage("8.4.54" + ViewUtils.getBuildSuffix());
    }

    /**
     * Submits the form. Credentials with a non-empty login go to the controller's login(). Null
     * credentials or a blank login call onAuthResult with a null view and token list, then move
     * focus to the username field unless either field already has it. Example: login "abc" reaches
     * login(); login "" takes the second branch.
     */
    protected void getItems() {
        LoginCredentials creds = loginController.getCredentials();

        if (creds != null && LogUtils.hasText(creds.getLogin())) {
            LogUtils.logValue("Login clicked with demo=email", true);
            loginController.login();
        } else {
            LogUtils.logValue("Paid login clicked", true);
            onAuthResult((View) null, (LoadedTokenDataList) null);
            if (!usernameEdit.hasFocus() && !passwordEdit.hasFocus()) {
                usernameEdit.requestFocus();
            }
        }
    }

    protected abstract int getLayoutResId();

    protected abstract void showMessage(CharSequence msg);

    /**
     * Fills the username field from AppPreferences only when saving is enabled and a non-empty
     * name is stored. Otherwise it writes an empty string, which wipes any typed text.
     */
    protected void restoreUsername() {
        AppPreferences p = AppPreferences.instance;
        String uname = p.getUname();
        usernameEdit.setText(p.isSaveUsername() && LogUtils.hasText(uname) ? uname : "");
    }


    /**
     * Passes a token request result to the controller to be validated and logged in.
     */
    protected void setAuthToken(TokenRequest result) {
        loginController.validateAndLogin(result);
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();

        // The subscription's FYI and app data are initialized on every resume, before the
        // login-in-progress check.
        LoginSubscription subscription = SessionClient.configureLoginMonitor().getLoginSubscription();
        subscription.initFyiAndAppData();

        // While a login is running, the password is wiped, the username is reset from preferences,
        // and child subscriptions are turned off.
        if (subscription.isLoginInProgress()) {
            passwordEdit.setText("");
            restoreUsername();
            subscription.setChildrenSubscribed(false);
        }
        if (loginController != null) {
            loginController.refresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loginController != null) {
            loginController.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping both references sends later showProgress calls to the logging branch instead of
        // tinting.
        backgroundDrawable = null;
        backgroundColorFilter = null;
        super.onDestroy();
    }

    /**
     * Overlays the background with a semi-transparent red in SRC_OVER mode while progress shows,
     * and clears it when hidden. On Lollipop and later the current filter is read first, so a
     * tinted drawable is not tinted again and an untinted one is not cleared again. Older versions
     * set or clear the filter unconditionally.
     */
    @Override
    public void showProgress(boolean show) {
        if (backgroundDrawable != null) {
            if (show) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (backgroundDrawable.getColorFilter() == null) {
                        if (backgroundColorFilter == null) {
                            backgroundColorFilter = new PorterDuffColorFilter(
                                    getResources().getColor(R.color.rta_login_screen_red_semi_transparent),
                                    PorterDuff.Mode.SRC_OVER);
                        }
                        backgroundDrawable.setColorFilter(backgroundColorFilter);
                    }
                } else {
                    if (backgroundColorFilter == null) {
                        backgroundColorFilter = new PorterDuffColorFilter(
                                getResources().getColor(R.color.rta_login_screen_red_semi_transparent),
                                PorterDuff.Mode.SRC_OVER);
                    }
                    backgroundDrawable.setColorFilter(backgroundColorFilter);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (backgroundDrawable.getColorFilter() != null) {
                        backgroundDrawable.clearColorFilter();
                    }
                } else {
                    backgroundDrawable.clearColorFilter();
                }
            }
        } else {
            LogUtils.logFailure("applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange.");
        }
    }

}
