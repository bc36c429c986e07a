package app.login;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthMethod2;
import com.connection.auth2.BinaryToken;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SelectableAuthMethod;
import com.connection.auth2.SwcrMessage;
import com.connection.auth2.TextToken;
import com.connection.auth2.TokenSource;
import com.connection.auth2.TokenType;
import com.connection.util.StatusCodeWithFlag;

/**
 * Operations a login session exposes: sending auth traffic, lifecycle control and state queries.
 */
public interface LoginSession {
    TokenType getSettings();

    LoadedTokenDataList getSession();

    boolean isLoggedIn();

    void sendRequestWithCallback(AuthMethod2 method2, SwcrMessage.SwtkInfo swtkInfo);

    void sendMessage(TokenSource source);

    void sendStatus(BinaryToken token);

    void sendPing(TextToken token);

    void stop();

    void logError(String s);

    void reset();

    boolean isConnecting();

    boolean isReconnecting();

    boolean isDisconnected();

    void setRetryCount(int i);

    void setTimestamp(long l);

    void sendLogin(StatusCodeWithFlag statusCodeWithFlag, MobileAuthParams mobileAuthParams);

    void sendCommand(SelectableAuthMethod selectableAuthMethod);

    void start3();

    /**
     * Queues a task to run in the session's own context rather than on the caller's thread.
     */
    void postTask(Runnable runnable);

    void setServerName(String s);

    void disconnect();

    void sendMessageText(String msg, MobileAuthParams mobileAuthParams);

    void connect();

    void sendAuthConfig(AuthHandler.AuthConfig authConfig);

    void sendLoginRequest(LoginDetails details, MobileAuthParams mobileAuthParams);

    void sendRequest(AuthMethod2 request);

    boolean isSecure();

    boolean isOnline();

    boolean isPaused();

    boolean isSubscribed();

    boolean isStopped();
}
