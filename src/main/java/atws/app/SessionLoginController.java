package atws.app;

import app.allocation.AllocationDataHolder;
import app.i18n.AppStrings;
import app.login.AuthRequest;
import app.login.LoginController;
import app.login.UserCredentials;
import app.session2.UserSession;
import pricing.ErrorReason;
import pricing.TradingControl;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.SwcrMessage;
import com.connection.auth2.TextToken;
import com.connection.auth2.TokenSource;
import com.connection.auth2.TwoFactorAuthMethod;
import com.connection.util.StatusCodeWithFlag;

/**
 * The auth exchange of the session client's logins (the login messages that carry auth data):
 * the auth handler's questions are answered from the login in progress, and each step that needs
 * the user (second factor, its choice, a challenge, a token) goes to the login subscription, which
 * opens the screen that asks for it.
 */
class SessionLoginController extends LoginController {

    private final LoginSubscription subscription;
    private final SessionClient client;

    SessionLoginController(LoginSubscription subscription, SessionClient client) {
        this.subscription = subscription;
        this.client = client;
    }

    /** The user of the login in progress: the client's session logs in with it. */
    @Override
    public UserCredentials getUser() {
        UserSession session = client.getUserSession();
        return session != null ? session.getUser() : null;
    }

    @Override
    public String getPassword() {
        UserCredentials user = getUser();
        return user != null ? user.getPassword() : null;
    }

    /** An auth that starts while the app is in the background is a reconnect nobody asked for. */
    @Override
    public boolean isReady() {
        return subscription.isAppInForeground();
    }

    /** A second password auth is refused once the session is logged in. */
    @Override
    public boolean isAllowed() {
        return !subscription.isLoggedIn();
    }

    @Override
    public LoadedTokenDataList getSession() {
        return subscription.getPermanentToken();
    }

    @Override
    public void setTstListener(TokenSource tokenSource) {
        tokenSource.setTokens(subscription.getPermanentToken());
    }

    @Override
    public void setProtocolListener(AuthHandler.AuthConfig authConfig) {
        subscription.onAuthResult(authConfig);
    }

    @Override
    public void setPasswordExpiry(long daysLeft) {
        subscription.onPasswordExpiry(daysLeft);
    }

    @Override
    public void setMessageListener(BinaryToken token) {
        subscription.onBinaryTokenRequest(token);
    }

    @Override
    public void setResponseListener(TextToken challenge) {
        setTokenListener(challenge);
    }

    @Override
    public void setTokenListener(AuthProcessor method) {
        if (method instanceof TwoFactorAuthMethod) {
            subscription.onTwoFactorRequest((TwoFactorAuthMethod) method);
        } else {
            subscription.onChallengeRequest(method);
        }
    }

    @Override
    public void setTokenListener(AuthProcessor method, SwcrMessage.SwtkInfo info) {
        setTokenListener(method);
    }

    @Override
    public void setSecondFactorListener(SelectableAuthMethod methods) {
        subscription.onSecondFactorSelection(methods);
    }

    @Override
    public void onText(String text) {
        subscription.showLoginMessage(text);
    }

    /** The auth was stopped or cancelled: the login screen is shown as it now stands. */
    @Override
    public void onStop() {
        subscription.onLoginStopped();
    }

    @Override
    public void onDisconnected() {
        subscription.onLoginStopped();
    }

    /** The auth session closed: the login goes on to the server's reply. */
    @Override
    public void onReconnect() {
        subscription.updateProgress(90);
    }

    @Override
    public void handleAuthRequest(AuthRequest authRequest) {
        subscription.updateProgress(100);
    }

    /** A competing session: the text the server sent with it. */
    @Override
    public void sendCommand(String text) {
        subscription.handleCompetition(text);
    }

    @Override
    public void sendLogin(AllocationDataHolder allocation) {
        TradingControl.getInstance().onLoginAllocation(allocation);
    }

    /** The login or its auth failed (e.g. a wrong second factor): the login ends with that reason shown. SILENT (an auth
     *  start with no screen in front) is a quiet interruption: the login goes on. */
    @Override
    public void sendRequest(StatusCodeWithFlag status) {
        super.sendRequest(status);
        if (status != ErrorReason.silent) {
            subscription.handleLoginError(status, getState());
        }
    }

    @Override
    public void onTimeout() {
        subscription.handleLoginError(new ErrorReason(AppStrings.translate(AppStrings.FAILED_BY_TIMEOUT)), new MobileAuthParams());
    }
}
