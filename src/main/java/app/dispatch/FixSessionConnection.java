package app.dispatch;

import static messages.core.FixTags.farmName;

import app.DeviceIdentity;
import app.LogUtils;
import app.StringUtils;
import app.i18n.AppStrings;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionWrapper;
import com.connection.connect.MessageBuffer;
import com.connection.connect.Message2;
import com.connection.connect.MessageSender;
import pricing.TradingControl;

/**
 * Connection wired to TradingControl for login state and to SessionConnectionBase for connect
 * logic; status texts are translated once at class load.
 */
public class FixSessionConnection extends Connection {
	private static final String sessionTag = AppStrings.translate(AppStrings.CONNECTION_ERROR_MSG);
	private static final String hostFormat = AppStrings.translate(AppStrings.CONNECTING);
	private static final String reasonSuffix = AppStrings.translate(AppStrings.NEXT_RECONNECT_IN);
	private static final String defaultHost = AppStrings.translate(AppStrings.SERVER);
	private static final String alertSuffix = AppStrings.translate(AppStrings.CONNECTING_SECONDS);
	private static final String logFormat = AppStrings.translate(AppStrings.ATTEMPT);
	private static final String headerTag = AppStrings.translate(AppStrings.NO_COVERAGE_MSG);

	@Override
	protected BaseDispatcher newDispatcher(long currentTime, long bytesResend,
			MessageBuffer inbound, ConnectionParams params) {
		return createInbound(currentTime, bytesResend, inbound, params);
	}

	@Override
	public BaseDispatcher getDispatcher() {
		// The cast inside stopSender holds because newDispatcher always returns a Dispatcher from
		// createInbound.
		return stopSender();
	}

	public Dispatcher dispatcher() {
		return stopSender();
	}

	public static CommunicationFailure createFailure(ConnectionParams connectionParams, String type, int param) {
		return createSession(connectionParams, type, param);
	}

	public Dispatcher stopSender() {
		return (Dispatcher) super.getDispatcher();
	}

	@Override
	protected String getLoginName() {
		// The login name and session key come from translated message strings, not from user data.
		return sessionTag;
	}

	@Override
	protected String getSessionKey() {
		return headerTag;
	}

	private static TradingControl closeInputStream() {
		return TradingControl.getInstance();
	}

	public FixSessionConnection(ConnectionParams connectionParams, FixSessionConnection oldConnection) {
		super(connectionParams, oldConnection);
	}

	/**
	 * Login state of this connection: logged in from the server's accepting the login until the
	 * session starts its login over.
	 */
	public static class LoginState {
		private volatile long loggedInAt;

		public void markLoggedIn() {
			loggedInAt = System.currentTimeMillis();
		}

		public void reset() {
			loggedInAt = 0L;
		}

		public boolean isLoggedIn() {
			return loggedInAt != 0L;
		}

		/** When the login was accepted, 0 while not logged in. */
		public long getLoggedInAt() {
			return loggedInAt;
		}
	}

	/**
	 * Restarts the login of the session once the user has answered an auth prompt (token chosen,
	 * read-only picked).
	 */
	public class SessionManager {
		/**
		 * The login starts over: the login state is cleared and the auth watchdog, paused while
		 * the prompt was shown, runs again.
		 */
		public void reset() {
			loginState.reset();
			getAuthMonitor().resume();
		}
	}

	/**
	 * The client's outbound side: the messages queued before an auth answer go out first.
	 */
	public class ClientHandler {
		private static final long FLUSH_WAIT_MS = 2000L;

		/** Waits, at most two seconds, until the queued messages are written. */
		public void flushPending() {
			long end = System.currentTimeMillis() + FLUSH_WAIT_MS;
			try {
				while (pendingOutbound() > 0 && System.currentTimeMillis() < end) {
					Thread.sleep(10L);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The server's challenge: once a passcode is submitted, the next challenge notice is not shown
	 * to the user again.
	 */
	public static class ChallengeResponseHandler {
		private volatile boolean notificationSuppressed;

		public void suppressNotification() {
			notificationSuppressed = true;
		}
	}

	private final ClientHandler clientHandler = new ClientHandler();
	private final ChallengeResponseHandler challengeResponseHandler = new ChallengeResponseHandler();

	public ClientHandler getClientHandler() {
		return clientHandler;
	}

	public ChallengeResponseHandler getChallengeResponseHandler() {
		return challengeResponseHandler;
	}

	private final LoginState loginState = new LoginState();
	private final SessionManager sessionManager = new SessionManager();

	public LoginState loginState() {
		return loginState;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * The transport of the live connection (a socket connection, SSL aware when the platform
	 * installed it), or null once disconnected.
	 */
	public ConnectionWrapper getCurrent() {
		return isConnected() ? getWrapper() : null;
	}

	public ConnectionWrapper getSslConnection() {
		return getCurrent();
	}

	@Override
	protected boolean isLoggingOut() {
		// Logging out is reported whenever TradingControl says a login is required.
		return closeInputStream().isLoginRequired();
	}

	@Override
	protected MessageSender newSender() {
		return new CacheListener(StringUtils.concat("OUT-", Long.toString(getId())), this);
	}

	@Override
	protected boolean shouldReconnect() {
		// Reconnection is allowed only while the network is connected.
		return DeviceIdentity.getInstance().isNetworkConnected();
	}

	@Override
	protected ConnectionLogic newConnectionState() {
		// Every connection shares the single SessionConnectionBase instance.
		return SessionConnectionBase.getInstance();
	}

	/**
	 * Polled by the connection until the auth is done; the login stops being pending then.
	 */
	@Override
	protected boolean isAuthFinished() {
		boolean loggedIn = loginState.isLoggedIn() || closeInputStream().isLoggedIn();
		if (loggedIn) {
			TradingControl.setLoginPending(false);
		}
		return loggedIn;
	}

	/**
	 * The socket is open: the login on it is pending until the auth finishes.
	 */
	@Override
	protected void onWrapperReady(ConnectionWrapper wrapper) {
		TradingControl.setLoginPending(!closeInputStream().isLoggedIn());
		LogUtils.logMessage("Connected to " + wrapper.getHostName() + " (" + wrapper.getHostAddress() + ")");
	}

	@Override
	protected AuthTimeoutMonitor newAuthMonitor() {
		return new AuthTimeoutMonitor() {
			@Override
			protected void onAuthTimeout() {
				// On timeout the connection currently held by TradingControl is logged out, which
				// need not be this object.
				closeInputStream().getConnection().logout("Auth not finished in allowed time");
			}

			@Override
			protected ConnectionLogic getConnection() {
				return newConnectionState();
			}
		};
	}

	@Override
	protected ConnectionWrapper newWrapper() {
		return BaseConnection.create(getProfile());
	}

	@Override
	protected void waitBeforeRetry(int NumTries, ConnectionLogic state, long time) {
		// The attempt text is trimmed after the number is substituted, then the reconnect suffix
		// is appended; the timestamp marks when the next attempt is due.
		state.showStatus(StringUtils.concat(AppStrings.replacePlaceholder(logFormat, String.valueOf(NumTries)).trim(), " ", reasonSuffix),
				null, System.currentTimeMillis() + time);
	}

	@Override
	protected void onConnecting(ConnectionLogic state) {
		int numTries = state.getAttemptCount();
		// The first attempt shows the generic server label; the real host appears only from the
		// second attempt on.
		String host = numTries > 1 ? getProfile().getHost() :  defaultHost;
		String message = AppStrings.replacePlaceholder(hostFormat, host);
		// The second status argument is set only on the first attempt.
		state.showStatus(message + alertSuffix,
				numTries > 1 ? null : message,
				System.currentTimeMillis() + state.getRetryDelay());
	}

	public static CommunicationFailure createSession(ConnectionParams connectionParams, String type, int param) {
		return CommunicationFailure.createFailure(connectionParams, type, param, sessionTag);
	}

	@Override
	protected void onSend(Message2 msg) {
		// The farm name is added only while news is disabled, and only to FIX messages built from
		// fields; an empty session name falls back to "iserver".
		if (!TradingControl.newsEnabled && msg instanceof messages.Message2) {
			String realtimeSubscriberID = getSessionName();
			String tag = LogUtils.isEmpty(realtimeSubscriberID) ? "iserver" : realtimeSubscriberID;
			((messages.Message2) msg).add(farmName.create(tag));
		}
	}

	protected Dispatcher createInbound(long sessionId, long timeout, MessageBuffer inbound, ConnectionParams params) {
		// Dispatcher name example: sessionId 5 and timeout 30 give "IN-5-30".
		return new Dispatcher("IN-" + Long.toString(sessionId) + "-" + timeout, inbound, params);
	}
}
