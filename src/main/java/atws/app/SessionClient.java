/*
 * Runs the app's single login session. The static initializer builds the one client, whose
 * constructor registers the state machine, the login listener and controller, and an on-screen
 * message handler with the trading control returned by getAccountState. login works on the worker
 * thread: it builds a UserSession, waits for an SSL check, then hands fresh connection parameters
 * to the trading control; once connected, relogin sends the login, and onLoggedIn sets up storage,
 * subscriptions and settings. Redirects and disconnects rebuild the parameters the same way. Most
 * other methods answer AppHost questions from the session's product type and its read-only state.
 */
package atws.app;

import app.AsyncLogger;
import app.DeviceIdentity;
import app.LogUtils;
import atws.activity.base.ActivityDialogController;
import atws.activity.base.BaseActivity;
import atws.activity.login.AuthActivity;
import atws.activity.trades.GroupedTradesAdapter;
import atws.shared.activity.links.SsoLinks;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.quotes.RolloverProcessor;
import atws.shared.activity.scanner.ScannerCache;
import atws.shared.activity.watchlistsync.UserStorageInitializer;
import atws.shared.app.BaseClient;
import atws.shared.app.ConnectionStateMachine;
import atws.shared.app.MainActivityHost;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SessionPersistence;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.table.BaseTableAdapter;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenType;
import com.connection.connect.Connection;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;

import contract.EncodedValueStorage;

import app.dispatch.SessionConnectionBase;

import execution.ExecutionListener;

import app.fixmsg.SessionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.login.LoginMessageCodes;
import app.login.PermissionInfoRequest;
import app.login.UserCredentials;

import marketdata.Bitmask;
import marketdata.Subscriber;

import pricing.MarketDataAvailability;
import pricing.MessageListener;
import pricing.TradingControl;

import app.session2.UserSession;

import sso.SsoAction;

import app.store.RecordStore;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;
import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.AutoLogout;
import atws.shared.app.LoginCancellation;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.AppHost;
import atws.shared.auth.token.TokenRequest;
import atws.shared.auth.token.TstTokenManager;
import atws.shared.image.ImageCache;
import atws.shared.intro.MobileIntroManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;
import notify.FyiManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class SessionClient extends BaseClient implements AppHost, AppHost.IntroHost {

	/**
	 * Both values go to the FyiManager constructor in getFyiManager, so every manager made after a
	 * resetSessionData gets the same two numbers.
	 */
	private static final int FYI_LIMIT = 100;
	private static final int FYI_BATCH_SIZE = 20;

	/**
	 * Assigned once by the static initializer below, so getInstance and configureLoginMonitor
	 * return the same object from class load on.
	 */
	private static final SessionClient instance;
	/**
	 * The upgrade URL: startUpgrade refuses to start while it is null, and hasPendingUpgrade
	 * treats null or empty as no upgrade.
	 */
	private String url;
	private String host;
	/**
	 * Posted to the worker by onLoginStateChanged when a logout is needed; the two runnables are
	 * made once per client and differ only in the flag passed to resetLoginState.
	 */
	private final Runnable onResumeWithLogin = new Runnable() {
		@Override
		public void run() {
			refreshAfterResume();
			resetLoginState(true);
		}
	};
	private final Runnable onResumeWithoutLogin = new Runnable() {
		@Override
		public void run() {
			refreshAfterResume();
			resetLoginState(false);
		}
	};
	/**
	 * Filled on the UI thread by the constructor's message handler without duplicates, emptied by
	 * resetSessionData; getPendingMessages returns this list itself, so callers see and change the
	 * same list.
	 */
	private final List<String> pendingMessages = new ArrayList<String>();
	/**
	 * Registered with the account state in the constructor; getLogoutListener forwards the end of
	 * an authentication to its onLoggedOut.
	 */
	private final ConnectionStateMachine appData;
	/**
	 * Drives the visible login: progress, state setup, service reset and the connection handler
	 * that attachConnectionListener registers and starts.
	 */
	private final LoginSubscription connectionController;
	/**
	 * Set as the trading control's Subscriber in onLoggedIn and replaced by null in onLoggedOut,
	 * so it receives data only between the two.
	 */
	private final Subscriber tradeData;
	/**
	 * Milliseconds of the last login start, set in continueLogin and onLoginProcessed; login drops
	 * a new attempt within one second of it, and onLoginCompleted logs the time since it.
	 */
	private long lastLoginAttempt;
	private final StartupTracker startupTracker = new StartupTracker();
	private final AuthSettings authSettings = new AuthSettings();
	/**
	 * Null until checkMarketData first runs, so its first call always sees a change and logs it.
	 */
	private MarketDataAvailability lastMarketDataMode;
	private FyiManager fyiManager;
	private MobileIntroManager introManager;
	/**
	 * Only whether it is null is read (hasMarketHalt); resetSessionData sets it back to null for
	 * the next session.
	 */
	private volatile String haltedSymbol;
	/**
	 * Boxed so null can mean no menu was built yet; isNavMenuRecreationNeeded compares with it and
	 * then stores the current read-only flag.
	 */
	private Boolean navMenuReadOnly;
	private Bitmap logo;
	/**
	 * Static, so the full ping in continueLogin runs at most once per process, not once per login.
	 */
	private static boolean sslChecked;

	/**
	 * The login message codes performLogin converts through buildCapabilities and
	 * Bitmask.fromIndices and sends with every login; a code added here goes into each later login
	 * request.
	 */
	private static final Integer[] supportedFields = new Integer[]{
			LoginMessageCodes.CODE_4,
			LoginMessageCodes.CODE_6,
			LoginMessageCodes.CODE_7,
			LoginMessageCodes.CODE_8,
			LoginMessageCodes.CODE_9,

			LoginMessageCodes.CODE_1,
			LoginMessageCodes.CODE_3,
			LoginMessageCodes.CODE_10,
			LoginMessageCodes.CODE_11,

			LoginMessageCodes.CODE_5,
			LoginMessageCodes.CODE_2,
			LoginMessageCodes.CODE_18,
			LoginMessageCodes.CODE_19,
			LoginMessageCodes.CODE_21,
			LoginMessageCodes.CODE_20,
			LoginMessageCodes.CODE_14,
			LoginMessageCodes.CODE_23,
			LoginMessageCodes.CODE_34,
			LoginMessageCodes.CODE_35,
			LoginMessageCodes.CODE_37,
			LoginMessageCodes.CODE_38,
			LoginMessageCodes.CODE_41_0,
			LoginMessageCodes.CODE_42_0,
			LoginMessageCodes.CODE_48,
			LoginMessageCodes.CODE_57,
			LoginMessageCodes.CODE_58,

			LoginMessageCodes.CODE_46,
			LoginMessageCodes.CODE_43_0,
			LoginMessageCodes.CODE_39_0,

			LoginMessageCodes.CODE_52,
			LoginMessageCodes.CODE_50,
			LoginMessageCodes.CODE_31,
			LoginMessageCodes.CODE_49,
			LoginMessageCodes.CODE_45_0,
			LoginMessageCodes.CODE_53_0,
			LoginMessageCodes.CODE_54_0,
			LoginMessageCodes.CODE_60_0,
			LoginMessageCodes.CODE_61_0,

			LoginMessageCodes.CODE_36,
			LoginMessageCodes.CODE_63,
			LoginMessageCodes.CODE_62,

			LoginMessageCodes.CODE_68,
			LoginMessageCodes.CODE_71,
			LoginMessageCodes.CODE_74,

			LoginMessageCodes.CODE_51,
			LoginMessageCodes.CODE_73,
			LoginMessageCodes.CODE_72,

			LoginMessageCodes.CODE_75,
			LoginMessageCodes.CODE_79,

			LoginMessageCodes.CODE_78,
			LoginMessageCodes.CODE_76,
			LoginMessageCodes.CODE_83,
	};

	/**
	 * The LoginSubscription serves as main activity host, activity binder and top activity, so all
	 * these getters return the same object.
	 */
	@Override
	public MainActivityHost getMainActivityHost() {
		return getLoginSubscription();
	}

	/** Private default constructor controls singleton infrastructure. */
	private SessionClient() {
		super();
		// Both are made before any registration below, since the listener and controller take
		// connectionController and the first registration takes appData.
		this.appData = new ConnectionStateMachine(this);
		this.connectionController = new LoginSubscription(this);

		// The account state's onConnectionEvent takes several kinds of handler: appData here, the
		// message handler below, and the connection handler in attachConnectionListener.
		getAccountState().onConnectionEvent(appData);
		getAccountState().setLoginListener(new LoginEventsAdapter(connectionController, this));
		getAccountState().setLoginController(new SessionLoginController(connectionController, this));
		// A message reaches the screen only while an activity is current; with none it is dropped
		// here, and isAvailable reports false.
		getAccountState().onConnectionEvent(new EncodedValueStorage() {
			@Override
			public void onMessage(final String mes) {
				final Activity activity = ActivityDialogController.getCurrentActivity();
				if (activity != null) {
					// The list is changed on the UI thread, where the refresh and dialog also run;
					// a message already pending is not added again, but the view is still
					// refreshed and the dialog shown again.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (!pendingMessages.contains(mes)) {
								pendingMessages.add(mes);
							}
							if (activity instanceof BaseActivity) {
								((BaseActivity) activity).refreshView();
							}
							activity.showDialog(36);
						}
					});
				}
			}

			@Override
			public boolean isAvailable() {
				return ActivityDialogController.getCurrentActivity() != null;
			}
		});

		// The rollover processor is made once with the client and reused by every later login.
		tradeData = new RolloverProcessor();
	}

	/**
	 * @return the singleton instance.
	 */
	public static SessionClient getInstance() {
		return instance;
	}

	/** Static initializer. */
	static {
		// Runs at class load, so the first use of SessionClient builds the client and all its
		// handlers; an exception in the constructor fails the class initialization.
		instance = new SessionClient();
	}

	public LoginSubscription getLoginSubscription() {
		return connectionController;
	}

	public ConnectionStateMachine getStateMachine() {
		return appData;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getPendingMessages() {
		return pendingMessages;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	protected Context getAppContext() {
		// Needs TwsApp to exist already; the context is the application's, not an activity's.
		return TwsApp.getInstance().getApplicationContext();
	}

	/**
	 * @param url String
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param host String
	 */
	public void setHost(String host) {
		this.host = host;
	}

	//====================================================
	// session management
	//====================================================
	@Override
	public boolean isAuthenticated() {
		// Without a session the answer is false; otherwise the session's user credentials decide.
		UserSession userSession = getUserSession();
		return userSession != null && userSession.getUser().isValid();
	}

	/**
	 * These product checks compare the session's connection product type with one value, and each
	 * is false when there is no session.
	 */
	@Override
	public boolean isFreeQuotesSession() {
		UserSession userSession = getUserSession();
		return userSession != null && userSession.getConnection() == ProductType.FREE_QUOTES;
	}

	public boolean isFreeScannersSession() {
		UserSession userSession = getUserSession();
		return userSession != null && userSession.getConnection() == ProductType.FREE_SCANNERS;
	}

	public boolean isFreeResearchSession() {
		UserSession userSession = getUserSession();
		return userSession != null && userSession.getConnection() == ProductType.FREE_RESEARCH;
	}

	@Override
	public boolean isSessionConnected() {
		UserSession userSession = getUserSession();
		return userSession != null && userSession.isConnected();
	}


	public boolean hasSession() {
		return getUserSession() != null;
	}

	public boolean isFreeAlertsSession() {
		return hasSessionOfType(ProductType.FREE_ALERTS);
	}

	public boolean isFreeProbLabSession() {
		return hasSessionOfType(ProductType.FREE_PROB_LAB);
	}

	@Override
	public boolean isSpecialSession() {
		// isSpecialUser, isPaperUser and isValidUserType are inherited and receive the session
		// even when it is null.
		return isSpecialUser(getUserSession());
	}

	@Override
	public boolean isPaperSession() {
		return isPaperUser(getUserSession());
	}

	@Override
	public boolean isValidSession() {
		return isValidUserType(getUserSession());
	}


	public boolean isSessionActive() {
		UserSession userSession = getUserSession();
		// A paper session counts as active even where isValidUserType rejects it.
		return isValidUserType(userSession) || isPaperUser(userSession);
	}

	/**
	 * @param type Session type
	 * @return <code>true</code> if there is session of the specific type
	 */
	private boolean hasSessionOfType(ProductType type) {
		UserSession usr = getUserSession();
		return (usr != null) && (usr.getConnection() == type);
	}

	public boolean isConnectedAndReady() {
		// Both a valid user type and a ready read-only state are needed; isAvailable and
		// isStreaming answer with this.
		return isValidSession() && getAccountState().getReadOnlyState().isReady();
	}

	//====================================================
	// session management
	//====================================================
	@Override
	public boolean setUserSessionTokens(LoadedTokenDataList tokenDataList) {
		// Only a PROD session can take the tokens: it is replaced by a copy carrying them, set
		// with true, and authentication is reset; any other or missing session is logged and the
		// call returns false.
		boolean result = true;
		UserSession userSession = getUserSession();
		if (userSession != null && userSession.getConnection() == ProductType.PROD) {
			setUserSession(userSession.copyWithTokens(tokenDataList), true);
			AuthenticationHandler.resetAuthentication();
		} else {
			LogUtils.logFailure("Unable to switch to tokens!" + userSession);
			result = false;
		}
		return result;
	}

	private void refreshAfterResume() {
		// Runs before resetLoginState in both resume runnables, so the handler is refreshed before
		// the login state changes; without a valid session nothing is refreshed.
		if (isValidSession()) {
			connectionController.getConnectionHandler().refresh();
		}
	}

	@Override
	public boolean isNewUser(String username) {
		UserSession userSession = getUserSession();
		// Compares the given name with the session's getFarm value; without a session the result
		// is false, and with one a null username throws NullPointerException.
		return userSession != null && !username.equals(userSession.getFarm());
	}

	@Override
	public void relogin() {
		performLogin(false);
	}

	void performLogin(boolean followRedirLocation) {
		UserSession userSession = getUserSession();
		// A plain relogin of a session that is not connected touches it before its last activity
		// is read for the login below; a login that follows a redirect skips this.
		if ((userSession != null) && !userSession.isConnected() && !followRedirLocation) {
			userSession.touch();
		}

		// The log line names what kept redirection off, the session's seamless flag before the
		// config setting: with both on, only the session text is appended.
		StringBuilder sb = new StringBuilder(100);
		sb.append("Login to ").append(userSession);
		boolean isSeamlessEnabled = isSeamlessEnabled();
		if (isSeamlessEnabled) {
			sb.append("[disabled redirect for session]");
		} else if (getAppSettings().isNearestServerDisabled()) {
			sb.append("[disabled redirect via. config]");
		}
		LogUtils.logValue(sb.toString(), true);

		// Progress is shown only while the account state reports connected, with the current
		// redirect flag.
		if (getAccountState().isConnected()) {
			getLoginSubscription().showConnectingProgress(isSpecialSession(), getFlag(), followRedirLocation);
		}

		// Without a session only the log line and progress run, and no login is started.
		if (userSession != null) {
			if (followRedirLocation) {
				// A login following the redirect location starts from a reset authentication.
				AuthenticationHandler.resetAuthentication();
			}
			UserCredentials user = userSession.getUser();
			// Capability codes and session settings are built anew on each login from
			// supportedFields and createSessionRequest.
			Bitmask codes = Bitmask.fromIndices(buildCapabilities(supportedFields));
			SessionSettings settings = createSessionRequest();
			// The final argument is true only for a DEMO session while MiscUrlStorage allows
			// direct demo; first-time status is read from the user's storage at this moment.
			getAccountState().startLogin(
					user,
					userSession.getLastActivity(),
					userSession.isCompete(),
					UserStorageInitializer.isFirstTimeUser(user),
					userSession.getFarm(),
					getFlag(),
					isSeamlessEnabled,
					WorkerSubsystem.getInstance(),
					codes,
					followRedirLocation,
					null,
					settings,
					userSession.getConnection() == ProductType.DEMO && MiscUrlStorage.isDirectDemo());
		}
	}

	@Override
	public void switchToReadWrite(UserCredentials user) {
		UserSession cUsrSession = getUserSession();
		// Needs a session and a connected account state: the new PROD session keeps the old last
		// activity, connected and simulated flags but takes the new user, then performLogin(true)
		// follows the redirect location.
		if ((cUsrSession != null) && getAccountState().isConnected()) {
			setUserSession(new UserSession(user, cUsrSession.getLastActivity(), false, ProductType.PROD, cUsrSession.isConnected(), cUsrSession.isSimulated()), true);
			performLogin(true);
		} else {
			LogUtils.logFailure("Unable to switch to RW!");
		}
	}

	@Override
	public void login(final UserCredentials user, final ProductType product) {
		// The auth flag is set here from the SSL requirement of the product's farm and set again
		// in continueLogin after the check; it is on only for PROD.
		LoginActLogic.logNetworkInfo(getAppContext()); // log network info on login
		// Clears an earlier cancel; continueLogin checks the flag, so a cancel made between here
		// and there still stops the login.
		LoginCancellation.setCancelled(false);
		String farmForCheck = getConnectionParams(product).getAddress();
		boolean needSslCheck = SharedPersistentStorage.instance.isSslRequiredFor(farmForCheck);
		TradingControl.getInstance().setAuthFlag(needSslCheck && product == ProductType.PROD);

		// All session work runs on the worker thread; the runnable is posted at the end, so login
		// returns at once.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The record store and scanner cache are cleared unless the credentials are an
				// empty account.
				if (!user.isEmptyAccount()) {
					RecordStore.clearInstance();
					ScannerCache.reset();
				}
				UserSession session;
				final UserSession oldSession = getUserSession();
				final boolean useFixRedirect = isSeamlessEnabled();

				// The old last activity is carried over only when all hold: an old session exists,
				// the current session is special, the credentials are an empty account and the old
				// session is connected; otherwise a fresh session starts.
				if (oldSession == null || !isSpecialSession() || !user.isEmptyAccount() || !oldSession.isConnected()) {
					session = new UserSession(user, false, product, getAccountState().isLoggedIn(), useFixRedirect);
				} else {
					session = new UserSession(user, oldSession.getLastActivity(), false, product, getAccountState().isLoggedIn(), useFixRedirect);
				}
				setUserSession(session, false);

				if (LogUtils.isRecording()) {
					StringBuilder sb = new StringBuilder(100);
					sb.append("Client.login ").append(session);
					if (useFixRedirect) {
						sb.append("[disabled redirect for session]");
					} else if (getAppSettings().isNearestServerDisabled()) {
						sb.append("[disabled redirect via. config]");
					}
					LogUtils.logMessage(sb.toString());
				}

				getAccountState().clearReconnecting();
				// A session already connected only has its services reset; no new connection is
				// started.
				if (session.isConnected()) {
					connectionController.resetServices();
				} else {
					// Throttle: a disconnected login within 1000 ms of lastLoginAttempt is
					// dropped. Example: lastLoginAttempt 10000, a new attempt at 10600 gives 600 <
					// 1000 and returns; at 11200 it proceeds. The stamp is set in continueLogin,
					// so the window counts from when the previous login continued.
					if (System.currentTimeMillis() - lastLoginAttempt < 1 * 1000) {
						LogUtils.logVerbose("Ignoring connection attempt since previous attempt was less than second ago.");
						return;
					}
					connectionController.initStates();
					connectionController.setProgressVisible(true);

					// A final copy is needed because session is reassigned above and the runnables
					// below capture it.
					final UserSession finalSession = session;

					// checkSsl calls back when done; continueLogin then runs on the worker thread,
					// directly if the callback is already there, else posted to it.
					MiscUrlsChecker.checkSsl(null, false, new Runnable() {
						@Override
						public void run() {
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									continueLogin(finalSession, user, product, useFixRedirect);
								}
							};
							if (WorkerSubsystem.getInstance().isOnWorkerThread()) {
								runnable.run();
							} else {
								WorkerSubsystem.getInstance().post(runnable);
							}
						}
					});
				}
			}
		};

		WorkerSubsystem.getInstance().post(runnable);
	}

	private void continueLogin(UserSession session, UserCredentials user, ProductType product, boolean useFixRedirect) {
		// Stamped before the cancel check, so even a cancelled login opens the one-second throttle
		// window in login.
		lastLoginAttempt = System.currentTimeMillis();
		if (LoginCancellation.isCancelled()) {
			LogUtils.logValue("continueLogin: the login was cancelled", true);
			return;
		}

		// The farm's SSL requirement is read again after the check and sets the auth flag, on only
		// for PROD.
		ConnectionParams params = getConnectionParams(product);
		String farmForCheck = params.getAddress();
		boolean sslCheckRequired = SharedPersistentStorage.instance.isSslRequiredFor(farmForCheck);

		TradingControl tc = TradingControl.getInstance();
		tc.setAuthFlag(sslCheckRequired && product == ProductType.PROD);
		// The new session is disconnected and authentication reset before the trading control's
		// connection state is reset and new parameters are set.
		session.disconnect();
		AuthenticationHandler.resetAuthentication();
		// Sinks are flushed on every login when a logger exists; the full ping is limited by the
		// static sslChecked.
		if (AsyncLogger.getInstance() != null) {
			AsyncLogger.getInstance().flushSinks();
			// ping only once per process
			if (!sslChecked) {
				AsyncLogger.getInstance().pingFull();
				sslChecked = true;
			}
		}
		tc.resetConnectionState();
		// If the trading control still reports connected after the reset, the login state is reset
		// and the session replaced by a fresh one for the same user and product with the control's
		// logged-in flag.
		if (tc.isConnected()) {
			resetLoginState(false);
			setUserSession(new UserSession(user, false, product, tc.isLoggedIn(), useFixRedirect), false);
		}
		// The connection handler is registered and started only for a valid session.
		attachConnectionListener();

		// Rebuilt from the session's connection type (PROD, FREE_QUOTES or DEMO), not from the
		// product passed in, and with lastSelected false; its label is saved as the login name.
		params = buildConnectionParams();
		LogUtils.logRecord("continueLogin() createConnectionParams() = " + params);

		saveLoginName(params.getLabel());
		tc.setConnectionParams(params);
		// Saved table sorting is cleared and trade grouping sorts go back to defaults for each new
		// login.
		BaseTableAdapter.clearSavedSorting();
		GroupedTradesAdapter.initSortDefaults();
	}

	private void attachConnectionListener() {
		if (isValidSession()) {
			getAccountState().onConnectionEvent(connectionController.getConnectionHandler());
			connectionController.getConnectionHandler().start();
		}
	}

	/**
	 * Marks the session as compete, which performLogin passes to startLogin, then logs in again;
	 * without a session nothing happens.
	 */
	public void reconnectWithNewParams() {
		UserSession usr = getUserSession();
		if (usr != null) {
			usr.setCompete(true);
			relogin();
		}
	}

	private ConnectionParams buildConnectionParams() {
		ProductType type = getConnectionType();
		return buildConnectionParamsFor(type);
	}

	/**
	 * @return new instance of ConnectionParams for the given product type.
	 */
	private static ConnectionParams buildConnectionParamsFor(ProductType type) {
		return getConnectionParams(type, false);
	}

	/**
	 * @return default ConnectionParams
	 */
	@Override
	public ConnectionParams getDefaultConnectionParams() {
		return getConnectionParams(getConnectionType(), true);
	}

	@Override
	public ConnectionParams getConnectionParams(ProductType productType) {
		return getConnectionParams(productType, true);
	}

	/**
	 * The product type is normalized and the configured farm passed along; lastSelected is true
	 * for defaults and lookups by product, false for the parameters a login, reconnect or redirect
	 * uses.
	 */
	public static ConnectionParams getConnectionParams(ProductType productType, boolean lastSelected) {
		String farm = getAppSettings().getFarm();
		return getConnectConfig().getConnectionParams(ProductType.normalize(productType), farm, lastSelected);
	}

	/**
	 * Special is checked before paper: special sessions map to FREE_QUOTES, paper to DEMO, and
	 * everything else, including no session, to PROD.
	 */
	private ProductType getConnectionType() {
		ProductType product = ProductType.PROD;
		if (isSpecialSession()) {
			product = ProductType.FREE_QUOTES;
		} else if (isPaperSession()) {
			product = ProductType.DEMO;
		}
		return product;
	}

	@Override
	public void logConnectionState() {
		ConnectionParams params = buildConnectionParams();
		StringBuilder sb = new StringBuilder(100);
		if (params != null) {
			sb.append("Connected to: ").append(params).append(";\r\n");
		}
		UserSession userSession = getUserSession();
		if (userSession != null) {
			sb.append("Logged to: ").append(userSession).append(";\r\n");
		}
		// Positions are synced on every call, so onConnected, onStateChanged and a log reset each
		// trigger a sync.
		SessionConnectionBase.getInstance().syncPositions();
		// Nothing is logged when there are neither parameters nor a session.
		if (sb.length() != 0) {
			LogUtils.logValue(sb.toString(), true);
		}
	}

	@Override
	public void onDisconnected(CommunicationFailure error) {
		LogUtils.logValue("Client.onDisconnected() error=" + error, true);
		super.onDisconnected(error);
		// Device identity is refreshed before its network state is read below.
		DeviceIdentity.getInstance().refresh();

		UserSession usr = getUserSession();
		// A null error or no session ends the handling after the base class and the refresh.
		if ((error != null) && (usr != null)) {
			if (LogUtils.isRecording()) {
				LogUtils.logMessage("Client.onDisconnected from " + error.getParams() + ": " + error);
			}
			if (error.allowReconnect()) {
				// Without a network connection and with a disconnected session, the error is stored
				// for display instead of reconnecting; with a network connection it always reconnects.
				if (!DeviceIdentity.getInstance().isNetworkConnected() && !usr.isConnected()) {
					getLoginSubscription().setPendingError(error.isShowError() ? error.getUserMessage() : null);
				} else {
					// The reconnect runs when the network is up, and also without a network while
					// the session is still connected.
					reconnectWithNewParamsSynced();
				}
			} else if (LogUtils.isVerbose()) {
				LogUtils.logRecord("Disconnected with NO_RECONNECT, noop.");
			}
		}
	}

	private void reconnectWithNewParamsSynced() {
		// Holds the inherited sessionLock, so the account refresh and the new parameters are
		// applied together with respect to other holders of that lock.
		synchronized (sessionLock) {
			getAccountState().refreshAccounts();
			connectionController.setProgressVisible(true);
			ConnectionParams params = buildConnectionParams();
			getAccountState().setConnectionParams(params);
		}
	}

	@Override
	public void onLoggedOut() {
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("Client.onLoggedOut");
		}
		TradingControl tc = TradingControl.getInstance();
		// Both listeners are cleared; the casts pick the Subscriber and MessageListener overloads,
		// which a bare null could not choose between.
		tc.onConnectionEvent((Subscriber) null);
		tc.onConnectionEvent((MessageListener) null);
	}

	@Override
	public void onLoggedIn() {
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("Client.onLoggedIn");
		}

		// Needs a session: getUserSession() is dereferenced here and in setCredentials below
		// without a null check.
		getUserSession().connect();
		// the logged-in user's own storage, which the login chain and the intros read
		new UserStorageInitializer(this, getAppContext()).requestInit();
		TradingControl tc = TradingControl.getInstance();
		// The rollover processor receives trade data from now on; the app reset and child
		// subscriptions follow it.
		tc.onConnectionEvent(tradeData);
		connectionController.runAppReset();
		getLoginSubscription().setChildrenSubscribed(true);
		getAppSettings().setLastLoginTime(System.currentTimeMillis());

		// read back by getProdUser
		getAppSettings().putString("LAST_LOGIN_USER", getAccountState().getReadOnlyState().getUname());
		// the user name that the login screen shows at the next start when Save username is checked
		setCredentials(getUserSession().getUser());
		// When nightly is allowed in the settings, the last login username is left as it was.
		if (!getAppSettings().isAllowNightly()) {
			getAppSettings().setLastLoginUsername(getAccountState().getReadOnlyState().getLoginName());
		}
		SessionConnectionBase.getInstance().startSession();
		// SSO links are loaded only for a valid session.
		if (isValidSession()) {
			SsoLinks.loadSsoLinks();
		}

		TwsApp.getInstance().startOrStopRaltaRaService(null);

		// The base class's onLoggedIn runs after this client's setup, and permission info is
		// requested last.
		super.onLoggedIn();

		PermissionInfoRequest.requestPermissionInfo();
	}

	/** A logged-in session that logs out is reset in full: the app starts again at the login screen. */
	@Override
	public void handleConnectionState(boolean toLogin, boolean clearJwt) {
		// The logged-in state is read before the base class can change it; only a session logged
		// in before the call gets the reset flag.
		boolean loggedIn = isLoggedIn();
		super.handleConnectionState(toLogin, clearJwt);
		if (loggedIn) {
			connectionController.setSessionReset(true);
		}
	}

	@Override
	public void onSessionReset() {
		// The server reset the session: what it left on screen goes, the login data stays.
		connectionController.setSessionReset(false);
	}

	@Override
	public void onLoginStateChanged(boolean isLoginStateVisible, boolean logoutNeeded) {
		// Both runnables are posted, so the refresh and login-state reset run later on the worker,
		// while the visibility is set at once.
		WorkerSubsystem worker = WorkerSubsystem.getInstance();
		if (logoutNeeded) {
			worker.post(onResumeWithLogin);
		} else {
			worker.post(onResumeWithoutLogin);
		}
		connectionController.setLoginStateVisible(isLoginStateVisible);
	}

	public void playSoundIfEnabled() {
		// The beep setting is read each time the listener runs, so a later change of the setting
		// takes effect without adding the listener again.
		getAccountState().addSoundListener(new ExecutionListener() {
			@Override
			public void run() {
				if (SharedPersistentStorage.instance.isBeepForTrade()) {
					playDefaultAlert();
				}
			}
		});
	}

	public static void playDefaultAlert() {
		playSoundAndVibrate(500);
	}

	public static void playSoundAndVibrate(int time) {
		// A new MediaPlayer is made on each call and releases itself when playback completes; time
		// is the vibration length in milliseconds, 500 for the default alert.
		TwsApp app = TwsApp.getInstance();
		final MediaPlayer mp = MediaPlayer.create(app, R.raw.ding);
		mp.setLooping(false);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				mp.release();
			}
		});
		mp.start();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(time);
	}

	@Override
	public String getUsername() {
		UserSession usr = getUserSession();
		// Null unless the session has a valid user type, which also covers no session.
		return isValidUserType(usr) ? usr.getUser().getUsername() : null;
	}

	/** Builds account name label in the following format: &lt;userpref&gt;@group / subgroup */
	public void storeAccountLabel() {
		TradingControl tc = getAccountState();
		StringBuilder sb = new StringBuilder();
		String usrPref = tc.getUserPreference();
		sb.append(usrPref);
		String pref3 = tc.getPreferenceThree();
		// Example: preference u1, pref3 G and pref4 S give u1@G / S; an empty pref4, or one equal
		// to pref3, is left out, giving u1@G.
		if (LogUtils.isNotEmpty(pref3)) {
			sb.append("@").append(pref3);
		}
		String pref4 = tc.getPreferenceFour();
		if (LogUtils.isNotEmpty(pref4) && !LogUtils.equalsIgnoreEmpty(pref4, pref3)) {
			sb.append(" / ").append(pref4);
		}
		// The label is stored as the last farm, the preference as login name, and the account id
		// through setServerBuildAndRev.
		SharedPersistentStorage.instance.setLastFarm(sb.toString());
		saveLoginName(usrPref);
		SharedPersistentStorage.instance.setServerBuildAndRev(tc.getAccountId());
	}

	@Override
	public MarketDataAvailability getMarketDataAvailability() {
		// Special is checked before paper: special sessions get delayedCode, paper sessions
		// frozenCode, all others realtimeCode.
		return isSpecialSession() ? MarketDataAvailability.delayedCode : (isPaperSession() ? MarketDataAvailability.frozenCode : MarketDataAvailability.realtimeCode);
	}

	@Override
	public void onRedirect(final String redirectTo) {
		LogUtils.logValue("Client.redirect to " + redirectTo, true);

		// The redirect flag is set before progress is shown, and progress reads it through
		// getFlag.
		setFlag(true);
		getAppSettings().setRedirectHost(this, redirectTo);
		// The old connection is logged out and destroyed before the SSL check of the new host
		// begins.
		boolean isImplicitDisconnect = false;
		getAccountState().logoutAndDisconnect(isImplicitDisconnect);
		getAccountState().getConnection().destroy(Connection.DisconnectTask.NULL_TASK);
		getLoginSubscription().showConnectingProgress(isSpecialSession(), getFlag());

		// The called flag lets the continuation run at most once, even if checkSsl invokes it
		// again.
		Runnable runnable = new Runnable() {
			boolean called = false;

			@Override
			public void run() {
				if (called) {
					LogUtils.logFailure("continueRedirect callback was already called - skipping");
				} else {
					called = true;
					LogUtils.logMessage("continueRedirect after ssl check");
					// Here the auth flag follows the redirect host's SSL requirement and a valid
					// session, not the PROD product check used at login.
					TradingControl.getInstance().setAuthFlag(SharedPersistentStorage.instance.isSslRequiredFor(redirectTo) && isValidSession());
					// The connect config learns the redirect before the parameters are built from
					// it.
					getConnectConfig().onRedirection(redirectTo);

					ConnectionParams params = buildConnectionParams();
					LogUtils.logRecord("redirect ConnectionParams: " + params);
					saveLoginName(params.getLabel());
					getAccountState().setConnectionParams(params);
				}
			}
		};
		LogUtils.logRecord("Checking conman ssl on " + redirectTo + " before continue redirect login.");
		MiscUrlsChecker.checkSsl(redirectTo, true, runnable);
	}

	@Override
	public void reconnectAfterRedirect() {
		// Undoes a redirect: the stored host is cleared, the config told the redirection failed,
		// the flag cleared before progress reads it, and parameters rebuilt; without a session
		// nothing happens.
		if (getUserSession() != null) {
			getAppSettings().setRedirectHost(this, null);
			getConnectConfig().onRedirectionFailed();

			ConnectionParams params = buildConnectionParams();
			saveLoginName(params.getLabel());
			setFlag(false);
			getLoginSubscription().showConnectingProgress(isSpecialSession(), getFlag());
			getAccountState().setConnectionParams(params);
		}
	}

	public void startUpgrade() {
		if (getLoginSubscription() != null) {
			// A failure is logged when no URL was set through setUrl or setUpgradeUrl.
			if (url != null) {
				getLoginSubscription().startLoginWithUrl(url);
			} else {
				LogUtils.logFailure("Can't start upgrade, since URL is undefined.");
			}
		}
	}

	@Override
	public void handleSsoAction(SsoAction action) {
		SsoAuthenticator.runSsoAction(action, true);
	}

	@Override
	public void showMessage(String msg, boolean error) {
		showMessageWithAction(msg, error, null);
	}

	@Override
	public void showMessageWithAction(String msg, boolean error, SsoAction action) {
		if (getLoginSubscription() != null) {
			getLoginSubscription().showMessage(msg, error, action);
		}
	}

	@Override
	public void postTask(Runnable task) {
		getWorkerSubsystem().post(task);
	}

	public boolean isAutoLoginAllowed() {
		SessionPersistence storage = SessionPersistence.getInstance();
		String username = getUsername();
		boolean bool1 = true;
		TokenStorage tokenData = null;
		if (storage != null) {
			tokenData = storage.getAccountList();
		}

		boolean isStoredActive = storage != null && storage.isActive();
		// True only when persistence storage exists and is active, its token list has a usable
		// token, and that token's value matches the current username under equalsIgnoreEmpty;
		// getUsername is null without a valid session.
		if (!isStoredActive || tokenData == null || !tokenData.hasUsableToken() || !LogUtils.equalsIgnoreEmpty(username, tokenData.getToken().getValue())) {
			bool1 = false;
		}
		return bool1;
	}

	public boolean isPersistentSessionActive() {
		SessionPersistence storage = SessionPersistence.getInstance();
		return storage != null && storage.isActive();
	}

	public void clearRedirectFlag() {
		setFlag(false);
	}

	@Override
	public void showNotification(String title, String text, long time) {
		getLoginSubscription().showNotification(title, text, time);
	}

	@Override
	public boolean isOrderEntryAllowed() {
		return isValidSession() && getAccountState().getReadOnlyState().isOrderAllowed();
	}

	@Override
	public boolean isConnectionAllowed() {
		return isValidSession() && getAccountState().getReadOnlyState().isMarketDataAllowed();
	}

	@SuppressWarnings("SpellCheckingInspection")
	public String getLocaleLanguage() {
		String localeStr = Locale.getDefault().toString();
		// Simplified and Traditional Chinese keep the full tag; others drop everything from the
		// first underscore. Example: en_US gives en, zh_CN stays zh_CN, and a tag with no
		// underscore, or one at position 0, is returned whole.
		if (!localeStr.toLowerCase().equals("zh_cn") && !localeStr.toLowerCase().equals("zh_tw") ) {
			int pos = localeStr.indexOf("_");
			if ( pos > 0 ) {
				return localeStr.substring(0, pos);
			}
		}
		return localeStr;
	}

	// ===== AppHost =====

	/**
	 * The client, once its login monitor (the login subscription and the connection state
	 * machine, made with the singleton) is in place.
	 */
	public static SessionClient configureLoginMonitor() {
		return instance;
	}

	@Override
	public Application getApplication() {
		return TwsApp.getInstance();
	}

	@Override
	public String getProdUser() {
		// Reads what onLoggedIn stores under LAST_LOGIN_USER; null before any login stored it.
		return getAppSettings().getStringOrNull("LAST_LOGIN_USER");
	}

	@Override
	public void setCredentials(UserCredentials userCredentials) {
		saveUserCredentials(userCredentials);
	}

	@Override
	public void setAccount(String accountCode) {
		// An unknown account code changes nothing and is only logged.
		Account account = AllocationDataHolder.findAccount(accountCode);
		if (account != null) {
			getAccountState().setCurrentAccount(account, true);
		} else {
			LogUtils.logFailure("setAccount: no account " + accountCode);
		}
	}

	@Override
	public void reloginWith(UserCredentials credentials, ProductType type) {
		login(credentials, type);
	}

	@Override
	public void redirectTo(String address) {
		onRedirect(address);
	}

	@Override
	public ConnectionParams getLastConnectionParams() {
		return getDefaultConnectionParams();
	}

	/** Outside release builds any host; in a release build only the known servers. */
	@Override
	public boolean isHostUsable(String host) {
		// An empty host is rejected in every build; only in release builds does the server list
		// below decide.
		if (LogUtils.isEmpty(host)) {
			return false;
		}
		if (!TradingControl.isReleaseBuild()) {
			return true;
		}
		// Matching is by prefix: a host passes if it starts with the key of any primary or cluster
		// server option.
		for (BaseConnectLogic.ServerOption option : BaseConnectLogic.PRIMARY_SERVERS) {
			if (host.startsWith(option.getKey())) {
				return true;
			}
		}
		for (BaseConnectLogic.ServerOption option : BaseConnectLogic.CLUSTER_SERVERS) {
			if (host.startsWith(option.getKey())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isPingSupported() {
		// Zero or a negative ping interval means no ping support.
		return getAccountState().getPingSeconds() > 0;
	}

	@Override
	public void recordPing(String host, String label, long pingTimeMs) {
		getAppSettings().setLastPingTime(pingTimeMs);
		LogUtils.logValue("ping " + host + " (" + label + "): " + pingTimeMs + "ms", true);
	}

	@Override
	public void onConnected() {
		logConnectionState();
		// the socket is up: the login of the session goes out on it
		relogin();
	}

	@Override
	public void onStateChanged() {
		logConnectionState();
	}

	@Override
	public boolean isDemo() {
		return isPaperSession();
	}

	@Override
	public boolean isFree() {
		return isSpecialSession();
	}

	@Override
	public boolean isDemoOrFree() {
		// a demo login (the shared demo user, or an e-mail demo) runs as a PROD session
		UserSession usr = getUserSession();
		return isDemo() || isFree() || (usr != null && usr.getUser() != null && (usr.getUser().isDemo() || usr.getUser().isFree()));
	}

	@Override
	public boolean isPaidLogin() {
		// A valid session that is neither demo nor free by session type or credentials;
		// hasPaidAccount and isPaidUser give the same answer.
		return isValidSession() && !isDemoOrFree();
	}

	@Override
	public boolean hasPaidAccount() {
		return isPaidLogin();
	}

	@Override
	public boolean isPaperAccount() {
		return isPaperSession();
	}

	@Override
	public boolean isAvailable() {
		return isConnectedAndReady();
	}

	@Override
	public boolean isPaidUser() {
		return isPaidLogin();
	}

	@Override
	public MarketDataAvailability getMarketDataMode() {
		return getMarketDataAvailability();
	}

	@Override
	public boolean isModeOverridable() {
		return isDemoOrFree();
	}

	@Override
	public Bitmap getHeaderLogo() {
		return logo;
	}

	/** A read-only session locks the order buttons. */
	@Override
	public boolean isLocked() {
		return getAccountState().getReadOnlyState().isReadOnly();
	}

	@Override
	public boolean isOrderSubmissionBlocked() {
		return !isOrderEntryAllowed();
	}

	/** A read-only session may not change the settings kept on the server. */
	@Override
	public boolean isSettingsRestricted() {
		return getAccountState().getReadOnlyState().isReadOnly();
	}

	@Override
	public boolean isSimplifiedMode() {
		return getAccountState().getReadOnlyState().isBasicDisplayMode();
	}

	/** White-labeled brands do not offer the account management. */
	@Override
	public boolean isAccountManagementHidden() {
		return TradingControl.isWhiteLabeled();
	}

	@Override
	public boolean isIbKeyEnabled() {
		return BaseIbKeyModel.needsReportFresh();
	}

	@Override
	public boolean isPortfolioEnabled() {
		return isValidSession() && !isSpecialSession();
	}

	@Override
	public boolean isScannerAvailable() {
		return getAccountState().getReadOnlyState().isScannerEnabled();
	}

	@Override
	public boolean partitionsEnabled() {
		return getAccountState().getReadOnlyState().isPartitionEnabled();
	}

	@Override
	public boolean pnlSelectionSupported() {
		return getAccountState().getReadOnlyState().isContractPnl();
	}

	/**
	 * Its caller (the close-all menu item, which is only offered where close-all is allowed) keeps
	 * the screen closed while this holds: orders can't be submitted, as the screen itself checks.
	 */
	@Override
	public boolean supportsCloseAll() {
		return isOrderSubmissionBlocked();
	}

	@Override
	public boolean hasMarketDataAccess() {
		return isConnectionAllowed();
	}

	@Override
	public boolean hasRealtimeQuotes() {
		return getMarketDataAvailability() == MarketDataAvailability.MARKET_DATA_SUBSCRIBED;
	}

	@Override
	public boolean isDelayedDataEnabled() {
		MarketDataAvailability availability = getMarketDataAvailability();
		// Both special (delayed) and paper (frozen) sessions count as delayed data.
		return availability == MarketDataAvailability.delayedCode || availability == MarketDataAvailability.frozenCode;
	}

	/** True once a contract halt was reported in this session. */
	@Override
	public boolean hasMarketHalt() {
		return haltedSymbol != null;
	}

	/** An upgrade URL came with the login. */
	@Override
	public boolean hasPendingUpgrade() {
		return LogUtils.isNotEmpty(url);
	}

	@Override
	public boolean hasPendingFyi() {
		FyiManager fyi = getFyiManager();
		return fyi != null && fyi.isActive();
	}

	@Override
	public boolean isTablet() {
		return ViewUtils.isTablet();
	}

	@Override
	public ReadOnlyAccessController getAppState() {
		return getRaltaRaManager();
	}

	/** Same as getAppState. */
	public ReadOnlyAccessController getReadOnlyController() {
		return getRaltaRaManager();
	}

	@Override
	public MainActivityHost getMainHost() {
		return getMainActivityHost();
	}

	@Override
	public StatefulActivityBinder<?> getActivityBinder() {
		return getLoginSubscription();
	}

	@Override
	public StatefulActivityBinder<?> getTopActivity() {
		return getLoginSubscription();
	}

	/**
	 * The session's FYI manager starts for the logged-in user: the user's intros are its pending
	 * items, and it registers for pushes as the notification settings' save does.
	 */
	public void connectFyi() {
		FyiManager fyi = getFyiManager();
		fyi.setCallback(getIntroManager());
		PersistentSettings settings = UserPersistentStorage.getUserSettings();
		// getIntroManager may give null when there is no user storage, and that null becomes the
		// callback; with push off the literal "-1" is sent in place of the service id.
		fyi.connect(settings.isPushEnabled() ? settings.getServiceId() : "-1");
	}

	/** Made once, for the FYI list, its settings and its texts. */
	@Override
	public synchronized FyiManager getFyiManager() {
		// Synchronized on this like the block in resetSessionData, so a reset and a creation do
		// not overlap; after a reset the next call makes a new manager.
		if (fyiManager == null) {
			fyiManager = new FyiManager(FYI_LIMIT, FYI_BATCH_SIZE);
		}
		return fyiManager;
	}

	@Override
	public FyiManager getConfigurationService() {
		return getFyiManager();
	}

	@Override
	public FyiManager getRequestSender() {
		return getFyiManager();
	}

	@Override
	public String getSsoBaseUrl() {
		return getAppSettings().getStringOrNull("SSO_BASE_URL");
	}

	@Override
	public void openUrl(String url, boolean reportErrors, SsoAction action) {
		getActivityBinder().openUrl(url, reportErrors, action);
	}

	@Override
	public void openExternalLink(String url, boolean inApp) {
		openUrl(url, !inApp);
	}

	@Override
	public void post(Runnable task) {
		// On the main thread the task runs inline before post returns; from other threads it is
		// posted through the platform.
		if (ViewUtils.isMainThread()) {
			task.run();
		} else {
			BaseTwsPlatform.post(task);
		}
	}

	@Override
	public void onLogFileReset() {
		logConnectionState();
		BaseClient.logSessionState("log reset:");
	}

	@Override
	public void clearCaches() {
		ImageCache.clearCache();
		ScannerCache.reset();
	}

	// ===== login (LoginSubscription) =====

	public void setUpgradeUrl(String upgradeUrl) {
		setUrl(upgradeUrl);
	}

	public String getUpgradeUrl() {
		return getUrl();
	}

	public void applySessionInfo(String sessionInfo) {
		LogUtils.logValue("session info: " + sessionInfo, true);
		getAppSettings().putString("LAST_SESSION_INFO", sessionInfo);
	}

	/** Clears what the previous session left before a new one is set up. */
	public void resetSessionData() {
		// These two are cleared outside the lock; only the lazily made managers are cleared under
		// it, matching their synchronized getters.
		haltedSymbol = null;
		pendingMessages.clear();
		synchronized (this) {
			// the next session gets a new FYI manager and reads the intros of its user
			fyiManager = null;
			introManager = null;
		}
	}

	public boolean isAutoLoginEnabled() {
		return isAutoLoginAllowed();
	}

	public boolean isPaperLogin() {
		return isPaperSession();
	}

	public boolean isDemoLogin() {
		return isSpecialSession();
	}

	public boolean isFirstRun() {
		return BaseTwsPlatform.getStartupMode() == BaseTwsPlatform.StartupMode.NEW_USER;
	}

	/** The permanent (PST) tokens stored for the user. */
	public LoadedTokenDataList getPermanentToken() {
		SessionPersistence storage = SessionPersistence.getInstance();
		TokenStorage tokens = storage != null ? storage.getAccountList() : null;
		// Never null: without storage or a usable token an empty list is returned, otherwise a
		// list holding the stored token.
		return tokens != null && tokens.hasUsableToken() ? new LoadedTokenDataList(tokens.getToken()) : new LoadedTokenDataList();
	}

	/** Asks the user (fingerprint) for the token the request needs. */
	public void showTokenRequest(TokenRequest request) {
		new TstTokenManager().requestToken(request);
	}

	public StartupTracker getStartupTracker() {
		return startupTracker;
	}

	/** The FYI manager, which runs while the session gets notifications. */
	public FyiManager getTaskA() {
		return getFyiManager();
	}

	/** The auto-logout timer of the platform. */
	public AutoLogout getTaskB() {
		return TwsPlatform.instance().getStatusTracker();
	}

	/** Times the login's startup (login processed to login completed). */
	public StartupTracker getTaskC() {
		return startupTracker;
	}

	/** FYI configurations are read through the FYI manager. */
	public FyiManager getConfigManager() {
		return getFyiManager();
	}

	/** The trading control of the session, which holds its account. */
	public TradingControl getCurrentSession() {
		return getAccountState();
	}

	/** The connection state machine the session's connection events go through. */
	public ConnectionStateMachine getAppData() {
		return appData;
	}

	/** What the session allows for token authentication. */
	public AuthSettings getAuthConfig() {
		return authSettings;
	}

	@Override
	public IntroHost getIntroHost() {
		return this;
	}

	/** Made for the logged-in user on first use; without user storage there is none. */
	@Override
	public synchronized MobileIntroManager getIntroManager() {
		// Without user storage the failure is logged and null returned; the field stays null, so
		// the next call tries again.
		if (introManager == null) {
			try {
				introManager = new MobileIntroManager();
			} catch (UserPersistentStorage.NoUserPersistentStorageException e) {
				LogUtils.logFailure("getIntroManager: no user storage - " + e);
			}
		}
		return introManager;
	}

	/** The login screen stops its login when an authentication ended. */
	@Override
	public LogoutListener getLoginListener() {
		// Each call returns a new listener object.
		return new LogoutListener() {
			@Override
			public void onLoggedOut(MobileAuthParams authParams) {
				connectionController.setProgressVisible(false);
				connectionController.onLoginStopped();
			}
		};
	}

	/** The session moves to logged out (it drops its data listeners) when an authentication ended. */
	@Override
	public LogoutListener getLogoutListener() {
		return new LogoutListener() {
			@Override
			public void onLoggedOut(MobileAuthParams authParams) {
				LogUtils.logValue("auth ended: " + (authParams != null ? authParams.getErrorThread() : null), true);
				appData.onLoggedOut();
			}
		};
	}

	/** The market data mode of the session is checked against the one last seen; a change is logged. */
	public void checkMarketData() {
		MarketDataAvailability availability = getMarketDataAvailability();
		// Reference comparison of the current mode with the last seen; the first call logs a
		// change from null.
		if (availability != lastMarketDataMode) {
			LogUtils.logValue("market data mode: " + lastMarketDataMode + " -> " + availability, true);
			lastMarketDataMode = availability;
		}
	}

	/** Token authentication permissions, read from the session's tokens when asked. */
	public final class AuthSettings {
		/** Tokens can be stored for the session (key store ready, valid session). */
		public boolean isTokenAuthAllowed() {
			return isStoreKeyEnabled();
		}

		public boolean isTstAllowed() {
			return getCapabilities().isTstCapable();
		}

		/** The kind of TST the session holds; a plain TST when it holds none. */
		public TokenType getTokenType() {
			// The TST or PIN token cached for the session decides; with neither, TST_TOKEN is
			// returned.
			LoadedTokenData tst = getTokenCache().getTstOrPin();
			return tst != null ? tst.getTokenName() : TokenType.TST_TOKEN;
		}
	}

	public void onLoginProcessed() {
		// Restarts the clock that onLoginCompleted reports; getUserSession() must not be null for
		// the last line.
		lastLoginAttempt = System.currentTimeMillis();
		storeAccountLabel();
		AppRegistry.setUser(getUsername());
		// the user's setup is done: the next login is not a first-time one
		UserStorageInitializer.saveUserAsKnown(getUserSession().getUser());
	}

	/** A read-only session may switch to full (read-write) access. */
	public boolean isFullAccessEnabled() {
		return isReadOnlyLogin() && getAccountState().getReadOnlyState().isModeSwitchSupported();
	}

	/** The login monitor, with its states made. */
	public LoginSubscription initFyiAndAppData() {
		getLoginSubscription().initFyiAndAppData();
		return getLoginSubscription();
	}

	public void onLoginCompleted() {
		// Example: processed at 5000 ms, completed at 5800 gives login completed in 800ms; if
		// neither continueLogin nor onLoginProcessed ran, lastLoginAttempt is 0 and the figure is
		// the whole clock time.
		LogUtils.logValue("login completed in " + (System.currentTimeMillis() - lastLoginAttempt) + "ms", true);
		AutoLogout.reset();
	}

	/** Only the screens the login came from that are auth screens (IB Key, TST, the second factor's challenge) need handling. */
	public boolean hasAuthScreen() {
		return isTstLogin() || isReadOnlyLogin() || ActivityDialogController.getCurrentActivity() instanceof AuthActivity;
	}

	public boolean isProbabilityLabApp() {
		return TradingControl.isPdfApp();
	}

	/** The nav menu is built again when the access (read-only or full) changed with the login. */
	public boolean isNavMenuRecreationNeeded() {
		boolean readOnly = getAccountState().getReadOnlyState().isReadOnly();
		// Each call stores the current value, so it answers true once per change. Example: first
		// call with read-only false gives true, later calls false until read-only becomes true.
		boolean changed = navMenuReadOnly == null || navMenuReadOnly != readOnly;
		navMenuReadOnly = readOnly;
		return changed;
	}

	// ===== session facts the screens ask for =====

	/** The logo of a white-labeled brand, loaded after login. */
	public Bitmap getLogo() {
		return logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	/** The upgrade menu item shows the brand's logo. */
	public Bitmap getUpgradeIcon() {
		return logo;
	}

	/** The session belongs to another user than the last one. */
	public boolean isNewSession() {
		String username = getUsername();
		return username != null && isNewUser(username);
	}

	public UserCredentials getUserCredentials() {
		return getLoginSubscription().getLoginParams();
	}

	public boolean canManageAccounts() {
		return !isAccountManagementHidden() && isPaidLogin();
	}

	public boolean hasMarketDataPermissions() {
		return isConnectionAllowed();
	}

	public boolean isAdvisorAccount() {
		return getAccountState().getReadOnlyState().isFa();
	}

	public boolean isAlertsEnabled() {
		// Non-special sessions always allow alerts; special ones only for the free alerts product.
		return !isSpecialSession() || isFreeAlertsSession();
	}

	public boolean isConnected() {
		return isSessionConnected();
	}

	public boolean isLoggedInSession() {
		return isLoggedIn();
	}

	public boolean isLoginMonitored() {
		return isValidSession();
	}

	public boolean isPnlEnabled() {
		return getAccountState().getReadOnlyState().isAccountDailyPnl();
	}

	public boolean dailyPnlEnabled() {
		return isPnlEnabled();
	}

	/** Test (QA) builds show the extra diagnostics. */
	public boolean isQaMode() {
		return !TradingControl.isReleaseBuild();
	}

	public boolean isReadOnly() {
		return getAccountState().getReadOnlyState().isReadOnly();
	}

	/** The session may switch between read-only and full access. */
	public boolean isReadOnlyAvailable() {
		return getAccountState().getReadOnlyState().isModeSwitchSupported();
	}

	public boolean isRestricted() {
		return getAccountState().getReadOnlyState().isAccountRestricted();
	}

	public boolean isSaveUsernameAllowed() {
		return !isRestricted();
	}

	public boolean isSsoLogin() {
		return isSsoActive();
	}

	/** A login that gave the session no secret (no token-authenticated login): it has no Express Login. */
	public boolean isSimpleLogin() {
		return !AuthenticationHandler.isSoftToken();
	}

	public boolean isStreaming() {
		return isConnectedAndReady();
	}

	public boolean isTabletMode() {
		return ViewUtils.isTablet();
	}

	public boolean isTradingAssistantEnabled() {
		return getAccountState().getReadOnlyState().isMobileTradingAssistant();
	}

	/** The free sessions log out without asking. */
	public boolean skipsLogoutConfirmation() {
		return isSpecialSession();
	}

	public boolean supportsExtendedColumns() {
		return getAccountState().getReadOnlyState().isColumnsChooser();
	}

	// The kinds of session, in the order the start screen checks them.

	public boolean isSessionTypeA() {
		return isPaperSession();
	}

	public boolean isSessionTypeB() {
		return isFreeQuotesSession();
	}

	public boolean isSessionTypeD() {
		return isFreeScannersSession();
	}

	public boolean isSessionTypeE() {
		return isFreeAlertsSession();
	}

	public boolean isSessionTypeF() {
		return isFreeResearchSession();
	}

	public boolean isSessionTypeG() {
		return isFreeProbLabSession();
	}

	/** Measures how long the start of the app's screens after login takes. */
	public static class StartupTracker {
		private long started;

		public void start() {
			started = System.currentTimeMillis();
		}

		public void stop() {
			// A stop without a start, or a second stop, logs nothing because started is 0.
			if (started != 0) {
				LogUtils.logValue("startup took " + (System.currentTimeMillis() - started) + "ms", true);
				started = 0;
			}
		}
	}
}
