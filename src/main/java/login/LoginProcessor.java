package login;

import app.LogUtils;
import app.allocation.AllocationDataHolder;
import app.dispatch.Dispatcher;
import app.handlers.CommandListener;

import com.connection.auth2.AuthChallenge;
import com.connection.auth2.AuthNotice;
import com.connection.auth2.AuthPrompt;
import com.connection.auth2.AuthResult;
import com.connection.auth2.AuthState;
import com.connection.auth2.AuthUpdate;
import com.connection.auth2.ChallengeMessage;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.Credentials;
import com.connection.util.StatusCodeWithFlag;

import messages.MessageProxy;
import messages.core.FixTags;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives one login on one connection: the login command and the auth exchange report to it, and
 * the subclass decides what each step means for the session. The processor keeps the auth params
 * of the login, the server properties received and the state of the login.
 */
public abstract class LoginProcessor {

    /**
     * A processor for a login reply nobody waits for, such as the answer to a logout: it takes
     * every event and does nothing with it.
     */
    public static final LoginProcessor EMPTY = new LoginProcessor() {
        @Override
        public Credentials credentials() {
            return null;
        }

        @Override
        public String deviceId() {
            return null;
        }

        @Override
        public void onChallenge(AuthChallenge challenge) {
        }

        @Override
        public void onAuthResult(AuthResult result, AuthState.Phase phase) {
        }

        @Override
        public void onChallengeMessage(ChallengeMessage message) {
        }

        @Override
        public void onAuthComplete(long value) {
        }

        @Override
        public void onAuthStep(AuthResult result) {
        }

        @Override
        public void onAuthUpdate(AuthUpdate update) {
        }

        @Override
        public void onAuthPrompt(AuthPrompt prompt) {
        }

        @Override
        public LoadedTokenDataList tokens() {
            return null;
        }

        @Override
        public void onSessionReset() {
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onWrongPassword() {
        }

        @Override
        public void onRejected() {
        }

        @Override
        public void onRedirect(String hostPort) {
        }

        @Override
        public void onLoginSuccess(LoginResponse response) {
        }

        @Override
        public void onCompetition(String value) {
        }

        @Override
        public void resendAuth() {
        }

        @Override
        public boolean isCompetitionAllowed() {
            return false;
        }

        @Override
        public void onOverrideUsername(String username) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onAuthError(String error) {
        }

        @Override
        public void onAuthNotice(AuthNotice.Type type) {
        }

        @Override
        public boolean isReconnectAllowed() {
            return false;
        }

        @Override
        public void onAllocationUpdate(AllocationDataHolder allocation) {
        }
    };

    private final Map<String, Map<String, String>> serverProperties = new HashMap<>();
    private volatile BaseDispatcher dispatcher;
    private MobileAuthParams authParams;
    private Credentials savedCredentials;
    private StatusCodeWithFlag lastFailure;
    private boolean changeDeviceRequested;
    private boolean loginFinished;

    public abstract Credentials credentials();

    public abstract String deviceId();

    public abstract void onChallenge(AuthChallenge challenge);

    public abstract void onAuthResult(AuthResult result, AuthState.Phase phase);

    public abstract void onChallengeMessage(ChallengeMessage message);

    public abstract void onAuthComplete(long value);

    public abstract void onAuthStep(AuthResult result);

    public abstract void onAuthUpdate(AuthUpdate update);

    public abstract void onAuthPrompt(AuthPrompt prompt);

    public abstract LoadedTokenDataList tokens();

    public abstract void onSessionReset();

    public abstract void onTimeout();

    public abstract void onWrongPassword();

    public abstract void onRejected();

    public abstract void onRedirect(String hostPort);

    public abstract void onLoginSuccess(LoginResponse response);

    public abstract void onCompetition(String value);

    public abstract void resendAuth();

    public abstract boolean isCompetitionAllowed();

    public abstract void onOverrideUsername(String username);

    public abstract void onProgress(int progress);

    public abstract void onAuthError(String error);

    public abstract void onAuthNotice(AuthNotice.Type type);

    public abstract boolean isReconnectAllowed();

    public abstract void onAllocationUpdate(AllocationDataHolder allocation);

    /**
     * Called by the dispatcher the processor is set on, so a login step can close its connection.
     */
    public void attach(BaseDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * A reply of the login that carries a step of the auth exchange: the command stays registered
     * for the reply's request id, so the app's auth answers find it and the login's final reply
     * reaches it, and the step goes to the dispatcher's login handling, as an unkeyed one does.
     */
    public void onAuthMessage(CommandListener command, MessageProxy message) {
        BaseDispatcher current = dispatcher;
        if (current instanceof Dispatcher) {
            ((Dispatcher) current).registerCommand(message.getValue(FixTags.REQUEST_ID.getTag()), command);
            ((Dispatcher) current).handleLoginMessage(message);
        } else {
            LogUtils.logFailure("LoginProcessor.onAuthMessage: no dispatcher for " + message);
        }
    }

    public void onLoginFailed(StatusCodeWithFlag status) {
        lastFailure = status;
        LogUtils.logFailure("Login failed: " + status);
    }

    public StatusCodeWithFlag lastFailure() {
        return lastFailure;
    }

    /**
     * Keeps the properties of one group; a later group of the same name replaces the earlier.
     */
    public void onServerProperties(String key, Map<String, String> properties) {
        synchronized (serverProperties) {
            serverProperties.put(key, properties);
        }
    }

    public Map<String, String> serverProperties(String key) {
        synchronized (serverProperties) {
            Map<String, String> properties = serverProperties.get(key);
            return properties != null ? properties : Collections.<String, String>emptyMap();
        }
    }

    /**
     * Session data comes as a group of properties under its key; the value and code describe the
     * data and are only logged.
     */
    public void onSessionData(String key, Map<String, String> data, String value, Integer code) {
        LogUtils.logMessage("Session data: key=" + key + ", value=" + value + ", code=" + code);
        if (data != null) {
            onServerProperties(key, data);
        }
    }

    public MobileAuthParams authParams() {
        return authParams;
    }

    public void setAuthParams(MobileAuthParams authParams) {
        this.authParams = authParams;
    }

    /**
     * Closes the connection of this login with the given reason. Nothing happens before the
     * processor is attached to a dispatcher.
     */
    public void closeWithReason(StatusCodeWithFlag reason) {
        BaseDispatcher current = dispatcher;
        if (current != null) {
            current.closeWithReason(reason);
        } else {
            LogUtils.logFailure("LoginProcessor.closeWithReason: no dispatcher for " + reason);
        }
    }

    /**
     * The user asked to pass the second factor on another device: the auth is sent again, now
     * marked as a device change.
     */
    public void changeDevice() {
        changeDeviceRequested = true;
        resendAuth();
    }

    public boolean isChangeDeviceRequested() {
        return changeDeviceRequested;
    }

    public void finishLogin() {
        loginFinished = true;
    }

    public boolean isLoginFinished() {
        return loginFinished;
    }

    /**
     * Keeps the credentials of this login, with any token the server sent, for a reconnect.
     */
    public void saveCredentials() {
        savedCredentials = credentials();
    }

    public Credentials savedCredentials() {
        return savedCredentials;
    }

    public void logTokenState(String prefix) {
        LogUtils.logMessage(prefix + " authParams=" + authParams + ", changeDevice=" + changeDeviceRequested);
    }
}
