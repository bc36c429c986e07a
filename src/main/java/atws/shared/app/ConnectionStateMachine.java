/*
 * Tracks the connection lifecycle as one of five shared state objects and turns connection and
 * login events into calls on an AppHost. Each event method reads and replaces currentState under
 * stateLock. It picks the next state from a fixed set of allowed predecessors, then calls
 * transition outside the lock, which logs the change and runs the new state's enter with the event
 * data. An event that arrives in a state that does not accept it keeps the state and logs a
 * failure, but still re-runs enter for that state. onConnected with forceSecure true only starts
 * the secure handshake; the handler hears onConnected after a later onSecureConnected.
 */
package atws.shared.app;

import app.LogUtils;
import app.StringUtils;
import atws.shared.app2.AppHost;
import atws.shared.auth.AdsaManager;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionListener;
import com.connection.util.StatusCodeWithFlag;
import pricing.ErrorReason;
import pricing.TradingControl;

/**
 * Implementation of the State pattern for calling the proper
 * state handler methods.
 */
public class ConnectionStateMachine implements ConnectionListener {

    /**
     * The event methods compare states by identity (==), so only the constants below are ever
     * recognized as states.
     */
    public interface ConnectionState {
        /**
         * Processes required operations after connection has gone to this state.
         * For example, disconnected state in case of onDisconnect()
         */
        void enter(final AppHost handler, final Object data);

        /** Returns the name for logging purposes. */
        String getName();
    }

    public static final ConnectionState CONNECTED_STATE = new ConnectionState() {
        @Override
        public String getName() {
            return "CONNECTED"; // DON'T translate
        }

        @Override
        public void enter(final AppHost handler, Object data) {
            // data is the boxed forceSecure flag from onConnected, or Boolean.FALSE from refresh.
            // Only Boolean.TRUE starts the secure handshake, which puts off handler.onConnected
            // until SECURE_CONNECTED_STATE is entered.
            if (LogUtils.equalsSafe(data, Boolean.TRUE)) {
                TradingControl.getInstance().doSecureConnect();
            } else {
                handler.onConnected();
            }
        }
    };

    public static final ConnectionState SECURE_CONNECTED_STATE = new ConnectionState() {
        @Override
        public String getName() {
            return "SECURE_CONNECTED"; // DON'T translate
        }

        @Override
        public void enter(final AppHost handler, Object data) {
            handler.onConnected();
        }
    };

    public static final ConnectionState DISCONNECTED_STATE = new ConnectionState() {
        @Override
        public String getName() {
            return "DISCONNECTED"; // DON'T translate
        }

        @Override
        public void enter(final AppHost handler, Object data) {
            // data is the failure given by onDisconnected, null after the background path dropped
            // it, and null on refresh or when an invalid event re-runs this state.
            final CommunicationFailure cf = (CommunicationFailure) data;
            handler.onDisconnected(cf);
        }
    };

    public static final ConnectionState LOGGED_IN_STATE = new ConnectionState() {
        @Override
        public String getName() {
            return "LOGGEDIN"; // DON'T translate
        }

        @Override
        public void enter(final AppHost handler, Object data) {
            handler.onLoggedIn();
        }
    };

    public static final ConnectionState LOGGED_OUT_STATE = new ConnectionState() {
        @Override
        public String getName() {
            return "LOGGEDOUT"; // DON'T translate
        }

        @Override
        public void enter(final AppHost handler, Object data) {
            handler.onLoggedOut();
        }
    };

    /**
     * Named null, passed as the data argument when a state's enter needs no payload.
     */
    private static final Object NO_VALUE = null;
    private final Object stateLock = new Object();
    private final AppHost stateHandler;
    /**
     * Starts in DISCONNECTED_STATE, so the first onConnected is accepted even without a prior
     * start call.
     */
    private ConnectionState currentState = DISCONNECTED_STATE;
    /**
     * Name of the thread that made the last state change; invalid-state failure logs show it next
     * to the current thread's name.
     */
    private String lastThreadName = "";

    /**
     * Constructor.
     *
     * @param stateHandler state handler which will be notified on state change
     */
    public ConnectionStateMachine(AppHost stateHandler) {
        this.stateHandler = stateHandler;
    }

    // public methods

    /**
     * Begins a new connection cycle: the machine goes back to DISCONNECTED_STATE, the only state
     * onConnected accepts. No handler is notified.
     */
    public void start() {
        synchronized (stateLock) {
            if (LogUtils.isRecording()) {
                LogUtils.logMessage(StringUtils.concat(currentState.getName(), "->", DISCONNECTED_STATE.getName(), " (start)"));
            }
            // Unconditional reset: any current state is accepted, and unlike the event methods no
            // enter is run.
            currentState = DISCONNECTED_STATE;
            lastThreadName = Thread.currentThread().getName();
        }
    }

    /**
     * Runs enter of the current state again (with no data), so the handler sees the state it
     * missed, e.g. while the app was in background.
     */
    public void refresh() {
        final ConnectionState state;
        synchronized (stateLock) {
            // Only the read is locked; enter runs afterwards without holding stateLock.
            state = currentState;
        }
        // Boolean.FALSE makes CONNECTED_STATE call handler.onConnected instead of repeating
        // doSecureConnect. Other states get null, so DISCONNECTED_STATE reports
        // handler.onDisconnected(null).
        transition(state, state, state == CONNECTED_STATE ? Boolean.FALSE : NO_VALUE);
    }

    public void onLoggedIn() {
        final ConnectionState oldState;
        final ConnectionState newState;
        synchronized (stateLock) {
            oldState = currentState;
            // Allowed from CONNECTED, SECURE_CONNECTED or LOGGED_OUT. From DISCONNECTED, for
            // example, the state stays DISCONNECTED, a failure is logged, and the transition below
            // re-runs DISCONNECTED_STATE.enter, which calls handler.onDisconnected(null).
            if (isConnectedOrSecure(oldState) || oldState == LOGGED_OUT_STATE) {
                newState = LOGGED_IN_STATE;
            } else {
                newState = oldState;
                LogUtils.logFailure(StringUtils.concat("Invalid state on onLoggedIn: ",
                        currentState.getName(), ". last=", lastThreadName, " curr=", Thread.currentThread().getName()));
            }
            currentState = newState;
            lastThreadName = Thread.currentThread().getName();
        }
        // Runs after the lock is released, and runs even when the state did not change.
        transition(oldState, newState, NO_VALUE);
    }

    private boolean isConnectedOrSecure(ConnectionState state) {
        return state == CONNECTED_STATE || state == SECURE_CONNECTED_STATE;
    }

    public void onLoggedOut() {
        final ConnectionState oldState;
        final ConnectionState newState;
        synchronized (stateLock) {
            oldState = currentState;
            // Mirrors onLoggedIn: allowed from CONNECTED, SECURE_CONNECTED or LOGGED_IN. A
            // repeated logout from LOGGED_OUT keeps the state and calls handler.onLoggedOut again.
            if (isConnectedOrSecure(oldState) || oldState == LOGGED_IN_STATE) {
                newState = LOGGED_OUT_STATE;
            } else { // all other cases - log error
                newState = oldState;
                LogUtils.logFailure(StringUtils.concat("Invalid state on onLoggedOut: ",
                        currentState.getName(), ". last=", lastThreadName, " curr=", Thread.currentThread().getName()));
            }
            currentState = newState;
            lastThreadName = Thread.currentThread().getName();
        }
        transition(oldState, newState, NO_VALUE);
    }

    @Override
    public void onConnected(long timestampNetworkConnected, boolean forceSecure) {

        final ConnectionState oldState;
        final ConnectionState newState;

        synchronized (stateLock) {
            oldState = currentState;
            // Only DISCONNECTED may move to CONNECTED. A second onConnected with no disconnect or
            // start in between keeps CONNECTED and re-enters it with the new flag.
            if (oldState == DISCONNECTED_STATE) {
                newState = CONNECTED_STATE;
            } else {
                newState = oldState;
                LogUtils.logFailure(StringUtils.concat("Invalid state on onConnected: ",
                        currentState.getName(), ". last=", lastThreadName, " curr=", Thread.currentThread().getName()));
            }
            currentState = newState;
            lastThreadName = Thread.currentThread().getName();
        }

        // forceSecure is autoboxed into the data argument; true makes CONNECTED_STATE.enter call
        // TradingControl.doSecureConnect instead of notifying the handler.
        transition(oldState, newState, forceSecure);
    }

    @Override
    public void onSecureConnected() {
        final ConnectionState oldState;
        final ConnectionState newState;

        synchronized (stateLock) {
            oldState = currentState;
            // Only CONNECTED may become SECURE_CONNECTED, whose enter is what calls
            // handler.onConnected for a secure connection.
            if (oldState == CONNECTED_STATE) {
                newState = SECURE_CONNECTED_STATE;
            } else {
                newState = oldState;
                LogUtils.logFailure(StringUtils.concat("Invalid state on onConnected: ",
                        currentState.getName(), ". last=", lastThreadName, " curr=", Thread.currentThread().getName()));
            }
            currentState = newState;
            lastThreadName = Thread.currentThread().getName();
        }

        transition(oldState, newState, NO_VALUE);
    }

    @Override
    public void onRedirect(String hostName) {
        // Redirects and errors go straight to TradingControl and leave currentState untouched.
        TradingControl.getInstance().onRedirect(hostName);
    }

    @Override
    public void onError(StatusCodeWithFlag status) {
        TradingControl.getInstance().onConnectionEvent(status);
    }

    @Override
    public void onDisconnected(CommunicationFailure failure, Connection connection) {
        final ConnectionState oldState;
        final ConnectionState newState;

        synchronized (stateLock) {
            oldState = currentState;
            // All five states are listed, so each of them moves to DISCONNECTED_STATE, including
            // DISCONNECTED itself, which reports the disconnect again.
            if (oldState == CONNECTED_STATE ||
                    oldState == SECURE_CONNECTED_STATE ||
                    oldState == LOGGED_IN_STATE ||
                    oldState == LOGGED_OUT_STATE ||
                    oldState == DISCONNECTED_STATE) {
                newState = DISCONNECTED_STATE;
            } else {
                newState = oldState;
                LogUtils.logFailure(StringUtils.concat("Invalid state on onDisconnected: ",
                        currentState.getName(), ". last=", lastThreadName, " curr=", Thread.currentThread().getName()));
            }

            currentState = newState;
            lastThreadName = Thread.currentThread().getName();
        }
        if (oldState == newState && oldState != DISCONNECTED_STATE && failure != null) {
            failure.setShowError(false);
        }

        LogUtils.logValue("ConnectionStatusListener.onDisconnected() oldState=" + oldState.getName() + "; newState=" + newState.getName(), true);

        // When the dispatcher's login was failed for a background disconnect, the failure is
        // dropped, so DISCONNECTED_STATE.enter passes null to handler.onDisconnected.
        if (calculateAndNotifyDisconnectedInBackground(connection)) {
            failure = null;
        }

        transition(oldState, newState, failure);
    }

    /**
     * If disconnected in background, fails the dispatcher login.
     * Returns true if the dispatcher was notified.
     */
    private boolean calculateAndNotifyDisconnectedInBackground(Connection connection) {
        // Stays false when the background flag is unset or the connection has no dispatcher, so in
        // those cases the caller keeps the failure.
        boolean result = false;
        final boolean wasDisconnectedInBackground = AdsaManager.wasDisconnectedInBackground();
        LogUtils.logValue(" wasDisconnected InBackground=" + wasDisconnectedInBackground, true);
        if (wasDisconnectedInBackground) {
            BaseDispatcher disp = connection.getDispatcher();
            if (disp != null) {
                LogUtils.logValue("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                disp.failLogin(ErrorReason.errorCode500);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onStatusMessage(String status) {
        // not implemented
    }

    private void transition(final ConnectionState oldState, final ConnectionState newState, final Object data) {
        if (LogUtils.isRecording()) {
            LogUtils.logMessage(StringUtils.concat(oldState.getName(), "->", newState.getName()));
        }
        newState.enter(stateHandler, data);

    }

    @Override
    public void onDataReady() {
        // Data readiness changes no state; it is forwarded straight to the handler.
        stateHandler.onStateChanged();
    }
}
