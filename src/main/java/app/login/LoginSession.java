/*
 * Contract between the login flow and the app hosting it. The flow asks the session about the
 * login: token type, stored permanent token, whether paper, demo, token, TST or token-storage use
 * is allowed, foreground state, pending auth, credentials and the status-code tracker. It also
 * reports each auth step: token, binary token, two-factor, second-factor selection and challenge
 * requests. Finally it reports outcomes such as onLogin, onFinishLogin, the error callbacks,
 * redirects, competition, password expiry and demo-email state.
 */
package app.login;

import atws.shared.app.DemoEmailState;
import atws.shared.app.StatusCodeTracker;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.TokenAuthRequest;
import com.connection.auth2.TokenType;
import com.connection.auth2.TwoFactorAuthMethod;
import com.connection.util.StatusCodeWithFlag;

import login.LoginResponse;

public interface LoginSession {
    TokenType getTokenType();

    LoadedTokenDataList getPermanentToken();

    boolean isLoggedIn();

    void onTokenAuthRequest(AuthProcessor authProcessor, AuthConfig.TokenState state);

    void onPermanentTokenRequest(TokenAuthRequest tokenRequest);

    void onBinaryTokenRequest(BinaryToken binaryToken);

    void onTwoFactorRequest(TwoFactorAuthMethod authProcessor);

    void onLoginStopped();

    void handleCompetition(String bulletinId);

    void onAdsaReset();

    boolean isAutoLoginEnabled();

    boolean isPaperLogin();

    boolean isPaperAllowed();

    void updateProgress(int progress);

    void onPasswordExpiry(long expiryDays);

    void handleLoginError(StatusCodeWithFlag error, MobileAuthParams authParams);

    void onSecondFactorSelection(SelectableAuthMethod authProcessor);

    void onFinishLogin();

    /**
     * Hands a Runnable to the session to run; which thread runs it is up to the implementation.
     */
    void post(Runnable runnable);

    void redirect(String hostPort);

    void onSilentLoginError();

    void onLoginAuthError(String message, MobileAuthParams authParams);

    void onB2fRo();

    void onAuthResult(AuthHandler.AuthConfig authConfig);

    void onLogin(LoginResponse loginData, MobileAuthParams authParams);

    void onChallengeRequest(AuthProcessor authProcessor);

    boolean isDemoLogin();

    boolean isTokenAuthAllowed();

    boolean isTstAllowed();

    boolean isTokenStorageAllowed();

    boolean isAppInForeground();

    boolean hasPendingAuth();

    UserCredentials getLoginParams();

    StatusCodeTracker getStatusCodeTracker();

    void onDemoEmailState(DemoEmailState emailState);

    /**
     * Looks up the demo email status for one instance thumbprint.
     */
    DemoEmailState.Status getDemoEmailStatus(String instanceThumbprint);

    void showContactUsPin();

    void cancelWatchlistSync();
}
