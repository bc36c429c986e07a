package pricing;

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
import com.connection.util.StatusCodeWithFlag;

import login.LoginResponse;

/**
 * The application's side of a login: it is told every step of authentication and the outcome,
 * supplies the tokens, and says which token kinds it holds or wants and whether a dropped
 * connection may reconnect.
 */
public interface LoginListener {

    void onChallenge(AuthChallenge challenge);

    void onAuthResult(AuthResult result, AuthState.Phase phase);

    void onChallengeMessage(ChallengeMessage message);

    void onAuthComplete(long value);

    void onAuthStep(AuthResult result);

    void onAuthUpdate(AuthUpdate update);

    void onAuthPrompt(AuthPrompt prompt);

    void onAuthNotice(AuthNotice.Type type);

    void onAuthError(String error, MobileAuthParams params);

    LoadedTokenDataList tokens();

    void onSessionReset();

    void onLoginFailed(StatusCodeWithFlag status, MobileAuthParams params);

    void onLoginSuccess(LoginResponse response, MobileAuthParams params);

    void onTimeout();

    void onRedirect(String hostPort);

    void onProgress(int progress);

    void onCompetition(String value);

    void onNoSwitchToRw();

    void onDisconnected();

    void onLogout();

    /**
     * Runs the task on the thread the listener's owner handles session events on.
     */
    void post(Runnable runnable);

    boolean isReconnectAllowed();

    boolean isSeamlessReconnect();

    boolean isSecureReconnect();

    boolean isTokenLogin();

    boolean hasPermToken();

    boolean hasTstToken();

    boolean wantsPermToken();

    boolean wantsTstToken();

    boolean reusePermToken();

    TokenType tstTokenType();
}
