/*
 * Relays each login event of the trading control to one of two places: screen-facing events
 * (progress, messages, errors, stops) go to the login subscription, and session-level events
 * (reset, logged in, logged out, connection settings) go to the session client. Failures without a
 * status code of their own are wrapped in an ErrorReason and passed with a fresh MobileAuthParams,
 * so handleLoginError always receives both arguments. The control's yes/no token questions are
 * answered from the subscription's settings and from the credentials of the login in progress. Any
 * missing credentials, tokens or connection parameters make those answers false. The adapter keeps
 * no state beyond its two references.
 */
package atws.app;

import app.LogUtils;
import app.i18n.AppStrings;
import app.login.UserCredentials;
import login.LoginResponse;
import pricing.ErrorReason;
import pricing.LoginListener;

import com.connection.auth2.AuthChallenge;
import com.connection.auth2.AuthNotice;
import com.connection.auth2.AuthPrompt;
import com.connection.auth2.AuthResult;
import com.connection.auth2.AuthState;
import com.connection.auth2.AuthUpdate;
import com.connection.auth2.ChallengeMessage;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenType;
import com.connection.connect.ConnectionParams;
import com.connection.util.StatusCodeWithFlag;

/**
 * Hands the trading control's login events to the login subscription (the screens' side of the
 * login) and to the client that owns the session, and answers the control's token questions from
 * the credentials of the login in progress.
 */
class LoginEventsAdapter implements LoginListener {

    /**
     * Receives most events, and also supplies the stored permanent token and the token permissions
     * the control asks about.
     */
    private final LoginSubscription subscription;
    /**
     * Owns the session: it is told about resets, login and logout, and supplies the default
     * connection parameters.
     */
    private final SessionClient client;

    LoginEventsAdapter(LoginSubscription subscription, SessionClient client) {
        this.subscription = subscription;
        this.client = client;
    }

    /**
     * Null while no login is in progress; every caller below checks for that and answers false.
     */
    private UserCredentials credentials() {
        return subscription.getLoginParams();
    }

    @Override
    public void onChallenge(AuthChallenge challenge) {
        // The challenge itself is answered on the auth screen the auth handler opens; here the
        // login only moves on a step.
        LogUtils.logMessage("LoginEvents.onChallenge: " + challenge);
        subscription.updateProgress(0);
    }

    @Override
    public void onAuthResult(AuthResult result, AuthState.Phase phase) {
        LogUtils.logMessage("LoginEvents.onAuthResult: " + result + " phase=" + phase);
        if (result.isSuccess()) {
            subscription.updateProgress(0);
        } else {
            // The failed result's code and message become the reason shown; the result carries no
            // auth parameters, so an empty MobileAuthParams goes with it.
            subscription.handleLoginError(new ErrorReason(result.code(), result.message(), true, null), new MobileAuthParams());
        }
    }

    @Override
    public void onChallengeMessage(ChallengeMessage message) {
        LogUtils.logMessage("LoginEvents.onChallengeMessage: features=" + message.features());
    }

    @Override
    public void onAuthComplete(long value) {
        LogUtils.logMessage("LoginEvents.onAuthComplete: " + value);
        subscription.updateProgress(0);
    }

    @Override
    public void onAuthStep(AuthResult result) {
        if (result.isSuccess()) {
            subscription.updateProgress(0);
        } else {
            LogUtils.logFailure("LoginEvents.onAuthStep failed: " + result);
        }
    }

    @Override
    public void onAuthUpdate(AuthUpdate update) {
        // A waiting update counts down on the progress screen until its time runs out.
        long end = update.isWaiting() ? System.currentTimeMillis() + update.secondsLeft() * 1000L : -1L;
        // For example, a waiting update with 30 seconds left received at time T gives an end of T
        // + 30000 ms; an update that is not waiting passes -1 as the end time.
        subscription.setProgressVisibleWithText(update.status(), null, end);
    }

    @Override
    public void onAuthPrompt(AuthPrompt prompt) {
        // With title "Notice" and text "Check device", the message reads "Notice", a line break,
        // then "Check device"; a blank title shows the text alone.
        subscription.showLoginMessage(LogUtils.isNotBlank(prompt.title()) ? prompt.title() + "\n" + prompt.text() : prompt.text());
    }

    @Override
    public void onAuthNotice(AuthNotice.Type type) {
        if (type == AuthNotice.Type.PASSWORD_EXPIRED) {
            // The notice carries no day count, so -1 is passed in place of the days left.
            subscription.onPasswordExpiry(-1L);
        } else {
            LogUtils.logValue("LoginEvents.onAuthNotice: " + type, true);
        }
    }

    @Override
    public void onAuthError(String error, MobileAuthParams params) {
        subscription.onLoginAuthError(error, params);
    }

    @Override
    public LoadedTokenDataList tokens() {
        return subscription.getPermanentToken();
    }

    @Override
    public void onSessionReset() {
        client.onSessionReset();
    }

    @Override
    public void onLoginFailed(StatusCodeWithFlag status, MobileAuthParams params) {
        subscription.handleLoginError(status, params);
    }

    @Override
    public void onLoginSuccess(LoginResponse response, MobileAuthParams params) {
        // The connection state moves to logged in first (the client takes the new session), so the
        // subscription's login chain runs on it.
        client.getAppData().onLoggedIn();
        // Called second, so the subscription sees the connection state already set to logged in.
        subscription.onLogin(response, params);
    }

    @Override
    public void onTimeout() {
        // A timeout has no server status, so the reason is built from the translated timeout text.
        subscription.handleLoginError(new ErrorReason(AppStrings.translate(AppStrings.FAILED_BY_TIMEOUT)), new MobileAuthParams());
    }

    @Override
    public void onRedirect(String hostPort) {
        subscription.redirect(hostPort);
    }

    @Override
    public void onProgress(int progress) {
        subscription.updateProgress(progress);
    }

    @Override
    public void onCompetition(String value) {
        subscription.handleCompetition(value);
    }

    @Override
    public void onNoSwitchToRw() {
        // A reconnect with nothing to authenticate with: the login stops where it is.
        LogUtils.logValue("LoginEvents.onNoSwitchToRw: login stopped", true);
        // The progress display is hidden first, so the stopped login screen shows no spinner.
        subscription.setProgressVisible(false);
        subscription.onLoginStopped();
    }

    @Override
    public void onDisconnected() {
        subscription.onLoginStopped();
    }

    @Override
    public void onLogout() {
        client.getAppData().onLoggedOut();
    }

    @Override
    public void post(Runnable runnable) {
        subscription.post(runnable);
    }

    @Override
    public boolean isReconnectAllowed() {
        // A reconnect is allowed only while the app is in the foreground.
        return subscription.isAppInForeground();
    }

    @Override
    public boolean isSeamlessReconnect() {
        LoadedTokenDataList tokens = subscription.getPermanentToken();
        // A seamless reconnect needs token auth to be allowed and a stored token list that is
        // neither null nor empty.
        return subscription.isTokenAuthAllowed() && tokens != null && !tokens.isEmpty();
    }

    @Override
    public boolean isSecureReconnect() {
        // Stored secrets are offered again only over a secure connection.
        ConnectionParams params = client.getDefaultConnectionParams();
        // Null connection parameters count as not secure.
        return params != null && params.isSecureConnect();
    }

    @Override
    public boolean isTokenLogin() {
        UserCredentials credentials = credentials();
        // A token login means the current credentials carry at least one token.
        return credentials != null && !credentials.getTokens().isEmpty();
    }

    @Override
    public boolean hasPermToken() {
        UserCredentials credentials = credentials();
        return credentials != null && credentials.hasPermToken();
    }

    @Override
    public boolean hasTstToken() {
        UserCredentials credentials = credentials();
        return credentials != null && credentials.hasTst();
    }

    @Override
    public boolean wantsPermToken() {
        // A permanent token is requested only when token auth and token storage are both allowed.
        return subscription.isTokenAuthAllowed() && subscription.isTokenStorageAllowed();
    }

    @Override
    public boolean wantsTstToken() {
        return subscription.isTstAllowed();
    }

    @Override
    public boolean reusePermToken() {
        // Reuse depends on token storage alone, even when token auth is off.
        return subscription.isTokenStorageAllowed();
    }

    @Override
    public TokenType tstTokenType() {
        return subscription.getTokenType();
    }
}
