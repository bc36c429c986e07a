package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.app.LogoutManager;
import atws.shared.auth.AdsaManager;
import atws.shared.auth.AuthLogic;
import atws.shared.bulletin.BulletinPopupBlocker;
import atws.shared.lang.ResourceLookup;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.TextToken;
import pricing.LogoutReason;
import pricing.TradingControl;

/**
 * Second factor screen: shows the challenge of the running authentication (a security card's index
 * image, or a challenge with one or two code fields) through AuthLogic and sends the user's
 * response to it. Started by the login flow with the authentication type in the intent.
 */
public class AuthActivity extends BaseActivity implements AuthScreen, BulletinPopupBlocker, AuthLogic.AuthLogicHost {

    private static final String AUTH_TYPE = "atws.form.login.authenticationType";
    private static final String FROM_LOGIN = "atws.form.login.fromLogin";
    private static final String CANCEL_ON_BACK = "atws.form.login.cancelAuthOnBack";
    private static final String CHANGE_DEVICE = "atws.auth.second_factor.change_device";
    private static final String SHOW_DSA_ADS = "show.dsa.ads";
    private static final String REDUCE_BINGO_DESCRIPTION = "reduce.bingo.description";

    private TextView titleView;
    private View submitButton;
    private View progressView;
    private AuthLogic authLogic;
    private boolean authActive;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.auth_screen);
        titleView = (TextView) findViewById(R.id.auth_title);
        submitButton = findViewById(R.id.button_submit);
        progressView = findViewById(R.id.auth_progress);
        final int authType = getAuthType();
        boolean cancelOnBack = getIntent().getBooleanExtra(CANCEL_ON_BACK, true);
        // a security card shows its index image (the index numbers' label left out once the user has seen it a few times)
        int[] hideIds = authType != 1 ? new int[] {R.id.auth_card_image, R.id.text_bingo_message_txt, R.id.text_index_numbers}
                        : getIntent().getBooleanExtra(REDUCE_BINGO_DESCRIPTION, false) ? new int[] {R.id.auth_response2, R.id.text_index_numbers}
                        : new int[] {R.id.auth_response2};
        int[] showIds = authType == 1 ? new int[] {R.id.auth_card_image} : authType == 8 ? new int[] {R.id.button_req_new_security_code} : new int[0];
        findViewById(R.id.button_cancel).setVisibility(cancelOnBack ? View.VISIBLE : View.GONE);
        authLogic = new AuthLogic(this, savedInstanceState, hideIds, showIds, authType, cancelOnBack,
                                  TradingControl.getInstance().getReadOnlyState().isReadOnlyEnabled(), new Runnable() {
                    @Override
                    public void run() {
                        // security card info dialog, else the challenge's description
                        if (authType == 1) {
                            showDialog(85);
                        } else {
                            findViewById(R.id.challenge_description).setVisibility(View.VISIBLE);
                        }
                    }
                });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authLogic.onSubmitClick();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The device choice is offered only when the login flow found more than one token.
        authLogic.setChangeDeviceVisible(getIntent().getBooleanExtra(CHANGE_DEVICE, false));
        if (getIntent().getBooleanExtra(SHOW_DSA_ADS, false)) {
            authLogic.setupAdvertisement(getIntent());
        }
        restartAuth();
        processSdsaResponse(getIntent());
    }

    /** The authenticator app's answer (authapp://DSA/...) goes to the running authentication. */
    private void processSdsaResponse(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "authapp".equals(data.getScheme())) {
            AdsaManager.processSdsaResponse2(data, this);
        }
    }

    private int getAuthType() {
        return getIntent().getIntExtra(AUTH_TYPE, 0);
    }

    public boolean isFromLogin() {
        return getIntent().getBooleanExtra(FROM_LOGIN, false);
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    /**
     * Shows the challenge of the authentication now running and waits for a new response.
     */
    public void restartAuth() {
        AuthProcessor processor = getProcessor();
        authActive = processor != null;
        titleView.setText(ResourceLookup.getString(R.string.AUTHENTICATE));
        int authType = getAuthType();
        authLogic.refreshChallenge();
        authLogic.setChallengeVisibility(authType != 1, false);
        // a security card's help (its info dialog, 85) is reached through the help icon too
        if (authType == 1) {
            getToolbar().findViewById(R.id.securityCodeHelp).setVisibility(View.VISIBLE);
        }
        authLogic.updateHint(false, authType != 1);
        // a challenge that the authenticator app answers: the screen waits for it
        if (authType == 4 && processor instanceof TextToken && AdsaManager.isSubTypeTwo((TextToken) processor)
            && AuthLogic.getSdsaState(processor).isEnabled()) {
            findViewById(R.id.sdsa).setVisibility(View.VISIBLE);
            findViewById(R.id.no_dsa_message).setVisibility(View.VISIBLE);
            authLogic.sendDsaChallenge();
        }
        showProgress(false);
        LogUtils.logValue("AuthActivity.restartAuth type=" + authType + " processor=" + processor, true);
    }

    @Override
    public void onPasscodeReceived(String passcode) {
        if (getProcessor() == null) {
            LogUtils.logFailure("AuthActivity.submit: no authentication is running");
            finish();
            return;
        }
        showProgress(true);
        SessionClient.getInstance().getLoginSubscription().sendAuthResponse(passcode);
    }

    @Override
    public void onChangeDeviceClicked() {
        TradingControl.getInstance().changeDevice();
    }

    /** Enter read only: the screen closes and the session goes on read-only, as the authenticator's challenge enters it. */
    @Override
    public void onAuthCancelled() {
        authActive = false;
        finish();
        SessionClient.getInstance().getLoginSubscription().onB2fRo();
        SessionClient.getInstance().startUpgrade();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = authLogic != null ? authLogic.createDialog(id) : null;
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        if (authLogic != null) {
            authLogic.saveState(outState);
        }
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
    }

    @Override
    public void onBackPressed() {
        // Back cancels the authentication and the session, unless the flow asked to keep it.
        if (getIntent().getBooleanExtra(CANCEL_ON_BACK, true)) {
            authActive = false;
            LogoutManager.logout(LogoutReason.interrupted);
        }
        super.onBackPressed();
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        setIntent(intent);
        restartAuth();
        processSdsaResponse(intent);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int getCodeFieldId() {
        return R.id.auth_response;
    }

    @Override
    public int getSecondaryFieldId() {
        return R.id.auth_response2;
    }

    @Override
    public int getChallengeViewId() {
        return R.id.challenge_txt;
    }

    @Override
    public int getBitmapViewId() {
        return R.id.auth_card_image;
    }

    @Override
    public AuthProcessor getProcessor() {
        return SessionClient.getInstance().getLoginSubscription().getAuthProcessor();
    }

    @Override
    public View getRootView() {
        return super.getRootView();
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
