/*
 * Keeps one trading session for the whole process as a singleton. connect queues a ConnectTask,
 * which closes any previous FixSessionConnection and creates a new one whose listener keeps the
 * connected and loggedIn flags current. login then installs a LoginProcessor and the other
 * processors on that connection's dispatcher and sends the login message with its token and auth
 * masks. The login ends in AccountSelectionTask, which applies the reply, starts heartbeats and
 * sets loggedIn; until then sendMessage drops every message that is not a PreLoginMessage. Market
 * data records live in lazily created caches and are subscribed for the current account through
 * one shared MarketDataCommand.
 */
package pricing;

import app.allocation.Account;
import accounts.AccountChangeCallback;
import accounts.AccountChangeHandler;
import accounts.AccountChangeRequest;
import accounts.AccountDataCallback;
import accounts.AccountDataHandler;
import accounts.AccountDataRequest;
import accounts.AccountListener;
import accounts.AccountUpdateListener;
import app.allocation.AllocationDataHolder;
import accounts.AllocationListener;
import accounts.AllocationNode;
import accounts.ModelsLoader;

import alerts.AlertCallback;
import alerts.AlertHandler;
import alerts.AlertMessage;

import android.util.Pair;

import atws.shared.account.ChooserType;
import atws.shared.app.SessionTimer;
import atws.shared.persistent.Preferences;

import charts.ChartHandler;
import timeseries.ChartRequest;

import cloud.CloudCallback;
import cloud.CloudHandler;
import cloud.CloudRequest;
import app.storage.CloudStorage;

import com.connection.auth2.AuthChallenge;
import com.connection.auth2.AuthFeature;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthNotice;
import com.connection.auth2.AuthPrompt;
import com.connection.auth2.AuthResult;
import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthUpdate;
import com.connection.auth2.ChallengeMessage;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenType;
import com.connection.auth2.XyzSessionToken;
import com.connection.common.KeyBytes;
import com.connection.util.StatusCodeWithFlag;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Credentials;
import com.connection.connect.Message2;
import com.connection.connect.PreLoginMessage;

import commands.Command;
import app.allocation.AccountChangeListener;
import app.allocation.ChangeObserver;
import app.dispatch.StudyConfigListener;
import app.order.LiveOrdersProcessor;
import app.order.OrderStatusTracker;
import app.order.MarketDataSubscriber;
import app.order.OrderDetails;
import app.order.OrderListener;
import app.order.OrderMessageBuilder;
import app.order.OrderRulesResponseHandler;
import app.order.OrderStatusRecord;
import app.order.ResultCallback;
import app.order.ScanRequest;
import news.NewsDetailsHandler;
import news.NewsFeed;
import news.NewsMessage;
import watchlist.CallbackHandler;
import watchlist.WatchlistRequest;
import app.order.OrderRequest;
import app.order.OrderRequestCallback;
import app.order.ForwardingCallback;
import contract.ContractDescription2;
import timeseries.TimeSeriesHolder;
import timeseries.TimeSeriesManager;
import app.portfolio.PartitionTree;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioType;
import alerts.AlertManager;
import commands.CommandHandler;
import commands.CommandRequest;
import commands.CustomStringCommand;
import commands.DisclaimerAccount;
import commands.DisclaimerCallback;
import commands.DisclaimerMessage;
import commands.PendingDisclaimersHolder;
import descriptors.DescriptorRequest;
import json.JsonCallback;
import json.JsonHandler;
import orders.NoticeCallback;
import orders.OrderNoticeRequest;

import config.ClientSettings;

import contract.ComboContract;
import contract.Conidex;
import contract.ContractDetailsCallback;
import contract.ContractDetailsHandler;
import contract.ContractDetailsRequest;
import contract.ContractInfo;
import contract.ContractInfoCallback;
import contract.ContractInfoHandler;
import contract.ContractInfoRequest;
import contract.BondFilteringCommand;
import contract.ClientSession;
import contract.ContractDataHandler;
import contract.ContractDetails;
import contract.ContractDetailsCommand;
import contract.ContractRequest2;
import contract.FilterRequest;
import contract.FilterSetCommand;
import contract.HaltListener;
import contract.MassContractCallback;
import contract.MessageSender;
import contract.OcraHandler;
import contract.SecType;
import contract.StrikesCallback;
import contract.StrikesRequest;
import contract.SymbolSearchRequest;

import app.dispatch.Dispatcher;
import app.handlers.CommandListener;
import atws.shared.activity.quotes.RolloverProcessor;
import app.dispatch.PingThread;
import dispatch.ReconnectStats;
import dispatch.ServiceListener;
import app.dispatch.FixSessionConnection;

import app.feed.FeedModel;

import filters.ExchangeFilter;

import info.InfoCallback;
import info.InfoHandler;
import info.InfoRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import login.LoginCommand;
import pricing.LoginListener;
import app.login.LoginMessage;
import login.LoginProcessor;
import login.LoginResponse;
import login.ModeSwitchListener;
import login.SessionEventHandler;
import login.SessionEventListener;
import login.SessionEventRequest;
import login.SessionEventSource;
import app.login.UserCredentials;

import marketdata.FieldMask;
import marketdata.Flags;
import marketdata.MarketDataCallback;
import marketdata.MarketDataCommand;
import marketdata.MarketDataMessage;
import marketdata.Subscription;

import news.NewsHandlers;
import news.NewsRequest;
import news.NewsStorage;

import notifications.AckRequest;
import app.fixmsg.Bulletin;
import app.fixmsg.BulletinListener;
import notifications.Notice;
import notifications.NoticeListener;
import notifications.NotificationOptions;
import notifications.NotificationProcessor;
import notifications.Prompt;
import notifications.PromptListener;
import notifications.ServerMessage;
import notifications.ServerMessageListener;

import org.json.JSONObject;

import orderentry.OrderContext;
import orderentry.OrderDefaults;
import orderentry.OrderMode;

import chart.AccessPolicy;
import permissions.PermissionCache;

import portfolio.PortfolioCallback;
import portfolio.PortfolioHandler;
import portfolio.PortfolioQuery;
import portfolio.PortfolioRequest;
import portfolio.PortfolioSnapshot;
import portfolio.PositionsCallback;
import portfolio.PositionsHandler;
import portfolio.PositionsRequest;
import portfolio.StatementCallback;
import portfolio.StatementHandler;
import portfolio.StatementRequest;
import portfolio.SummaryCallback;
import portfolio.SummaryHandler;
import portfolio.SummaryRequest;
import portfolio.TransferCallback;
import portfolio.TransferCancel;
import portfolio.TransferHandler;
import portfolio.TransferQuery;
import portfolio.TransferRequest;

import prefs.PrefsRequest;
import prefs.ServerConfig;

import reports.ReportCallback;
import reports.ReportHandler;
import reports.ReportRequest;

import requests.FieldsCallback;
import requests.FieldsHandler;
import requests.FieldsRequest;
import requests.LookupCallback;
import requests.LookupHandler;
import requests.LookupRequest;
import requests.NotificationListener;

import research.ResearchCallback;
import research.ResearchHandler;
import research.ResearchRequest;

import scanner.ScannerCallback;
import scanner.ScannerHandler;
import scanner.ScannerListener;
import scanner.ScannerParamsCallback;
import scanner.ScannerParamsHandler;
import scanner.ScannerParamsRequest;
import scanner.ScannerQuery;
import scanner.ScannerResults;
import scanner.ScannerUpdate;

import stats.SessionStats;

import trades.TradeCallback;
import trades.TradeHandler;
import trades.TradeRequest;

import users.CompanyBranding;
import users.DisplayNames;

import app.DeviceIdentity;
import com.connection.util.BaseUtils;
import app.ListenerList;
import utils.Parameters;
import utils.QueuedTask;
import utils.Splitter;
import utils.StringList;
import app.TaskQueue;
import app.QueueThread;

import watch.WatchCallback;
import watch.WatchHandler;
import watch.WatchItem;
import watch.WatchObserver;
import watch.WatchObservers;
import watch.WatchRequest;

/**
 * Controls the session: connection, login, accounts and market data subscriptions.
 */
public class TradingControl {
    /**
     * Three minutes, 180000 ms. Server properties that reach a logged-in session sooner than this
     * after a seamless auth close the session instead of being processed; see onServerProperties
     * in the login processor.
     */
    static final long SEAMLESS_AUTH_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(3L);
    /**
     * Static, so one value for the whole process rather than per control; only setLoginPending and
     * isLoginPending read or write it here.
     */
    private static boolean loginPending = false;
    /**
     * Both operands are the same literal, so equalsIgnoreCase is true and releaseBuild is false.
     * The test flag below compares two different literals and is false, and defaultBrand needs
     * releaseBuild, so it is false too. hasFeatureAccess, getAppName, isWhiteLabeled and the
     * company-name warning at login therefore always take their non-release branches.
     */
    private static final boolean releaseBuild = !"FALSE".equalsIgnoreCase("FALSE");
    private static final boolean testBuild = "FALSE".equalsIgnoreCase("TRUE");
    private static final boolean defaultBrand = TradingControl.releaseBuild && !BaseUtils.areEqual("Harbor Markets", "Pocket Broker");
    public static boolean autoLogin = true;
    public static boolean showRecentAccounts = true;
    /**
     * isDebug and isLogEnabled return this flag. The debug logging inside this class is gated by
     * BaseUtils.isDebug instead, so changing this flag does not affect it.
     */
    public static boolean debugLogging = false;
    public static boolean newsEnabled = true;
    /**
     * Created eagerly when the class loads. getDefaultInstance, getInstance and instance all
     * return this same object, so its field initializers, including the generated key bytes, run
     * exactly once per process.
     */
    private static final TradingControl instance = new TradingControl();
    /**
     * Set only through setPendingAccount. It is cleared when setCurrentAccount really changes the
     * account and when resetLoginState runs at logout.
     */
    private Account pendingAccount;
    /**
     * Set in applyAccounts from the group name of the login reply, and only when that name is
     * non-empty; otherwise the previous group stays. hasActiveAllocation tests it, and logout
     * clears it.
     */
    Account allocationGroup;
    /**
     * Taken from the login reply when the login completes. getDisplayLoginName maps it through
     * DisplayNames, and logout sets it back to null.
     */
    String loginName;
    /**
     * Becomes true only at the end of a completed login, in AccountSelectionTask.complete.
     * Disconnects, logouts and a new ConnectTask clear it. While it is false, sendMessage sends
     * only PreLoginMessage instances, and onConnectionEvent(Runnable) queues its task instead of
     * running it.
     */
    boolean loggedIn;
    /**
     * Created lazily by createRecord. The subscribe, unsubscribe and refresh methods do nothing
     * while it is null, and resetCaches drops it at logout, so the records of the next session
     * start from nothing.
     */
    private MarketRecordCache recordCache;
    /**
     * Created on demand by getSubscriptionTracker. Market data updates reach it through the shared
     * MarketDataCommand; logout and logoutAndDisconnect drop it.
     */
    private SubscriptionTracker subscriptionTracker;
    /**
     * Holds the records whose isShared is true. subscribeRecord and subscribeAll pick it instead
     * of recordCache for those records, and getSharedRecordCache creates it on first use.
     */
    private MarketRecordCache sharedRecordCache;
    /**
     * Created on first use by getSessionMonitor. It is told of disconnects, completed logins and
     * logouts.
     */
    private SessionMonitor sessionMonitor;
    /**
     * Records of positions, kept apart from recordCache so that getPositionRecord and
     * refreshPositions work on their own set. Created lazily by getPositions.
     */
    private MarketRecordCache positionsCache;
    private volatile SsoListener ssoListener;
    private String farmName;
    private String serverBuildRev;
    /**
     * Written by setLastMessageTime, which the session message router calls on each heartbeat. It
     * is volatile because the reader thread writes it and other threads read it.
     */
    private volatile long lastPingTime;
    private String pendingLogId;
    /**
     * Only stored and returned here; setAuthFlag and isAuthFlag are its only users in this class.
     */
    private boolean authFlag;
    /**
     * Kept so that reconnect can connect again with the same values. setConnectionParams stores
     * them and connects, while applyConnectionSettings only stores them.
     */
    private ConnectionParams connectionParams;
    /**
     * Exchanges of each BBO exchange group, keyed by currency, as the quote updates announce them.
     */
    private final Map<String, Map<String, String>> exchangeGroups = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * Created lazily by getScannerResults and shared by every scanner update. stopScanner drops
     * it, so the next scan starts with empty results.
     */
    private ScannerResults scannerResults;
    CloudStorage cloudStorage;
    /**
     * One command serves every market data subscribe, unsubscribe and track message. Its callback
     * passes each update to recordCache, to the subscription tracker and to the snapshot
     * listeners.
     */
    private MarketDataCommand marketDataCommand;
    /**
     * A second command that carries only scanner market data into scannerResults. startScanner
     * installs it as the dispatcher's scanner processor, and stopScanner sends the unsubscribe
     * under it.
     */
    private MarketDataCommand scannerCommand;
    AccessPolicy accessPolicy;
    private FeedModel feedModel;
    private NewsStorage newsStorage;
    String accountId;
    /**
     * While non-null, applyOverrideUsername builds new credentials that use this name for every
     * login of the control. The login processor sets it when the server names a user, and
     * clearOverrideUsername removes it.
     */
    String overrideUsername;
    /**
     * Both heartbeat values are in milliseconds, taken from the second counts of the login reply
     * multiplied by 1000; for example, 30 seconds gives 30000 ms. They are passed to the ping
     * thread when the login completes.
     */
    long heartbeatSleepMs;
    long heartbeatTimeoutMs;
    /**
     * This field and the three preferences that follow are replaced only by non-empty values,
     * because their setters ignore empty ones; logout clears only this first one.
     */
    private String userPreference;
    private String preferenceTwo;
    private String preferenceThree;
    private String preferenceFour;
    private NotificationListener notificationListener;
    private NoticeListener noticeListener;
    String loginNote;
    private boolean promptShown;
    String cloudAccountId;
    String cloudEndpoint;
    String cloudToken;
    private boolean sessionFlag;
    /**
     * Built anew for each login sent, and it asks that login's processor to change the device.
     * cleanup and resetLoginState clear it, after which changeDevice only logs an error.
     */
    private Runnable changeDeviceTask;
    /**
     * Built for each login sent; it calls processor.finishLogin. AccountSelectionTask.complete
     * runs it before setting loggedIn. Disconnects and logouts clear it.
     */
    Runnable loginCompleteTask;
    private boolean storedLoginFlag;
    /**
     * The last SDSA challenge text and the time it arrived, in ms. Auth completion, login failure,
     * auth error and login success all clear them.
     */
    String lastChallenge;
    long lastChallengeTime;
    String loginExtra;
    private PromptListener promptListener;
    private BulletinListener bulletinListener;
    private ServerMessageListener messageListener;
    ModeSwitchListener modeSwitchListener;
    private volatile long pingSeconds;
    /**
     * The time the last login message was sent, in ms. It goes back to 0 when session data arrives
     * or the login completes. onDisconnected uses it to tell a drop right after a login was sent
     * from other drops.
     */
    long loginSentTime;
    /**
     * True when a login reuses the previous client id and is not a fresh login. It selects the
     * reconnect paths of the auth and publish masks, and it keeps cloud storage from being
     * recreated.
     */
    boolean reconnecting;
    /**
     * Decided at each disconnect from the login listener and cleared when a login completes;
     * isSeamlessLogin and isSeamlessReconnect return it.
     */
    boolean seamlessReconnect;
    /**
     * Kept true across a reconnect once it was requested: login ORs the new request with the old
     * value when reconnecting. A completed login clears it.
     */
    boolean switchToRw;
    /**
     * Set by sendLogout. It is cleared at every disconnect and at the start of each ConnectTask.
     */
    private boolean loggedOut;
    String companyName;
    String companyCode;
    /**
     * Filled from the login reply, or by setNoop when the dispatcher reads the version from the
     * server's settings.
     */
    Integer serverVersion;
    private ExchangeFilter exchangeFilter;
    String entitlement;
    private boolean restoreRequested;
    private ControlExtension extension;
    private String extraLoginInfo;
    /**
     * The queue that each login hands over. Login callbacks post their work to it when it is set
     * and run inline when it is null.
     */
    QueueThread uiExecutor;
    private WatchObservers watchObservers;
    /**
     * Replaced only in ConnectTask.execute, under connectionLock. Readers that need a consistent
     * value copy it under the same lock before using it.
     */
    volatile FixSessionConnection connection;
    /**
     * The client's own listener; the per-connection listener from createConnectionListener
     * forwards every event to it after updating this control.
     */
    private ConnectionListener connectionListener;
    /**
     * Names of the active services joined with ";". addService and removeService edit it, and
     * resetServices empties it on disconnect and before each connect; service listeners are told
     * after every change.
     */
    private String serviceList;
    private OrderContext orderContext;
    private OrderDefaults orderDefaults;
    /**
     * The client id of the last login. A new login with the same id and freshLogin false counts as
     * reconnecting.
     */
    private long clientId;
    LoginListener loginListener;
    private HaltListener haltListener;
    /**
     * Set when the connection reports onConnected and cleared on disconnect. sendMessage drops
     * everything while it is false, and startPinging refuses to start.
     */
    private volatile boolean connected;
    /**
     * At most one ping thread runs: startPinging creates one only while this is null, and
     * stopPinging destroys it and clears the field so a later login can start a new one.
     */
    private PingThread pinger;
    /**
     * The account that market data subscriptions and snapshots are sent for; most subscribe and
     * unsubscribe methods send nothing while it is null.
     */
    Account currentAccount;
    private final ListenerList<ServiceListener> serviceListeners = new ListenerList<>();
    private final ListenerList<AccountListener> accountListeners = new ListenerList<>();
    /**
     * Portfolios by account and portfolio type; each is created on first use and kept for the
     * session.
     */
    private final ConcurrentHashMap<String, Portfolio> portfolios = new ConcurrentHashMap<String, Portfolio>();
    private volatile PartitionTree partitionHolder;
    /**
     * Told after each allocation update, after the allocation listeners, on the queue of the login
     * listener.
     */
    private final ListenerList<ChangeObserver> changeObservers = new ListenerList<>();
    private final ListenerList<StudyConfigListener> studyConfigListeners = new ListenerList<>();
    private final PendingDisclaimersHolder disclaimersHolder = new PendingDisclaimersHolder();
    /**
     * Tasks that wait for the login to complete; onLoginComplete runs them in order.
     */
    private final List<Runnable> loginTasks = new ArrayList<Runnable>();
    /**
     * The pending order notice request of each account, so a later call can end it.
     */
    private final Map<Account, String> noticeRequests = new ConcurrentHashMap<Account, String>();
    /**
     * Where the plain texts the server pushes to the user go: a screen sink and a text listener.
     */
    private volatile contract.EncodedValueStorage userMessageSink;
    /**
     * Gets the plain text of each server message after the server message listener and the sink;
     * null stops that delivery.
     */
    private volatile MessageListener textMessageListener;
    /**
     * The watermark and the white-label logo the login reply named.
     */
    private String watermark;
    private String logoUrl;
    /**
     * The user's account types from the login reply; getAccountType returns them.
     */
    private String accountTypes;
    /**
     * Listeners of snapshot dialogs by conidex; each is told of every market data update of its
     * contract.
     */
    private final Map<String, EventListener> snapshotListeners = new ConcurrentHashMap<String, EventListener>();
    /**
     * The pending details request of each news feed, so the feed can cancel it.
     */
    private final Map<NewsFeed, String> newsDetailsRequests = new ConcurrentHashMap<NewsFeed, String>();
    /**
     * Created with the control and never replaced here; getClientSettings hands out this one
     * object.
     */
    private ClientSettings clientSettings = new ClientSettings();
    /**
     * Shared by all sessions of the control. On disconnect and on logout it is cleaned with
     * different modes, and applyAccounts and onAllocationUpdate feed it the allocations the server
     * sends.
     */
    final AllocationDataHolder allocationHolder = new AllocationDataHolder();
    /**
     * The features of the login reply, applied in the AccountSelectionTask constructor. Read-only
     * and read-write switches change its mode, and the many feature accessors below all return
     * this one object.
     */
    final AllowedFeatures allowedFeatures = new AllowedFeatures();
    /**
     * Reset at each logout by resetLoginState.
     */
    private SessionStats sessionStats = SessionStats.create();
    /**
     * Filled from the login reply when the login completes and reset at logout. isDemo reads it.
     */
    final AccountFlags accountFlags = new AccountFlags();
    /**
     * Maps the Integer conid of a halted contract to its symbol. Access is guarded by
     * synchronizing on the table, and a contract in it is not reported again until it is removed
     * or the table is cleared.
     */
    private final Hashtable haltedContracts = new Hashtable<>();
    /**
     * True until a login completes. After that, a competing session reported during login closes
     * the session instead of reaching the listener. Logout sets it back to true.
     */
    boolean competitionAllowed = true;
    /**
     * The exchange list of the server config, split on commas; it starts empty.
     */
    private StringList configList = new StringList();
    /**
     * Guards reading and replacing connection, and clearing the connected and loggedIn flags, in
     * disconnect and in ConnectTask.
     */
    private final Object connectionLock = new Object();
    /**
     * Runs ConnectTasks one after another, in the order of the connect calls; a full cleanup
     * clears the tasks still waiting.
     */
    private final TaskQueue connectionQueue = new TaskQueue();
    /**
     * The last send time, in ms, for each message type; lastSentTime returns 0 for a type never
     * sent.
     */
    private final Map<String, Long> lastSentTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Run for each execution report the server pushes without a request id; see
     * onExecutionsReceived.
     */
    private final ListenerList<execution.ExecutionListener> soundListeners = new ListenerList<>();
    private final ListenerList<app.fixmsg.UserMessageListener> userMessageListeners = new ListenerList<>();
    private final ListenerList<app.fixmsg.RejectListener> rejectListeners = new ListenerList<>();
    private volatile mta.MtaDefaults mtaDefaults;
    private volatile alerts.AlertInfo mtaAlert;
    private volatile app.StringVector allowedTimezones;
    private app.pdf.PdfController pdfController;
    /**
     * The processor of the latest login. onLoginAllocation and getAuthVersion read it, and before
     * the first login both see null.
     */
    private volatile LoginProcessor loginProcessor;
    private volatile app.login.LoginController loginController;
    /**
     * Stored by startLogin and passed with every later login message of the control, reconnects
     * included.
     */
    private volatile app.fixmsg.SessionSettings sessionSettings;
    /**
     * Incremented before each read-only access request, so the first request carries 1.
     */
    private final java.util.concurrent.atomic.AtomicLong readOnlyRequests = new java.util.concurrent.atomic.AtomicLong();
    private boolean conflictFlag = false;
    /**
     * Once set it stays true for the life of the control. When set, cloud storage may be created
     * even on a device in limited mode.
     */
    boolean disclaimerFlag = false;
    /**
     * Generated once, when the singleton is built. getEncryptionBytes and getEncryptionKey return
     * this same array, so a caller that changes it changes it for everyone.
     */
    private final byte[] encryptionBytes = KeyBytes.generate();
    /**
     * Properties by key, cleared each time a login completes; getServerProperties answers with an
     * empty map for a missing key.
     */
    final Map<String, Map<String, String>> serverProperties = new ConcurrentHashMap<>();

    public String getLastChallenge() {
        return lastChallenge;
    }

    public long getLastChallengeTime() {
        return lastChallengeTime;
    }

    public QueueThread getUiExecutor() {
        return uiExecutor;
    }

    public static boolean isReleaseBuild() {
        return releaseBuild;
    }

    public static boolean isDefaultBrand() {
        return defaultBrand;
    }

    public static boolean isTestBuild() {
        return testBuild;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public long getPingSeconds() {
        return pingSeconds;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Asks the allocation holder whether the data it holds offer the primary account chooser.
     */
    public boolean hasPrimaryChooser() {
        return hasChooser(ChooserType.PRIMARY_CHOOSER);
    }

    public boolean hasChooser(ChooserType chooserType) {
        return allocationHolder.hasChooser(chooserType);
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public Account getPendingAccount() {
        return pendingAccount;
    }

    public String getAccountId() {
        return accountId;
    }

    public AllowedFeatures getAllowedFeatures() {
        return allowedFeatures;
    }

    public String getUserPreference() {
        return userPreference;
    }

    public String getPreferenceTwo() {
        return preferenceTwo;
    }

    public String getPreferenceThree() {
        return preferenceThree;
    }

    public String getPreferenceFour() {
        return preferenceFour;
    }

    public FixSessionConnection getConnection() {
        return connection;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public Integer getServerVersion() {
        return serverVersion;
    }

    public boolean isSwitchToRw() {
        return switchToRw;
    }

    public AccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    public Account getAllocationGroup() {
        return allocationGroup;
    }

    /**
     * The cloud storage of the session, present only when the account may sync to the cloud.
     */
    public CloudStorage getCloudStorage() {
        return cloudStorage;
    }

    public StringList getConfigList() {
        return configList;
    }

    public ExchangeFilter getExchangeFilter() {
        // Before applyServerConfig supplies a filter, this creates one from an empty string and
        // keeps it. There is no lock, so two threads may each create one.
        if (exchangeFilter == null) {
            exchangeFilter = new ExchangeFilter("");
        }
        return exchangeFilter;
    }

    public String getEntitlement() {
        return entitlement;
    }

    public boolean isRestoreRequested() {
        return restoreRequested;
    }

    public boolean hasEntitlement() {
        // Entitled when either the allowed features say so or the login reply carried a non-empty
        // entitlement string.
        return getAllowedFeatures().isEntitled() || BaseUtils.isNotEmpty(getEntitlement());
    }

    public boolean hasFeatureAccess() {
        // releaseBuild is false, so this returns the same result as hasEntitlement.
        return hasEntitlement() || isReleaseBuild();
    }

    public String getLoginNote() {
        return loginNote;
    }

    public NewsStorage getNewsStorage() {
        return newsStorage;
    }

    public ControlExtension getExtension() {
        return extension;
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public String getExtraLoginInfo() {
        return extraLoginInfo;
    }

    public AccountFlags getAccountFlags() {
        return accountFlags;
    }

    public OrderDefaults getOrderDefaults() {
        return orderDefaults;
    }

    public boolean isPromptShown() {
        return promptShown;
    }

    public String getCloudAccountId() {
        return cloudAccountId;
    }

    /*
     * The cloud storage settings the login reply gave: its endpoint and token.
     */
    public String getCloudEndpoint() {
        return cloudEndpoint;
    }

    public String getCloudToken() {
        return cloudToken;
    }

    public boolean isConflict() {
        return conflictFlag;
    }

    public byte[] getEncryptionBytes() {
        return encryptionBytes;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    public AllocationDataHolder getAllocationHolder() {
        return allocationHolder;
    }

    public boolean isSeamlessReconnect() {
        return seamlessReconnect;
    }

    public boolean isStoredLoginFlag() {
        return storedLoginFlag;
    }

    public boolean needDisclaimer() {
        return disclaimerFlag;
    }

    public MarketRecordCache getRecordCache() {
        return recordCache;
    }

    public String getLoginExtra() {
        return loginExtra;
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    public void setNoticeListener(NoticeListener listener) {
        noticeListener = listener;
    }

    public void setPromptListener(PromptListener promptListener) {
        this.promptListener = promptListener;
    }

    public void setBulletinListener(BulletinListener bulletinListener) {
        this.bulletinListener = bulletinListener;
    }

    public void setMessageListener(ServerMessageListener listener) {
        messageListener = listener;
    }

    public void setModeSwitchListener(ModeSwitchListener listener) {
        modeSwitchListener = listener;
    }

    public void setSessionCookie(String sessionCookie) {}

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * The client's controller of the auth exchange: each connection's login hands it the login
     * messages that carry auth data.
     */
    public void setLoginController(app.login.LoginController loginController) {
        this.loginController = loginController;
    }

    /**
     * An allocation that the server sends during the login goes to the login of the current
     * connection.
     */
    public void onLoginAllocation(AllocationDataHolder allocation) {
        // The volatile field is copied once so that the null check and the call use the same
        // processor; before any login, the allocation is ignored.
        LoginProcessor processor = loginProcessor;
        if (processor != null) {
            processor.onAllocationUpdate(allocation);
        }
    }

    public void setPingSeconds(long pingSeconds) {
        this.pingSeconds = pingSeconds;
    }

    public void setHaltListener(HaltListener haltListener) {
        this.haltListener = haltListener;
    }

    public void clearReconnecting() {
        reconnecting = false;
    }

    public void setRestoreRequested(boolean restoreRequested) {
        this.restoreRequested = restoreRequested;
    }

    public void setExtension(ControlExtension controlExtension) {
        extension = controlExtension;
    }

    public SessionStats getSessionStats() {
        return sessionStats;
    }

    public void setExtraLoginInfo(String extraLoginInfo) {
        this.extraLoginInfo = extraLoginInfo;
    }

    public void setOrderDefaults(OrderDefaults orderDefaults) {
        this.orderDefaults = orderDefaults;
    }

    public void setPromptShown(boolean promptShown) {
        this.promptShown = promptShown;
    }

    public void setDisclaimerFlag() {
        disclaimerFlag = true;
    }

    public void setConflictFlag(boolean conflictFlag) {
        this.conflictFlag = conflictFlag;
    }

    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public void setPendingAccount(Account account) {
        pendingAccount = account;
    }

    public void setStoredLoginFlag(boolean storedLoginFlag) {
        this.storedLoginFlag = storedLoginFlag;
    }

    public static void setLoginPending(boolean pending) {
        loginPending = pending;
    }

    public static boolean isLoginPending() {
        return loginPending;
    }

    private Dispatcher currentDispatcher() {
        FixSessionConnection current;
        // Only the read of connection happens under the lock; the dispatcher is asked outside it.
        // The result is null with no connection or before its dispatcher exists.
        synchronized (connectionLock) {
            current = connection;
        }
        return current != null ? current.dispatcher() : null;
    }

    public static TradingControl getDefaultInstance() {
        return instance;
    }

    public static TradingControl getInstance() {
        return instance;
    }

    public static TradingControl instance() {
        return instance;
    }

    public static String constantValue() {
        return "ddfgrilksdydfsdf";
    }

    /**
     * The key local values are enciphered with.
     */
    public static String getClientKey() {
        return constantValue();
    }

    public byte[] getEncryptionKey() {
        return encryptionBytes;
    }

    public String getDisplayLoginName() {
        // Falls back to the raw login name when DisplayNames gives nothing. For example, a null or
        // empty result returns loginName unchanged, and any other text replaces it.
        String resolved = DisplayNames.resolve(loginName);
        return !BaseUtils.isNotEmpty(resolved) ? loginName : resolved;
    }

    public void changeDevice() {
        // The field is copied first, so a cleanup that clears it on another thread cannot null it
        // between the check and the run.
        Runnable changeDeviceTask = this.changeDeviceTask;
        if (changeDeviceTask != null) {
            BaseUtils.log("Control.changeDevice: requested 2-nd factor auth 'Change Device'", true);
            changeDeviceTask.run();
        } else {
            BaseUtils.err("Control.changeDevice failed due missing task");
        }
    }

    public String sendMessage(Message2 message, CommandListener command) {
        // Stays null unless a command was given and the dispatcher exists; in that case it is the
        // request id read from the message, which is returned whether or not it was empty.
        String requestId = null;
        if (connected) {
            // Before login completes, only pre-login messages are sent; anything else is logged
            // and dropped with a null id. While disconnected, everything is dropped.
            if (!(message instanceof PreLoginMessage) && !loggedIn) {
                BaseUtils.warn("Skipping sendMessage due to not logged in: " + message);
            } else {
                Connection current;
                synchronized (connectionLock) {
                    // The command is registered before the send, so a reply that arrives at once
                    // already finds its handler. This line assumes a connection exists whenever
                    // connected is true.
                    Dispatcher dispatcher = connection.dispatcher();
                    if (command != null && dispatcher != null) {
                        requestId = requestIdOf(message);
                        if (BaseUtils.isNotEmpty(requestId)) {
                            dispatcher.registerCommand(requestId, command);
                        }
                    } else if (dispatcher == null) {
                        BaseUtils.err("Attempt to send message before dispatching started !");
                    }
                    current = connection;
                }
                // The actual write happens outside the lock, on the connection read inside it, so
                // a slow socket does not block the other users of the lock.
                current.send(message);
            }
        } else {
            BaseUtils.warn("Unable to send message - not connected: " + message);
        }
        return requestId;
    }

    /**
     * The request id a message was given by assignId, or null for a message without one.
     */
    private static String requestIdOf(Message2 message) {
        // Only messages of the messages.Message2 type carry a readable request id here; any other
        // message gives null, so no command is registered for it.
        return message instanceof messages.Message2
                ? ((messages.Message2) message).getFieldValue(messages.core.FixTags.requestId.getTag()) : null;
    }

    /**
     * Sends a request and registers the handler for its reply.
     */
    public String sendRequest(messages.Message2 message, CommandListener handler) {
        return sendMessage(message, handler);
    }

    /**
     * Opens a web app session: the dispatcher routes every reply of the session (by service and
     * session id) to the listener from now on, and the subscription payload is sent.
     */
    public String subscribe(app.net2.ResponseListener listener, String sessionId, String payload, String service,
            boolean embedded) {
        // The handler is registered before the first payload goes out, so early replies reach the
        // listener; the session id, not a request id, is returned.
        registerHandler(new app.net2.ClientRequest(listener, sessionId, service));
        sendMessage(app.net2.JapaneseRequest.create(sessionId, payload, service, embedded), null);
        return sessionId;
    }

    /**
     * Sends a payload on an open web app session; its replies reach the session's listener.
     */
    public String sendMessage(String sessionId, String payload, String service, boolean embedded) {
        // No command is registered; the replies reach the handler that subscribe registered for
        // this session.
        return sendMessage(app.net2.JapaneseRequest.create(sessionId, payload, service, embedded), null);
    }

    /**
     * Closes the web app session of the request (same service and session id): its later replies
     * are dropped.
     */
    public void cancelRequest(app.net2.ClientRequest request) {
        unregisterHandler(request);
    }

    /**
     * Sends a request whose replies are not waited for.
     */
    public String sendRequest(messages.Message2 message) {
        return sendMessage(message, null);
    }

    /**
     * Sends a message whose replies are handled by a command already registered.
     */
    public String sendCommand(messages.Message2 message, CommandListener command) {
        return sendMessage(message, command);
    }

    public void connect(ConnectionParams params) {
        // Connects run one at a time, in call order; each ConnectTask closes the current
        // connection before creating the next.
        connectionQueue.add(new ConnectTask(params));
    }

    private ConnectionListener createConnectionListener(ConnectionParams connectionParams, Connection newConnection) {
        // Each connection gets its own listener. Every event reads the client's connectionListener
        // into a local before calling it, so a concurrent change cannot null it between the check
        // and the call.
        return new ConnectionListener() {
            @Override
            public void onConnected(long connectionId, boolean flag) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Control.connect.onConnected " + connectionId);
                }
                // The control is marked connected before reading starts on the new connection,
                // then the client hears of it.
                TradingControl.this.connected = true;
                newConnection.startReading();
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onConnected(connectionId, flag);
                }
            }

            @Override
            public void onConnectionStarted() {
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onConnectionStarted();
                }
            }

            @Override
            public void onError(String error) {
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onError(StatusCodeWithFlag status) {
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onError(status);
                }
            }

            @Override
            public void onDisconnected(CommunicationFailure failure, Connection connection) {
                // Handling order matters: the session monitor is told, the old flags are captured
                // and cleared, connection state is cleaned, the failure is chosen, and only then
                // does the client listener hear of it.
                BaseUtils.log("Control.connect.onDisconnected() error=" + failure, true);
                TradingControl.this.getSessionMonitor().onDisconnected();
                // The previous flags are kept because the decisions below depend on whether the
                // drop came after connecting but before login completed.
                boolean wasConnected = TradingControl.this.connected;
                boolean wasLoggedIn = TradingControl.this.loggedIn;
                TradingControl.this.connected = false;
                TradingControl.this.loggedIn = false;
                if (wasConnected) {
                    // The device identity hears of the drop only when the connection had actually
                    // been up.
                    DeviceIdentity.getInstance().onDisconnected();
                }
                // Decided now, from the login listener, so the next login knows whether this drop
                // may be healed without the user.
                TradingControl.this.seamlessReconnect = TradingControl.this.loginListener != null
                        && TradingControl.this.loginListener.isSeamlessReconnect();
                TradingControl.this.loggedOut = false;
                // A non-full cleanup stops pinging and clears the per-session data, but keeps
                // queued connects and the dispatcher's commands; services are then reset and their
                // listeners told.
                TradingControl.this.cleanupConnection();
                TradingControl.this.resetServices();
                LoginListener listener = TradingControl.this.loginListener;
                CommunicationFailure result;
                // A drop right after a login was sent is treated specially only when connected but
                // not logged in, the failure is a network error, a login was sent, the control is
                // not reconnecting, and the connection is in the foreground.
                if (wasConnected && !wasLoggedIn && failure.isNetworkError() && TradingControl.this.loginSentTime != 0L
                        && !TradingControl.this.reconnecting && !connectionParams.isBackground()) {
                    // For example, a login sent at t=1000 and dropped at t=2200 gives 1200 ms.
                    // That is under 2500, so for a token login not ended by the user, the
                    // dispatcher is closed with LOGIN_DROPPED and the client gets a null failure.
                    long elapsed = System.currentTimeMillis() - TradingControl.this.loginSentTime;
                    boolean tokenLogin = listener != null && listener.isTokenLogin();
                    if (elapsed < 2500L && !failure.isUserInitiated() && tokenLogin) {
                        BaseUtils.warn("connection is dropped in " + elapsed + "ms after sending login msg");
                        BaseDispatcher dispatcher = connection.getDispatcher();
                        if (dispatcher != null) {
                            dispatcher.closeWithReason(DisconnectReasons.LOGIN_DROPPED);
                            result = null;
                        } else {
                            result = failure;
                        }
                    } else {
                        result = failure;
                    }
                } else {
                    result = failure;
                }
                // When the failure would allow a reconnect but the login listener forbids it, the
                // dispatcher is closed; when there was a dispatcher to close, the client gets null
                // instead of the failure.
                if (result != null && result.allowsReconnect() && listener != null && !listener.isReconnectAllowed()) {
                    BaseUtils.err("Finish connection. Reconnect is not allowed");
                    if (closeDispatcher(connection)) {
                        result = null;
                    }
                }
                // A login drop is counted only when the failure passed on still allows a
                // reconnect.
                if (wasConnected && !wasLoggedIn && TradingControl.this.loginSentTime != 0L && result != null
                        && result.allowsReconnect()) {
                    ReconnectStats.instance().onLoginDropped();
                }
                ConnectionListener connectionListener = TradingControl.this.connectionListener;
                if (connectionListener != null) {
                    // The client may receive null here when the control closed the dispatcher
                    // itself.
                    connectionListener.onDisconnected(result, connection);
                }
                // A failure with code 4 also goes to onFatal of this listener, which forwards it
                // to the client.
                if (result != null && result.code() == 4) {
                    onFatal();
                }
            }

            private boolean closeDispatcher(Connection connection) {
                // Returns whether a dispatcher existed; only then has it been closed.
                BaseDispatcher dispatcher = connection.getDispatcher();
                if (dispatcher != null) {
                    dispatcher.closeWithReason(DisconnectReasons.LOGIN_DROPPED);
                }
                return dispatcher != null;
            }

            @Override
            public void onStatusMessage(String message) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Control.connect.log " + message);
                }
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onStatusMessage(message);
                }
            }

            @Override
            public void onFatal() {
                ConnectionListener listener = TradingControl.this.connectionListener;
                if (listener != null) {
                    listener.onFatal();
                }
            }
        };
    }

    private void cleanupConnection() {
        cleanup(false);
    }

    private void cleanup(boolean full) {
        // Pinging stops first, so no heartbeat is sent on a connection being torn down.
        stopPinging();
        dispatcherCleanup(full);
        companyCode = null;
        companyName = null;
        clearHaltedContracts();
        // Only a full cleanup drops the connect tasks still waiting and the dispatcher's commands.
        if (full) {
            connectionQueue.clear();
        }
        changeDeviceTask = null;
        loginCompleteTask = null;
        // The disconnect mode of cleaning is used; logout uses the logout mode in resetLoginState.
        allocationHolder.clean(AllocationDataHolder.CleanupMode.CLEAN_ON_DISCONNECT);
        LoginListener loginListener = this.loginListener;
        if (loginListener != null) {
            loginListener.onDisconnected();
        }
    }

    /**
     * The login the client starts: the capabilities come as a bit mask, and the session settings
     * are kept and go with this and every later login (reconnects) of the control.
     */
    public void startLogin(UserCredentials credentials, long clientId, boolean publishTokens, boolean reuseSession,
            String sessionId, boolean freshLogin, boolean silentLogin, QueueThread uiExecutor,
            marketdata.Bitmask capabilities, boolean switchToRw, Integer loginVersion,
            app.fixmsg.SessionSettings settings, boolean restoreSession) {
        this.sessionSettings = settings;
        Flags flags = new Flags();
        if (capabilities != null) {
            // Each index that Bitmask.toIndices yields for the mask becomes one flag; a null mask
            // gives empty flags.
            for (Integer index : marketdata.Bitmask.toIndices(capabilities)) {
                flags.add(index);
            }
        }
        // Notification options are not passed from here; the stored session settings go along
        // through login.
        login(credentials, clientId, publishTokens, reuseSession, sessionId, freshLogin, silentLogin, uiExecutor, flags,
                switchToRw, loginVersion, null, restoreSession);
    }

    public void login(UserCredentials credentials, long clientId, boolean publishTokens, boolean reuseSession,
            String sessionId, boolean freshLogin, boolean silentLogin, QueueThread uiExecutor, Flags flags,
            boolean switchToRw, Integer loginVersion, NotificationOptions options, boolean restoreSession) {
        Connection current;
        // The login needs a started dispatcher on the current connection; without one, the method
        // logs and returns before any state changes.
        synchronized (connectionLock) {
            current = connection;
        }
        Dispatcher dispatcher;
        if (current == null) {
            dispatcher = null;
        } else {
            dispatcher = (Dispatcher) current.getDispatcher();
        }
        if (dispatcher == null) {
            BaseUtils.err("Unable to start login! Dispatcher not ready");
        } else {
            this.uiExecutor = uiExecutor;
            boolean sameClientId;
            // For example, with 42 as the previous client id, a login with 42 and freshLogin false
            // is a reconnect, while a login with 43, or with freshLogin true, is not.
            if (this.clientId == clientId) {
                sameClientId = true;
            } else {
                sameClientId = false;
            }
            reconnecting = sameClientId && !freshLogin;
            // The session timer survives a plain reconnect but is reset for a new login or a
            // switch to read-write.
            if (!reconnecting || switchToRw) {
                SessionTimer.reset();
            }
            this.clientId = clientId;
            // On a reconnect, an earlier request to switch to read-write stays in force even when
            // this call does not repeat it.
            this.switchToRw = switchToRw || reconnecting && this.switchToRw;
            // Bridges the dispatcher's login events to the login listener and to this control's
            // state. Most callbacks call loginListener without a null check, so a listener must be
            // set before login.
            LoginProcessor processor = new LoginProcessor() {
                // The snooze timer and the selection task belong to this login only; cancelSnooze
                // clears both when the login completes.
                Timer snoozeTimer;
                AccountSelectionTask selectionTask;

                @Override
                public Credentials credentials() {
                    return effectiveCredentials();
                }

                public UserCredentials effectiveCredentials() {
                    // The credentials sent are the override-username copy when one is set, the
                    // caller's object otherwise.
                    return TradingControl.this.applyOverrideUsername(credentials);
                }

                @Override
                public String deviceId() {
                    return DeviceIdentity.getInstance().deviceId();
                }

                @Override
                public void onChallenge(AuthChallenge challenge) {
                    TradingControl.this.loginListener.onChallenge(challenge);
                }

                @Override
                public void onAuthResult(AuthResult result, AuthState.Phase phase) {
                    TradingControl.this.loginListener.onAuthResult(result, phase);
                }

                @Override
                public void onChallengeMessage(ChallengeMessage message) {
                    List<AuthFeature> features = message.features();
                    if (features != null) {
                        Iterator<AuthFeature> iterator = features.iterator();
                        // Scans the features for SDSA. Without it, the message is only forwarded;
                        // with it, the challenge and the time it arrived are saved first. A
                        // message with no feature list is forwarded too.
                        do {
                            if (!iterator.hasNext()) {
                                TradingControl.this.loginListener.onChallengeMessage(message);
                                return;
                            }
                        } while (!iterator.next().equals(AuthFeature.SDSA));
                        String challenge = message.challenge();
                        BaseUtils.err("save last sdsa challenge: " + challenge);
                        TradingControl.this.lastChallenge = challenge;
                        TradingControl.this.lastChallengeTime = System.currentTimeMillis();
                    }
                    TradingControl.this.loginListener.onChallengeMessage(message);
                }

                @Override
                public void onAuthComplete(long value) {
                    TradingControl.this.loginListener.onAuthComplete(value);
                    // A completed auth invalidates the saved challenge.
                    clearLastChallenge();
                }

                private void clearLastChallenge() {
                    TradingControl.this.lastChallenge = null;
                    TradingControl.this.lastChallengeTime = 0L;
                }

                @Override
                public void onAuthStep(AuthResult result) {
                    TradingControl.this.loginListener.onAuthStep(result);
                }

                @Override
                public void onAuthUpdate(AuthUpdate update) {
                    TradingControl.this.loginListener.onAuthUpdate(update);
                }

                @Override
                public void onAuthPrompt(AuthPrompt prompt) {
                    TradingControl.this.loginListener.onAuthPrompt(prompt);
                }

                @Override
                public LoadedTokenDataList tokens() {
                    return TradingControl.this.loginListener.tokens();
                }

                @Override
                public void onSessionReset() {
                    // The login state of the control's current connection is reset before the
                    // listener is told.
                    TradingControl.getDefaultInstance().getConnection().loginState().reset();
                    TradingControl.this.loginListener.onSessionReset();
                }

                @Override
                public void onLoginFailed(StatusCodeWithFlag status) {
                    super.onLoginFailed(status);
                    BaseUtils.logStatus(status);
                    TradingControl.this.loginListener.onLoginFailed(status, authParams());
                    clearLastChallenge();
                }

                @Override
                public void onTimeout() {
                    TradingControl.this.loginListener.onTimeout();
                }

                @Override
                public void onServerProperties(String key, Map<String, String> properties) {
                    // For example, properties arriving 60000 ms after a seamless auth, below the
                    // 180000 ms limit, close the session with SEAMLESS_AUTH_COLLAPSE; at 200000 ms
                    // they are processed normally.
                    if (TradingControl.this.loggedIn) {
                        long elapsed = SessionTimer.elapsedSinceSeamlessAuth();
                        if (elapsed < TradingControl.SEAMLESS_AUTH_TIMEOUT_MS) {
                            BaseUtils.log("collapse to the login screen. " + elapsed + "ms passed from seamless auth", true);
                            closeWithReason(DisconnectReasons.SEAMLESS_AUTH_COLLAPSE);
                            return;
                        }
                    }
                    super.onServerProperties(key, properties);
                }

                @Override
                public void onWrongPassword() {
                    // Demo and free users ignore the wrong-password signal. Other users are
                    // disconnected with a reason chosen by their token: a perm token first, then a
                    // TST, otherwise the plain reason.
                    if (!credentials.isDemo() && !credentials.isFree()) {
                        closeWithReason(credentials.hasPermToken() ? DisconnectReasons.WRONG_PASSWORD_PERM
                                : credentials.hasTst() ? DisconnectReasons.WRONG_PASSWORD_TST
                                : DisconnectReasons.WRONG_PASSWORD);
                    } else {
                        BaseUtils.warn("wrongPassword but user is DEMO or FREE - ignoring");
                    }
                }

                @Override
                public void onRejected() {
                    closeWithReason(LoginErrors.REJECTED);
                }

                @Override
                public void onRedirect(String hostPort) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("redirect: host/port=" + hostPort);
                    }
                    TradingControl.this.loginListener.onRedirect(hostPort);
                }

                final boolean applyAccounts(AllocationDataHolder allocation, String groupName, AccountSelectionTask task) {
                    // Returns false when a previously selected account is missing from the new
                    // list, so the caller snoozes instead of completing the login.
                    int i = 0;
                    boolean selected = true;
                    AllocationDataHolder holder = TradingControl.this.allocationHolder;
                    // The holder is updated first, so the node read below already reflects this
                    // allocation; previousAccounts is a copy of the accounts of its first ACCOUNT
                    // node.
                    TradingControl.this.allocationHolder.update(allocation);
                    List nodes;
                    if (holder != null) {
                        nodes = holder.nodes(AllocationNode.Type.ACCOUNT);
                    } else {
                        nodes = null;
                    }
                    List previousAccounts;
                    if (!BaseUtils.isEmptyList(nodes)) {
                        previousAccounts = new ArrayList<>(((AllocationNode) nodes.get(0)).accounts());
                    } else {
                        previousAccounts = null;
                    }
                    List<Account> accounts = allocation.accountList();
                    // With no account yet, the allocation's default account is taken. Otherwise
                    // the equal account of the new list replaces the old object, so the current
                    // account holds the new data.
                    if (TradingControl.this.currentAccount == null) {
                        TradingControl.this.currentAccount = allocation.defaultAccount();
                    } else {
                        int indexOf = accounts.indexOf(TradingControl.this.currentAccount);
                        if (indexOf >= 0) {
                            TradingControl.this.currentAccount = accounts.get(indexOf);
                        } else {
                            BaseUtils.warn("Previously selected account [" + String.valueOf(TradingControl.this.currentAccount)
                                    + "] is not arrived in new account list. Maybe it will arrive later.");
                            selected = false;
                        }
                    }
                    // The group is looked up by name only when a name was sent; an empty name
                    // keeps the previous group.
                    if (BaseUtils.isNotEmpty(groupName)) {
                        TradingControl.this.allocationGroup = AllocationDataHolder.find(groupName, AllocationNode.Field.NAME);
                    }
                    // For example, an account enabled in the previous list and disabled in the new
                    // one is collected here, and complete notifies the account update listeners of
                    // it.
                    if (previousAccounts != null && !previousAccounts.isEmpty()) {
                        List<Account> changedAccounts = new ArrayList<>();
                        for (; i < accounts.size(); i++) {
                            Account account = accounts.get(i);
                            int indexOf = previousAccounts.indexOf(account);
                            Account previous;
                            if (indexOf >= 0) {
                                previous = (Account) previousAccounts.get(indexOf);
                            } else {
                                previous = null;
                            }
                            if (previous != null && previous.isEnabled() != account.isEnabled()) {
                                changedAccounts.add(account);
                            }
                        }
                        task.setChangedAccounts(changedAccounts);
                    }
                    return selected;
                }

                @Override
                public void onLoginSuccess(LoginResponse response) {
                    // The account selection runs on the UI queue when one exists. When the
                    // previous account is missing, models may be loaded and the task is scheduled
                    // for 1500 ms later, unless an allocation update completes it first.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            selectionTask = new AccountSelectionTask(response);
                            if (applyAccounts(response.allocation(), response.allocationGroupName(), selectionTask)) {
                                selectionTask.complete();
                            } else {
                                if (TradingControl.this.getAllowedFeatures().shouldLoadModels()) {
                                    TradingControl.this.loginListener.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ModelsLoader loader = TradingControl.this.getAllocationHolder().modelsLoader();
                                            loader.load(ModelsLoader.Kind.GLOBAL_MODELS, (Runnable) null);
                                            loader.load(ModelsLoader.Kind.GROUPS_PROFILES, (Runnable) null);
                                        }
                                    });
                                }
                                // A daemon timer, so a pending snooze never keeps the process
                                // alive.
                                snoozeTimer = new Timer("Previously selected account snooze", true);
                                snoozeTimer.schedule(selectionTask, 1500L);
                            }
                        }
                    };
                    if (TradingControl.this.uiExecutor != null) {
                        TradingControl.this.uiExecutor.post(runnable);
                    } else {
                        runnable.run();
                    }
                    // The challenge is cleared at once, even when the selection completes later.
                    clearLastChallenge();
                }

                @Override
                public void onCompetition(String value) {
                    BaseUtils.log("Allow competition: " + TradingControl.this.competitionAllowed, true);
                    // Before any login completes, competition is reported to the listener; after
                    // that it closes the session with CONCURRENT_SESSION.
                    if (TradingControl.this.competitionAllowed) {
                        TradingControl.this.loginListener.onCompetition(value);
                    } else {
                        BaseUtils.err("Concurrent it the middle of app session detected! Closing session.");
                        closeWithReason(DisconnectReasons.CONCURRENT_SESSION);
                    }
                }

                @Override
                public void resendAuth() {
                    // The auth request goes under the LoginCommand registered on the current
                    // dispatcher, or under no command when none is found.
                    Command command = TradingControl.this.loginCommand();
                    TradingControl.this.sendMessage(LoginMessage.authRequest(authParams()), command);
                }

                @Override
                public boolean isCompetitionAllowed() {
                    return TradingControl.this.competitionAllowed;
                }

                @Override
                public void onOverrideUsername(String username) {
                    TradingControl.this.overrideUsername = username;
                }

                @Override
                public void onProgress(int progress) {
                    TradingControl.this.loginListener.onProgress(progress);
                }

                @Override
                public void onAuthError(String error) {
                    logTokenState("Auth error while k set:");
                    TradingControl.this.loginListener.onAuthError(error, authParams());
                    clearLastChallenge();
                }

                @Override
                public void onSessionData(String key, Map<String, String> data, String value, Integer code) {
                    // Session data means the server answered the login, so a later drop is no
                    // longer treated as a drop right after sending the login.
                    TradingControl.this.loginSentTime = 0L;
                    super.onSessionData(key, data, value, code);
                }

                @Override
                public void onAuthNotice(AuthNotice.Type type) {
                    TradingControl.this.loginListener.onAuthNotice(type);
                }

                @Override
                public boolean isReconnectAllowed() {
                    return TradingControl.this.loginListener.isReconnectAllowed();
                }

                @Override
                public void onAllocationUpdate(AllocationDataHolder allocation) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // An allocation without entries is only logged; the holder and the
                            // listeners are left unchanged.
                            if (BaseUtils.isEmptyList(allocation.entries())) {
                                BaseUtils.err("Control.onFaAllocationUpdate: empty allocation.");
                            } else {
                                TradingControl.this.allocationHolder.update(allocation);
                                Account current = TradingControl.this.currentAccount;
                                Account arrived;
                                if (current != null) {
                                    arrived = AllocationDataHolder.findAccount(current.id());
                                } else {
                                    arrived = null;
                                }
                                if (arrived != null) {
                                    if (TradingControl.this.allocationHolder.isSelectable(arrived)) {
                                        // TimerTask.cancel is true only for a task scheduled and
                                        // not yet run, so the login completes here, early, instead
                                        // of in the timer. When the account was selected at once,
                                        // the task was never scheduled and nothing more happens.
                                        if (selectionTask != null && selectionTask.cancel()) {
                                            selectionTask.complete();
                                            return;
                                        }
                                    } else {
                                        BaseUtils.err("Control/onAccountsUpdate(...) - Previously selected account [" + current
                                                + "] arrived, but not allowed to select.");
                                    }
                                }
                                // Listeners are told only when the login was not completed above,
                                // since complete also notifies them.
                                TradingControl.this.notifyAllocationUpdated();
                                BaseUtils.log("Control.onFaAllocationUpdate:" + String.valueOf(TradingControl.this.allocationHolder), true);
                            }
                        }
                    };
                    if (TradingControl.this.uiExecutor != null) {
                        TradingControl.this.uiExecutor.post(runnable);
                    } else {
                        runnable.run();
                    }
                }

                /**
                 * Completes the login once the previously selected account is known, or when the snooze expires.
                 */
                class AccountSelectionTask extends TimerTask {
                    private List<Account> changedAccounts;
                    private final LoginResponse response;
                    /**
                     * Both values are read before the reply's features are applied, so complete
                     * can compare the old read-only state with the new.
                     */
                    private final boolean modeKnown;
                    private final boolean wasReadWrite;

                    void setChangedAccounts(List<Account> changedAccounts) {
                        this.changedAccounts = changedAccounts;
                    }

                    AccountSelectionTask(LoginResponse response) {
                        this.response = response;
                        modeKnown = TradingControl.this.allowedFeatures.isModeSwitchSupported();
                        wasReadWrite = !TradingControl.this.allowedFeatures.isReadOnly();
                        TradingControl.this.allowedFeatures.apply(response.features());
                    }

                    private void cancelSnooze() {
                        selectionTask = null;
                        if (snoozeTimer != null) {
                            snoozeTimer.cancel();
                            snoozeTimer = null;
                        }
                    }

                    public void complete() {
                        // The order is fixed: account updates, the finishLogin task, the
                        // allocation notice, then loggedIn becomes true; finishLogin therefore
                        // runs while loggedIn is still false.
                        if (changedAccounts != null) {
                            for (Account account : changedAccounts) {
                                TradingControl.this.notifyAccountUpdated(account);
                            }
                        }
                        Runnable runnable = TradingControl.this.loginCompleteTask;
                        if (runnable != null) {
                            runnable.run();
                        }
                        TradingControl.this.notifyAllocationUpdated();
                        TradingControl.this.loginSentTime = 0L;
                        // From here, sendMessage accepts every message and onConnectionEvent runs
                        // its tasks at once.
                        TradingControl.this.loggedIn = true;
                        TradingControl.this.seamlessReconnect = false;
                        // Empty preferences in the reply keep the previous value, because the
                        // setter ignores them.
                        TradingControl.this.setUserPreference(response.userPreference());
                        TradingControl.this.setStoredLoginFlag(response.storedFlag());
                        Preferences.INSTANCE.setStoredLoginFlag(response.storedFlag());
                        TradingControl.this.loginName = response.loginName();
                        TradingControl.this.allowedFeatures.setLoginNames(response.loginName(), credentials.getLogin());
                        TradingControl.this.watermark = response.getWaterMark();
                        TradingControl.this.logoUrl = response.getLogoUrl();
                        TradingControl.this.accountTypes = response.userAccountTypes();
                        TradingControl.this.accessPolicy = new AccessPolicy(response.accessPolicyData());
                        TradingControl.this.accountId = response.accountId();
                        TradingControl.this.serverVersion = response.serverVersion();
                        TradingControl.this.heartbeatSleepMs = response.heartbeatSleepSeconds() * 1000;
                        TradingControl.this.heartbeatTimeoutMs = response.heartbeatTimeoutSeconds() * 1000;
                        // Pinging starts only if still connected. With switchToRw, an already
                        // running ping thread is kept without logging an error.
                        TradingControl.this.startPinging(TradingControl.this.heartbeatSleepMs,
                                TradingControl.this.heartbeatTimeoutMs, "HB", TradingControl.this.switchToRw);
                        TradingControl.this.companyName = response.companyName();
                        if (BaseUtils.isNotEmpty(TradingControl.this.companyName)) {
                            // releaseBuild is false, so any non-empty company name is logged as
                            // unexpected before the branding is applied.
                            if (!TradingControl.isReleaseBuild() || TradingControl.isDefaultBrand()) {
                                BaseUtils.warn("Unexpected company name sent on logon: " + TradingControl.this.companyName);
                            }
                            CompanyBranding.apply(TradingControl.this.companyName);
                        }
                        TradingControl.this.companyCode = response.companyCode();
                        TradingControl.this.connection.loginState().markLoggedIn();
                        TradingControl.this.accountFlags.apply(response.accountFlagsData());
                        // The effective credentials are built before the tokens below are stored,
                        // and the tokens go to the caller's credentials object.
                        UserCredentials effective = TradingControl.this.applyOverrideUsername(credentials);
                        String serverToken = response.serverToken();
                        // A server token is stored and the credentials saved; a secondary token is
                        // only stored.
                        if (BaseUtils.isNotEmpty(serverToken)) {
                            credentials.setServerToken(serverToken);
                            saveCredentials();
                        }
                        produceStFromTstIfNeeded();
                        String secondaryToken = response.secondaryToken();
                        if (BaseUtils.isNotEmpty(secondaryToken)) {
                            credentials.setSecondaryToken(secondaryToken);
                        }
                        // Cloud storage is created only when the cloud is enabled, the login is
                        // not a reconnect, the user is neither demo nor free, and the device is
                        // not in limited mode unless the disclaimer flag is set; a reconnect keeps
                        // the earlier storage.
                        if (TradingControl.this.allowedFeatures.isCloudEnabled() && !TradingControl.this.reconnecting
                                && !effective.isDemo() && !effective.isFree()
                                && (!DeviceIdentity.getInstance().isLimitedMode() || TradingControl.this.disclaimerFlag)) {
                            TradingControl.this.cloudEndpoint = response.cloudEndpoint();
                            TradingControl.this.cloudAccountId = response.cloudAccountId();
                            TradingControl.this.cloudToken = response.cloudToken();
                            TradingControl.this.cloudStorage = CloudStorage.create(effective.userId(),
                                    TradingControl.this.cloudAccountId, TradingControl.this.cloudEndpoint,
                                    TradingControl.this.cloudToken);
                        }
                        // The read-write request is used up, and from now on a competing session
                        // closes this one.
                        TradingControl.this.switchToRw = false;
                        TradingControl.this.competitionAllowed = false;
                        // Only when mode switching was supported before: read-write to read-only
                        // calls onModeSwitch(true, true), read-only to read-write calls
                        // onModeSwitch(false, false), and an unchanged mode calls nothing.
                        if (modeKnown) {
                            ModeSwitchListener listener = TradingControl.this.modeSwitchListener;
                            if (wasReadWrite && TradingControl.this.allowedFeatures.isReadOnly()) {
                                BaseUtils.log("RO switch received via login msg", true);
                                if (listener != null) {
                                    listener.onModeSwitch(true, true);
                                }
                            } else if (!wasReadWrite && !TradingControl.this.allowedFeatures.isReadOnly()) {
                                BaseUtils.log("RW switch received via login msg", true);
                                if (listener != null) {
                                    listener.onModeSwitch(false, false);
                                }
                            }
                        }
                        TradingControl.this.serverProperties.clear();
                        TradingControl.this.entitlement = response.entitlement();
                        TradingControl.this.loginNote = response.loginNote();
                        TradingControl.this.loginExtra = response.loginExtra();
                        TradingControl.this.loginListener.onLoginSuccess(response, authParams());
                        TradingControl.this.getSessionMonitor().onLoggedIn();
                        // Dropping the task and the timer ensures that neither the timer nor an
                        // allocation update completes this login a second time.
                        cancelSnooze();
                    }

                    private void produceStFromTstIfNeeded() {
                        XyzSessionToken token = AuthenticationHandler.getCurrentSecret();
                        // Only a current secret of the TST kind is converted. When auth params
                        // exist and did not ask for publishing, it is skipped; null params still
                        // convert.
                        if (token != null && token.getTokenType().isTst()) {
                            MobileAuthParams params = authParams();
                            if (params != null && !params.publishRequested()) {
                                BaseUtils.err("Control.produceStFromTstIfNeeded skipped since was no request to publish. MobileAuthParams:"
                                        + params);
                            } else {
                                // The soft token is derived with the device id followed by the
                                // soft token label, then applied as the current key.
                                XyzSessionToken newToken = token.convertToSoftToken(DeviceIdentity.getInstance().deviceId()
                                        + TokenType.SOFT_TOKEN.getLabel());
                                if (AuthenticationHandler.isDebugEnabled()) {
                                    BaseUtils.log(String.format("Produced ST on TST: originalToken=%s newToken=%s", token, newToken), true);
                                }
                                AuthenticationHandler.applyKey(newToken);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        // Runs on the timer thread, so the completion is moved to the UI queue
                        // when there is one.
                        if (TradingControl.this.uiExecutor != null) {
                            TradingControl.this.uiExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    complete();
                                }
                            });
                        } else {
                            complete();
                        }
                    }
                }
            };
            // The new processor replaces the login processor on this dispatcher and is kept for
            // onLoginAllocation and getAuthVersion.
            dispatcher.setLoginProcessor(processor);
            TradingControl.this.loginProcessor = processor;
            dispatcher.setMessageProcessor(loginController);
            dispatcher.registerProcessor(new SessionMessageRouter());
            // Each notification kind goes to its own single listener, read into a local first; an
            // unset listener just drops the notification.
            dispatcher.setNotificationProcessor(new NotificationProcessor() {
                @Override
                protected void onGenericNotification() {
                    NotificationListener listener = TradingControl.this.notificationListener;
                    if (listener != null) {
                        listener.onNotify();
                    }
                }

                @Override
                protected void onNotice(Notice notice) {
                    NoticeListener listener = TradingControl.this.noticeListener;
                    if (listener != null) {
                        listener.onNotice(notice);
                    }
                }

                @Override
                protected void onPrompt(Prompt prompt) {
                    PromptListener listener = TradingControl.this.promptListener;
                    if (listener != null) {
                        listener.onPrompt(prompt);
                    }
                }

                @Override
                protected void onBulletin(Bulletin bulletin) {
                    BulletinListener listener = TradingControl.this.bulletinListener;
                    if (listener != null) {
                        listener.onBulletin(bulletin);
                    }
                }

                @Override
                protected void onMessage(ServerMessage message) {
                    ServerMessageListener listener = TradingControl.this.messageListener;
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                    // A server message also reaches the sink, when it reports itself available,
                    // and the text listener, as plain text.
                    contract.EncodedValueStorage sink = TradingControl.this.userMessageSink;
                    if (sink != null && sink.isAvailable()) {
                        sink.onMessage(message.text());
                    }
                    MessageListener textListener = TradingControl.this.textMessageListener;
                    if (textListener != null) {
                        textListener.onMessage(message.text());
                    }
                }
            });
            dispatcher.setSessionEventHandler(new SessionEventHandler(new SessionEventListener() {
                @Override
                public void onReadWriteSwitch() {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The read-only state is read before the mode is set to read-write, so
                            // the listener is told only when the session really was read-only.
                            boolean readOnly = TradingControl.this.allowedFeatures.isReadOnly();
                            BaseUtils.log("RW switch received: RO=" + readOnly, true);
                            TradingControl.this.allowedFeatures.setMode(AllowedFeatures.READ_WRITE);
                            ModeSwitchListener listener = TradingControl.this.modeSwitchListener;
                            if (listener != null && readOnly) {
                                listener.onModeSwitch(false, true);
                            }
                        }
                    };
                    if (TradingControl.this.uiExecutor != null) {
                        TradingControl.this.uiExecutor.post(runnable);
                    } else {
                        runnable.run();
                    }
                }
            }));
            // The login command is registered under the login message's request id when
            // sendMessage sends it.
            LoginCommand loginCommand = new LoginCommand(processor);
            String deviceTag = DeviceIdentity.getInstance().deviceTag();
            UserCredentials effective = applyOverrideUsername(credentials);
            LoginListener listener = this.loginListener;
            boolean secureReconnect;
            if (listener != null && listener.isSecureReconnect()) {
                secureReconnect = true;
            } else {
                secureReconnect = false;
            }
            // Both masks depend on the stored tokens and on the login listener, which must be set
            // here.
            long authMask = authProtocolMask(switchToRw, effective, sameClientId, secureReconnect);
            long tokenMask = availableTokensMask(effective);
            MobileAuthParams authParams = new MobileAuthParams().withAuthMask(authMask).withTokenMask(tokenMask);
            authParams.setVersion(new Pair<Integer, Integer>(Integer.valueOf(14), Integer.valueOf(38)));
            authParams.setPublishMask(publishTokensMask(switchToRw, reconnecting, publishTokens,
                    listener != null && listener.isTokenLogin(), listener != null && listener.hasPermToken(),
                    listener != null && listener.hasTstToken(), authParams, secureReconnect));
            // A reconnect that neither switches to read-write nor has any auth protocol sends no
            // login; the listener's onNoSwitchToRw decides what follows.
            if (!switchToRw && authParams.hasNoProtocol() && reconnecting && listener != null) {
                BaseUtils.log(String.format("Control.login: stopped on reconnecting NO switchToRW, NO authentication protocol %s",
                        authParams), true);
                listener.onNoSwitchToRw();
            } else {
                // The params are attached before the send, so the replies to the login find them.
                processor.setAuthParams(authParams);
                if (loginController != null) {
                    loginController.setCodec(authParams);
                }
                LoginMessage loginMessage = LoginMessage.login(effective, clientId, publishTokens, deviceTag, reuseSession,
                        sessionId, authParams, freshLogin, silentLogin, flags, switchToRw, loginVersion, options,
                        restoreSession, TradingControl.this.sessionSettings);
                if (BaseUtils.isDebug()) {
                    StringBuilder builder = new StringBuilder(100);
                    builder.append(String.format("Control.login: loginCommand %s available",
                            loginCommand != null ? "is" : "is NOT"));
                    builder.append("; DeviceIdentity=").append(DeviceIdentity.getInstance());
                    builder.append("; deviceTag=").append(deviceTag);
                    builder.append("; Created loginMessage=").append(loginMessage);
                    BaseUtils.debug(builder.toString());
                    BaseUtils.log("Control.login:" + authParams, true);
                }
                BaseUtils.log(authParams.toString(), true);
                // The session id goes to the connection before the login message is written.
                current.setSessionId(sessionId);
                changeDeviceTask = new Runnable() {
                    @Override
                    public void run() {
                        processor.changeDevice();
                    }
                };
                loginCompleteTask = new Runnable() {
                    @Override
                    public void run() {
                        processor.finishLogin();
                    }
                };
                // Recorded just before the send, for the drop check in onDisconnected.
                this.loginSentTime = System.currentTimeMillis();
                sendMessage(loginMessage, loginCommand);
            }
        }
    }

    private long availableTokensMask(UserCredentials credentials) {
        long mask = 0L;
        XyzSessionToken token = AuthenticationHandler.getCurrentSecret();
        // Soft token when a current secret exists that is not marked for removal, or when the
        // credentials hold one. The perm and TST flags are added when held or wanted, so, for
        // example, soft plus TST gives SOFT_TOKEN|TST_TOKEN flags.
        if (token != null && !XyzSessionToken.isMarkedForRemove(token.getFlags()) || credentials.hasSoftToken()) {
            mask = 0L | TokenType.SOFT_TOKEN.getFlags();
        }
        if (credentials.hasPermToken() || loginListener.wantsPermToken()) {
            mask |= TokenType.PERM_TOKEN.getFlags();
        }
        return credentials.hasTst() || loginListener.wantsTstToken() ? mask | TokenType.TST_TOKEN.getFlags() : mask;
    }

    private long authProtocolMask(boolean switchToRw, UserCredentials credentials, boolean sameClientId,
            boolean secureReconnect) {
        String log = String.format("Auth p mask: switchToRW=%s, connectWithSameClientID=%s, realCreds=%s",
                Boolean.valueOf(switchToRw), Boolean.valueOf(sameClientId), credentials);
        long mask = 0L;
        try {
            TokenType tstTokenType = loginListener.tstTokenType();
            // Starts at 32 only for a TST PIN token with secure reconnect, otherwise at 0; a
            // switch to read-write returns this starting value unchanged.
            if (tstTokenType == TokenType.TST_PIN_TOKEN && secureReconnect) {
                mask = 32L;
            } else {
                mask = 0L;
            }
            log = log + " tstTokeType=" + tstTokenType;
            if (switchToRw) {
                return mask;
            }
            XyzSessionToken token = AuthenticationHandler.getCurrentSecret();
            boolean hasSoftToken = credentials.hasSoftToken();
            // A new client id without a soft token offers only the first loaded authenticator
            // token, when there is one.
            if (!sameClientId && !hasSoftToken) {
                LoadedTokenDataList available = credentials.getAuthenticator();
                LoadedTokenData preferred = available != null ? available.first() : null;
                log = log + " prefT=" + preferred;
                if (preferred != null) {
                    mask |= preferred.getTokenName().getMaskId();
                }
            } else {
                LoadedTokenDataList tokens = credentials.getAuthenticator();
                log = new StringBuilder().append(log).append(" k=")
                        .append(token != null ? XyzSessionToken.maskToken(token.getTokenValue()) : "null").toString();
                // On the same client id, or with a soft token, the current secret (not marked for
                // removal) or else the soft token is offered, and only with secure reconnect.
                if (token != null && (!XyzSessionToken.isMarkedForRemove(token.getFlags()) && secureReconnect)) {
                    mask |= token.getTokenType().getMaskId();
                } else if (hasSoftToken && secureReconnect) {
                    mask |= tokens.getSoftToken().getTokenName().getMaskId();
                }
                boolean hasPermToken = credentials.hasPermToken();
                // The perm token is offered when held, or on the same client id when the listener
                // wants it reused.
                if (hasPermToken || sameClientId && loginListener.reusePermToken()) {
                    mask |= TokenType.PERM_TOKEN.getMaskId();
                }
                boolean hasTstToken = credentials.hasTst();
                if (hasTstToken && secureReconnect) {
                    mask |= credentials.getAuthenticator().getTstOrPin().getTokenName().getMaskId();
                }
                log = new StringBuilder().append(log)
                        .append(String.format(" k= %s %s %s %s 'Secure reconnect' is %s", token,
                        hasPermToken ? "has PST" : "no PST", hasTstToken ? "has TST" : "no TST",
                        hasSoftToken ? "has ST" : "no ST", secureReconnect ? "ON" : "OFF")).toString();
            }
        } finally {
            BaseUtils.log(log + " mask=" + mask, true);
        }
        return mask;
    }

    private long publishTokensMask(boolean switchToRw, boolean reconnecting, boolean publishTokens, boolean tokenLogin,
            boolean hasPermToken, boolean hasTstToken, MobileAuthParams authParams, boolean secureReconnect) {
        long mask = 0L;
        // The three cases exclude each other. Read-write switch: publish TST only. Secure
        // reconnect with a soft token allowed but absent: publish a soft token. Otherwise, for a
        // non-reconnect or an explicit publish on a token login: perm and TST as held.
        if (switchToRw) {
            if (hasTstToken) {
                mask = TokenType.TST_TOKEN.getFlags();
            }
        } else if (secureReconnect && authParams.allowsSoftToken() && !authParams.hasSoftToken()) {
            mask = TokenType.SOFT_TOKEN.getFlags();
        } else if ((!reconnecting || publishTokens) && tokenLogin) {
            if (hasPermToken) {
                mask = 0L | TokenType.PERM_TOKEN.getFlags();
            }
            if (hasTstToken) {
                mask |= TokenType.TST_TOKEN.getFlags();
            }
        }
        return mask;
    }

    private UserCredentials applyOverrideUsername(UserCredentials credentials) {
        // A new credentials object is made only while an override name is set; otherwise the
        // caller's object is returned as is.
        return overrideUsername != null
                ? new UserCredentials(overrideUsername, credentials.password(), credentials.tokens(), credentials.options())
                : credentials;
    }

    public void parseAndUpdatePendingAccounts(String data) {
        AllocationDataHolder holder = allocationHolder;
        if (holder != null) {
            // Each pending account parsed from the data notifies the account update listeners, on
            // the login listener's queue.
            for (Account account : holder.parsePendingAccounts(data)) {
                notifyAccountUpdated(account);
            }
        } else {
            BaseUtils.err("Control.parseAndUpdatePendingAccounts: no Allocation holder available.");
        }
    }

    public boolean hasEnabledAccount() {
        boolean result = false;
        AllocationDataHolder holder = allocationHolder;
        List<Account> accounts;
        if (holder != null) {
            accounts = holder.accounts();
        } else {
            accounts = null;
        }
        if (!BaseUtils.isEmptyList(accounts)) {
            // True at the first enabled account; an empty or missing list gives false.
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).isEnabled()) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Synchronized, so two logins completing together cannot start two ping threads.
     */
    private synchronized void startPinging(long sleepTime, long heartbeatTimeout, String name, boolean quiet) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("startPinging: sleepTime=" + sleepTime + ", heartbeatTimeout=" + heartbeatTimeout);
        }
        if (connected) {
            if (pinger == null) {
                PingThread thread = new PingThread(sleepTime, heartbeatTimeout, name);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(" start ping with " + sleepTime + " delay");
                }
                thread.start();
                pinger = thread;
            } else if (!quiet) {
                BaseUtils.err("Can't start pinging, already pinging");
            }
        } else {
            BaseUtils.err("Can't start pinging, not connected");
        }
    }

    private void stopPinging() {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("stopPinging");
        }
        PingThread pinger = this.pinger;
        if (pinger != null) {
            // The thread is destroyed and the field cleared, so the next startPinging can start a
            // fresh one.
            pinger.destroy();
            this.pinger = null;
        }
    }

    public OrderContext getOrderContext(Account account, OrderMode mode) {
        OrderContext orderContext = this.orderContext;
        // One context is cached. It is replaced when the account or the mode differs, so
        // alternating between two accounts builds a new context on every switch.
        if (orderContext == null || orderContext.account() == null || !orderContext.account().equals(account)
                || !orderContext.mode().equals(mode)) {
            orderContext = new OrderContext(account, mode);
            this.orderContext = orderContext;
        }
        return orderContext;
    }

    public void sendAuthParams(MobileAuthParams params) {
        Command command = loginCommand();
        if (command != null) {
            // Nothing is sent without a login command. Plain-bytes params are sent raw; any other
            // encoding is sent with the client id.
            sendMessage(params.encoding() == MobileAuthParams.TokenEncoding.PLAIN_BYTES ? LoginMessage.authPlain(params.plainBytes())
                    : LoginMessage.auth(clientId, params), command);
        }
    }

    final Command loginCommand() {
        Dispatcher dispatcher = currentDispatcher();
        // Looks up the LoginCommand registered on the current dispatcher by class; null without a
        // dispatcher.
        return dispatcher != null ? (LoginCommand) dispatcher.findCommand(LoginCommand.class) : null;
    }

    public void disconnect(String reason, boolean notify) {
        disconnectInternal(reason, notify, false);
    }

    private void disconnectInternal(String reason, boolean notify, boolean full) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Control.disconnect " + reason + " " + String.valueOf(notify));
        }
        // State is cleaned before the connection is closed; the flags are cleared under the lock
        // so that no new send passes the connected check.
        cleanup(full);
        Connection current;
        synchronized (connectionLock) {
            connected = false;
            loggedIn = false;
            current = connection;
        }
        if (current != null) {
            // The failure carries code 6 for a full disconnect and 1 otherwise, with the caller's
            // reason and notify flag.
            CommunicationFailure failure = FixSessionConnection.createFailure(null, reason, full ? 6 : 1);
            failure.setNotify(notify);
            current.disconnect(failure);
        }
    }

    private void dispatcherCleanup(boolean full) {
        if (full) {
            // Only a full cleanup clears the dispatcher, dropping its registered commands.
            Dispatcher dispatcher = currentDispatcher();
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("dispatcherCleanup " + dispatcher);
            }
            if (dispatcher != null) {
                dispatcher.cleanup();
            }
        }
    }

    private void sendLogout(boolean notifyServer) {
        getSessionMonitor().onLoggedOut();
        // The logout reply is handled by a login command with an empty processor, so it starts no
        // login logic.
        LoginCommand command = new LoginCommand(LoginProcessor.EMPTY);
        loggedOut = true;
        if (notifyServer) {
            sendMessage(LoginMessage.logout(), command);
        }
        // The login listener is called without a null check, so one must be set before a logged-in
        // session logs out.
        loginListener.onLogout();
        stopPinging();
    }

    private void resetLoginState() {
        // Clears the user and account data of the session and the session and order caches; the
        // connection and its flags other than loggedIn are left alone.
        currentAccount = null;
        pendingAccount = null;
        allocationHolder.clean(AllocationDataHolder.CleanupMode.CLEAN_ON_LOGOUT);
        allocationGroup = null;
        loginName = null;
        serviceList = "";
        userPreference = null;
        accountId = null;
        allowedFeatures.reset();
        loggedIn = false;
        sessionStats.reset();
        competitionAllowed = true;
        cloudStorage = null;
        extraLoginInfo = null;
        accountFlags.reset();
        orderContext = null;
        orderDefaults = null;
        promptShown = false;
        conflictFlag = false;
        SessionCache.instance().clear();
        OrderCache.instance().clear();
        changeDeviceTask = null;
        loginCompleteTask = null;
    }

    public void clearOverrideUsername() {
        overrideUsername = null;
    }

    private void resetCaches() {
        recordCache = null;
        subscriptionTracker = null;
    }

    public void logoutAndDisconnect(boolean notifyServer) {
        // Order: logout (and message), cache and permission reset, then a full disconnect that
        // also drops queued connects and dispatcher commands; the close is not notified.
        resetState(notifyServer);
        subscriptionTracker = null;
        disconnectInternal("logoutAndDisconnect", false, true);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Control disconnected");
        }
    }

    private void resetState(boolean notifyServer) {
        logout(notifyServer);
        resetCaches();
        PermissionCache.reset();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Control reset state");
        }
    }

    public void logout(boolean notifyServer) {
        // The logout message goes out only from a logged-in session, but the login state is reset
        // either way.
        if (isLoggedIn()) {
            sendLogout(notifyServer);
        }
        resetLoginState();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Control logged out");
        }
    }

    public void sendAuthData(String key, byte[] data, String value, Integer code) {
        sendMessage(LoginMessage.authData(clientId, key, data, value, code), null);
    }

    public void requestAccountData(Account account, String key, AccountDataCallback callback) {
        sendMessage(AccountDataRequest.create(account.id(), key), new AccountDataHandler(callback));
    }

    public void addService(String service, int id) {
        // A null service empties the list. Otherwise it is appended with ";": from "" adding "A"
        // gives "A", then adding "B" gives "A;B". The id is not used.
        if (service == null) {
            serviceList = "";
        } else {
            if (serviceList.length() > 0) {
                serviceList = serviceList + ";";
            }
            serviceList = serviceList + service;
        }
        notifyServicesChanged();
    }

    public void removeService(String service, int id) {
        // Removes the first matching name and rejoins the rest: removing "A" from "A;B;A" gives
        // "B;A". A null service or an empty list leaves it unchanged, but the listeners are still
        // told.
        if (service != null && serviceList != null && serviceList.length() > 0) {
            List<String> services = new ArrayList<String>();
            Collections.addAll(services, serviceList.split(";"));
            services.remove(service);
            StringBuilder list = new StringBuilder();
            for (String name : services) {
                if (list.length() > 0) {
                    list.append(";");
                }
                list.append(name);
            }
            serviceList = list.toString();
        }
        notifyServicesChanged();
    }

    private void resetServices() {
        BaseUtils.log("Control.resetServices", true);
        serviceList = "";
        notifyServicesChanged();
    }

    public void setUserPreference(String value) {
        if (BaseUtils.isNotEmpty(value)) {
            userPreference = value;
        }
    }

    public void setPreferenceTwo(String value) {
        if (BaseUtils.isNotEmpty(value)) {
            preferenceTwo = value;
        }
    }

    public void setPreferenceThree(String value) {
        if (BaseUtils.isNotEmpty(value)) {
            preferenceThree = value;
        }
    }

    public void setPreferenceFour(String value) {
        if (BaseUtils.isNotEmpty(value)) {
            preferenceFour = value;
        }
    }

    public void addAccountListener(AccountListener listener) {
        if (!accountListeners.contains(listener)) {
            accountListeners.add(listener);
            BaseUtils.log("AccountListeners count(add):" + accountListeners.size() + ":" + listener, true);
        }
    }

    public void removeAccountListener(AccountListener listener) {
        accountListeners.remove(listener);
        BaseUtils.log("AccountListeners count(remove):" + accountListeners.size() + ":" + listener, true);
    }

    public void setCurrentAccount(Account account, boolean sendRequest) {
        // Acts only when an account was already selected or the session is fully up, and only for
        // a different account; selecting the same account does nothing.
        if ((currentAccount != null || connected && loggedIn) && !BaseUtils.areEqual(currentAccount, account)) {
            currentAccount = account;
            pendingAccount = null;
            if (sendRequest) {
                // With a request, listeners hear of the change only after the server confirms. On
                // an error the new account stays selected, and only the error is logged.
                requestAccountChange(account, new AccountChangeCallback() {
                    @Override
                    public void onChanged() {
                        BaseUtils.log("Account changed to: " + String.valueOf(account), true);
                        TradingControl.this.notifyAccountChanged();
                    }

                    @Override
                    public void onError(String error) {
                        BaseUtils.err("AccountChange Error: " + error);
                    }
                });
            } else {
                BaseUtils.log("Account changed to (no request): " + account, true);
                notifyAccountChanged();
            }
        }
    }

    private void notifyAccountChanged() {
        // Posted to the login listener's queue. Caches and the tracker go first, then each
        // listener gets currentAccount as it is when the runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                MarketRecordCache cache = TradingControl.this.recordCache;
                if (cache != null) {
                    cache.onAccountChanged();
                }
                MarketRecordCache sharedCache = TradingControl.this.sharedRecordCache;
                if (sharedCache != null) {
                    sharedCache.onAccountChanged();
                }
                SubscriptionTracker tracker = TradingControl.this.subscriptionTracker;
                if (tracker != null) {
                    tracker.onAccountChanged();
                }
                TradingControl.this.accountListeners.visit(new ListenerList.Visitor<AccountListener>() {
                    @Override
                    public void visit(AccountListener listener) {
                        listener.onAccountChanged(TradingControl.this.currentAccount);
                    }
                });
            }
        });
    }

    private void notifyAccountUpdated(Account account) {
        post(new Runnable() {
            @Override
            public void run() {
                TradingControl.this.accountListeners.visit(new ListenerList.Visitor<AccountListener>() {
                    @Override
                    public void visit(AccountListener listener) {
                        // Only listeners that also implement AccountUpdateListener are told.
                        if (listener instanceof AccountUpdateListener) {
                            ((AccountUpdateListener) listener).onAccountUpdated(account);
                        }
                    }
                });
            }
        });
    }

    final void notifyAllocationUpdated() {
        // Allocation listeners are told first, then every change observer, all on the login
        // listener's queue.
        post(new Runnable() {
            @Override
            public void run() {
                TradingControl.this.accountListeners.visit(new ListenerList.Visitor<AccountListener>() {
                    @Override
                    public void visit(AccountListener listener) {
                        if (listener instanceof AllocationListener) {
                            ((AllocationListener) listener).onAllocationUpdated();
                        }
                    }
                });
                TradingControl.this.changeObservers.visit(new ListenerList.Visitor<ChangeObserver>() {
                    @Override
                    public void visit(ChangeObserver observer) {
                        observer.onChange();
                    }
                });
            }
        });
    }

    private void notifyServicesChanged() {
        // Runs on the caller's thread, not posted.
        serviceListeners.visit(new ListenerList.Visitor<ServiceListener>() {
            @Override
            public void visit(ServiceListener listener) {
                listener.onServicesChanged();
            }
        });
    }

    public void addServiceListener(ServiceListener listener) {
        serviceListeners.add(listener);
    }

    public void removeServiceListener(ServiceListener listener) {
        serviceListeners.remove(listener);
    }

    public void requestContractDetails(String conidex, ContractDetailsRequest.Mode mode, String exchange,
            ContractDetailsCallback callback) {
        requestContractDetails(conidex, mode, exchange, null, callback);
    }

    /**
     * With fields (a Base64 column mask), only those detail columns are asked for.
     */
    public void requestContractDetails(String conidex, ContractDetailsRequest.Mode mode, String exchange, String fields,
            ContractDetailsCallback callback) {
        // Adapts the details handler to the caller's callback: details go to onDetails and a
        // failure reason to onError.
        ContractDetailsHandler handler = new ContractDetailsHandler(new OcraHandler() {
            @Override
            public void onDetails(ContractDetails details) {
                callback.onDetails(details);
            }

            @Override
            public void onFail(String errorReason) {
                callback.onError(errorReason);
            }
        });
        sendMessage(ContractDetailsRequest.create(conidex, false, mode, exchange, fields), handler);
    }

    public void requestTrades(TradeRequest request, TradeCallback callback) {
        sendMessage(request, new TradeHandler(callback));
    }

    public MarketRecord trackedRecord(String key) {
        // The tracker is created if needed, so this never fails for a missing tracker.
        return getSubscriptionTracker().find(key);
    }

    public MarketRecord recordWithParentIds(String conidex, String parentConidex, String exchange) {
        return recordWithParent(new Conidex(conidex), new Conidex(parentConidex), exchange);
    }

    MarketRecord recordWithParent(Conidex conidex, Conidex parent, String exchange) {
        return createRecord(conidex, null, parent, exchange);
    }

    public MarketRecord recordForConidexString(String conidex) {
        return recordForConidexAndExchange(new Conidex(conidex), null);
    }

    public MarketRecord recordForConidex(Conidex conidex) {
        return createRecord(conidex, null, null, null);
    }

    public MarketRecord recordForConidexAndExchange(Conidex conidex, String exchange) {
        return createRecord(conidex, null, null, exchange);
    }

    public MarketRecord recordForContract(ContractInfo contract) {
        return createRecord(contract.conidex(), SecType.fromCode(contract.secType()), null, null);
    }

    public MarketRecord recordForConidexAndType(Conidex conidex, SecType secType, String exchange) {
        return createRecord(conidex, secType, null, exchange);
    }

    public MarketRecord recordForQuoteRequest(QuoteRequest request) {
        return createRecord(request.conidex(), SecType.fromCode(request.secType()), null, request.exchange());
    }

    private MarketRecord createRecord(Conidex conidex, SecType secType, Conidex parent, String exchange) {
        // The record cache is created on the first record asked for; the subscribe methods need it
        // to exist.
        MarketRecordCache cache = recordCache;
        if (cache == null) {
            cache = new MarketRecordCache();
            recordCache = cache;
        }
        MarketRecord record = cache.getRecord(conidex, parent, exchange);
        // The security type is set only on a record that has none and only from a known type, so a
        // later call with another type does not change it.
        if (record.secType() == null && !SecType.isUnknown(secType)) {
            record.setSecType(secType.code());
        }
        return record;
    }

    public Map<String, String> getServerProperties(String key) {
        Map<String, String> map;
        if (BaseUtils.isNotEmpty(key)) {
            map = serverProperties.get(key);
        } else {
            map = null;
        }
        // An empty key or a missing entry gives the shared immutable empty map, so callers must
        // not add to the result.
        return map == null ? Collections.EMPTY_MAP : map;
    }

    void putServerProperties(String key, Map<String, String> map) {
        serverProperties.put(key, map);
    }

    private ScannerResults getScannerResults() {
        ScannerResults results = scannerResults;
        if (results == null) {
            results = new ScannerResults();
            scannerResults = results;
        }
        return results;
    }

    SubscriptionTracker getSubscriptionTracker() {
        SubscriptionTracker tracker = subscriptionTracker;
        if (tracker == null) {
            tracker = new SubscriptionTracker();
            subscriptionTracker = tracker;
        }
        return tracker;
    }

    MarketRecordCache getSharedRecordCache() {
        MarketRecordCache cache = sharedRecordCache;
        if (cache == null) {
            cache = new SharedRecordCache();
            sharedRecordCache = cache;
        }
        return cache;
    }

    public SessionMonitor getSessionMonitor() {
        if (sessionMonitor == null) {
            sessionMonitor = new SessionMonitor();
        }
        return sessionMonitor;
    }

    /**
     * Subscribes without legs; nothing is sent when the record's cache is missing or no account is
     * selected.
     */
    public void subscribe(MarketRecord record) {
        subscribeRecord(false, null, record);
    }

    public void register(MarketRecord record) {
        subscribe(record);
    }

    /**
     * Asks the server for the columns the record's listeners still want, or stops it sending
     * once no listener asks for one.
     */
    public void unregister(MarketRecord record) {
        // An empty field set means no listener wants any column, so the record is unsubscribed;
        // otherwise it is subscribed again with the columns still wanted.
        if (record.fields().getValues().isEmpty()) {
            unsubscribe(record);
        } else {
            subscribe(record);
        }
    }

    /**
     * Stops the server sending the record's columns; nothing is sent for a record never
     * subscribed.
     */
    public void unsubscribe(MarketRecord record) {
        // Nothing is sent without a subscription or a current account. After sending, the buffers
        // are reset, so a later subscribe starts from scratch.
        Subscription subscription = record.subscription();
        Account currentAccount = this.currentAccount;
        if (subscription != null && currentAccount != null) {
            List<Subscription> subscriptions = new ArrayList<>(1);
            subscriptions.add(subscription);
            sendMessage(MarketDataMessage.unsubscribe(currentAccount.id(), subscriptions), getMarketDataCommand());
            record.resetBuffers();
        }
    }

    public MarketRecord getMarketRecord(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord getRecord(String conidex) {
        return recordForConidexString(conidex);
    }

    /**
     * The record of a contract, typed with the security type when it has none yet; the exchange,
     * when given, is the one quoted.
     */
    public MarketRecord getMarketRecord(ComboContract contract, String secType, String exchange) {
        // The combo's full name serves as its conidex key.
        return createRecord(new Conidex(contract.getFullName()), SecType.fromCode(secType), null, exchange);
    }

    public MarketRecord getOrCreateRecord(ComboContract contract) {
        return getMarketRecord(contract, null, null);
    }

    public MarketRecord getOrCreateRecord(ComboContract contract, String exchange) {
        return getMarketRecord(contract, null, exchange);
    }

    /**
     * The records of positions; their updates arrive like quote updates.
     */
    public MarketRecordCache getPositions() {
        MarketRecordCache cache = positionsCache;
        if (cache == null) {
            cache = new MarketRecordCache();
            positionsCache = cache;
        }
        return cache;
    }

    public MarketRecordCache getSharedOrders() {
        return getSharedRecordCache();
    }

    /**
     * Asks the server again for the position records, from scratch.
     */
    public void refreshPositions() {
        // The positions are reset, then all their subscriptions are sent again in one message;
        // with no account or no subscriptions, only the reset happens.
        MarketRecordCache positions = getPositions();
        positions.reset(false);
        Account currentAccount = this.currentAccount;
        List<Subscription> subscriptions = positions.allSubscriptions();
        if (currentAccount != null && !subscriptions.isEmpty()) {
            sendSubscribe(currentAccount, subscriptions);
        }
    }

    public void registerGroup(String group, Map<String, String> exchanges) {
        // Replaces the group's whole map. The map is a ConcurrentHashMap, so a null group or null
        // exchanges throws NullPointerException.
        exchangeGroups.put(group, exchanges);
    }

    /**
     * The exchanges of a BBO group by currency, or null for a group not announced yet.
     */
    public Map<String, String> getBboExchanges(String group) {
        return exchangeGroups.get(group);
    }

    public MarketRecord findRecord(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord marketRecord(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord getContractRecord(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord getRecordFor(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord getQuoteStream(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord getRecordForContract(ComboContract contract) {
        return getOrCreateRecord(contract);
    }

    /**
     * The record of a position: kept with the positions, so position updates reach it.
     */
    public MarketRecord getPositionRecord(String conidex) {
        // Kept in the positions cache, not in recordCache, and looked up without a parent or
        // exchange.
        return getPositions().getRecord(new Conidex(conidex), null, null);
    }

    /**
     * The record of a contract, subscribed again so it gets fresh values.
     */
    public MarketRecord getUpdatedRecord(String conidex) {
        MarketRecord record = recordForConidexString(conidex);
        refreshRecord(record);
        return record;
    }

    /**
     * Forgets what was sent for the record and subscribes it again.
     */
    public void refreshRecord(MarketRecord record) {
        record.resetBuffers();
        subscribe(record);
    }

    /**
     * Subscribes the record again as a leg of the combo with the given key.
     */
    public void refreshRecord(MarketRecord record, String parentConidex) {
        // Resets the one record and sends its leg subscription under the parent key; nothing is
        // sent without a record cache or an account.
        record.resetBuffers();
        List<MarketRecord> legs = new ArrayList<>(1);
        legs.add(record);
        MarketRecordCache cache = recordCache;
        Account currentAccount = this.currentAccount;
        if (cache != null && currentAccount != null) {
            sendSubscribe(currentAccount, cache.legSubscriptions(legs, new Conidex(parentConidex)));
        }
    }

    public void refreshLegs(MarketRecord record) {
        record.resetBuffers();
        subscribeWithLegs(record);
    }

    public void subscribeRecords(List<MarketRecord> records) {
        subscribeAll(records);
    }

    /**
     * Subscribes the records again from scratch.
     */
    public void updateRecords(List<MarketRecord> records) {
        // Every buffer is reset before the single subscribe message, so all records are asked for
        // in full.
        for (MarketRecord record : records) {
            record.resetBuffers();
        }
        subscribeAll(records);
    }

    /**
     * Subscribes the records as the legs of a combo, which are quoted while the combo is pending.
     */
    public void requestComboQuotes(List<MarketRecord> records, ComboContract combo) {
        MarketRecordCache cache = recordCache;
        Account currentAccount = this.currentAccount;
        if (cache != null && currentAccount != null) {
            // Sent with the flag set to true, unlike the plain subscribe; nothing is sent without
            // a cache or an account.
            List<Subscription> subscriptions = cache.legSubscriptions(records, new Conidex(combo.getFullName()));
            sendMessage(MarketDataMessage.subscribeWithFlag(currentAccount.id(), subscriptions, true), getMarketDataCommand());
        }
    }

    /**
     * Drops every market data value and subscription state, keeping the records.
     */
    public void resetMarketData() {
        // A non-full reset of all three caches, then every record of the main cache is disabled;
        // no unsubscribe is sent.
        resetSubscriptionState(false);
        MarketRecordCache cache = recordCache;
        if (cache != null) {
            cache.setAllEnabled(false);
        }
    }

    public boolean isConflictFlag() {
        return conflictFlag;
    }

    public void setRoFlag(boolean readOnly) {
        // true selects READ_ONLY and false READ_WRITE.
        allowedFeatures.setMode(readOnly ? AllowedFeatures.READ_ONLY : AllowedFeatures.READ_WRITE);
    }

    public boolean isAccountNotNull() {
        return currentAccount != null;
    }

    public Account getSelectedAccount() {
        return currentAccount;
    }

    public boolean isFullyConnected() {
        return connected && loggedIn;
    }

    public boolean isTradingAllowed() {
        // Needs connection and login, a session that is not read-only, and a selected account that
        // is enabled.
        return isFullyConnected() && !allowedFeatures.isReadOnly() && !isCurrentAccountDisabled();
    }

    public static boolean isDebug() {
        return debugLogging;
    }

    public static boolean isLogEnabled() {
        return debugLogging;
    }

    public boolean isSeamlessLogin() {
        return seamlessReconnect;
    }

    public void disconnectWithReason(String reason, boolean notify) {
        disconnect(reason, notify);
    }

    public void setFarmName(String farmName) {
        this.farmName = farmName;
    }

    public String getFarmName() {
        return farmName;
    }

    public void setServerBuildRev(String serverBuildRev) {
        this.serverBuildRev = serverBuildRev;
    }

    public String getServerBuildRev() {
        return serverBuildRev;
    }

    /**
     * The time the last message or heartbeat was received, in ms.
     */
    public void setLastMessageTime(long time) {
        lastPingTime = time;
    }

    public long getLastMessageTime() {
        return lastPingTime;
    }

    public String getPendingLogId() {
        return pendingLogId;
    }

    public void setPendingLogId(String pendingLogId) {
        this.pendingLogId = pendingLogId;
    }

    public void cancelSubscription(String requestId) {
        // Only the local handler is removed; nothing is sent to the server.
        removeCommand(requestId);
    }

    public void cancelQuery(String requestId) {
        removeCommand(requestId);
    }

    public void cancelOrderRequest(String requestId) {
        removeCommand(requestId);
    }

    /**
     * Registers a processor for the unkeyed messages of its kind (portfolio, orders, feed).
     */
    public void registerHandler(CommandListener handler) {
        Dispatcher dispatcher = currentDispatcher();
        // Without a dispatcher the handler is only logged, not kept, so it must be registered
        // again after the next connection.
        if (dispatcher != null) {
            dispatcher.registerProcessor(handler);
        } else {
            BaseUtils.err("Can't register handler. Dispatcher is null. handler:" + handler);
        }
    }

    public void addSubscriber(CommandListener handler) {
        registerHandler(handler);
    }

    public void unregisterHandler(CommandListener handler) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.unregisterProcessor(handler);
        }
    }

    /**
     * Sends a subscription request whose updates the command handles; returns the request id the
     * subscription is cancelled by.
     */
    public String subscribeRequest(messages.Message2 message, CommandListener command) {
        // The command stays registered under the returned id until removeCommand or
        // cancelSubscription drops it.
        return sendMessage(message, command);
    }

    public String send(messages.Message2 message, CommandListener handler) {
        return sendMessage(message, handler);
    }

    /**
     * A white-labeled build shows the name of the company that logged in instead of the app's.
     */
    public static boolean isWhiteLabeled() {
        // defaultBrand is false, so any non-empty company name of the login makes the app
        // white-labeled; a disconnect clears the name.
        return !isDefaultBrand() && BaseUtils.isNotEmpty(getDefaultInstance().getCompanyName());
    }

    public static boolean isDemo() {
        return getDefaultInstance().getAccountFlags().isDemo();
    }

    /**
     * The text the login reply asked to show across contract details, or null.
     */
    public String watermark() {
        return watermark;
    }

    /**
     * The logo of a white-labeled broker, as the login reply named it.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * The user's account types as the login reply gave them.
     */
    public String getAccountType() {
        return accountTypes;
    }

    public static String getDefaultClientName() {
        return getAppName();
    }

    /**
     * The login reconnected a session whose screens live on, so the screens are not opened anew.
     */
    public boolean isLiveAccount() {
        // The same flag as isReconnecting: a reconnect with the same client id.
        return reconnecting;
    }

    public void selectAccount(Account account, boolean sendRequest) {
        setCurrentAccount(account, sendRequest);
    }

    /**
     * Forgets the reconnect state before a new connection is made.
     */
    public void resetConnectionState() {
        // Also empties the service list and tells the service listeners.
        reconnecting = false;
        seamlessReconnect = false;
        loginSentTime = 0L;
        resetServices();
    }

    /**
     * Whether the connection must check the server certificate (production SSL).
     */
    public void setAuthFlag(boolean authFlag) {
        this.authFlag = authFlag;
    }

    public boolean isAuthFlag() {
        return authFlag;
    }

    /**
     * Connects with the parameters; reconnect uses them again.
     */
    public void setConnectionParams(ConnectionParams params) {
        // Stores the parameters for reconnect and queues the connect at once.
        connectionParams = params;
        connect(params);
    }

    /** Keeps the parameters for the next connect, without connecting (the login that follows connects). */
    public void applyConnectionSettings(ConnectionParams params) {
        connectionParams = params;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public SsoListener getSsoListener() {
        return ssoListener;
    }

    public void setSsoListener(SsoListener listener) {
        ssoListener = listener;
    }

    public AllowedFeatures getReadOnlyState() {
        return allowedFeatures;
    }

    public AllowedFeatures features() {
        return allowedFeatures;
    }

    public String getAccountCode() {
        return accountId;
    }

    /**
     * Orders cannot be entered in a read-only session or for a disabled account.
     */
    public boolean isOrderEntryRestricted() {
        // A missing current account counts as disabled, so orders are restricted too.
        return allowedFeatures.isReadOnly() || isCurrentAccountDisabled();
    }

    public AllowedFeatures getFeatures() {
        return allowedFeatures;
    }

    public boolean isReadOnlyFlag() {
        return allowedFeatures.isReadOnly();
    }

    public AccountFlags getSnapshotHolder() {
        return accountFlags;
    }

    /**
     * The chart and data access rights of the session.
     */
    public AccessPolicy getSessionInfo() {
        return accessPolicy;
    }

    public String getLoginName() {
        return loginName;
    }

    public Account getAccount() {
        return currentAccount;
    }

    public boolean isAccountSelected() {
        return currentAccount != null;
    }

    public boolean hasActiveAllocation() {
        return allocationGroup != null;
    }

    /**
     * Drops the handler of a request, so its later replies are ignored.
     */
    public void cancelRequest(String requestId) {
        removeCommand(requestId);
    }

    /**
     * A contract that trades again may be reported halted again later.
     */
    public void onContractChanged(int conId, String symbol) {
        synchronized (haltedContracts) {
            // The int is boxed to the same Integer key onContractHalted stored, so only a contract
            // reported halted is removed and logged.
            if (haltedContracts.remove(conId) != null) {
                BaseUtils.log("Contract trades again. ConId=" + conId + ", symbol=" + BaseUtils.nullSafe(symbol), true);
            }
        }
    }

    public void subscribeCombo(MarketRecord record, String conidex) {
        Account currentAccount = this.currentAccount;
        MarketRecordCache cache = recordCache;
        if (currentAccount != null && cache != null) {
            List<MarketRecord> legs = new ArrayList<>(1);
            legs.add(record);
            // The single record is subscribed as a leg under the given key, with the flag set;
            // nothing is sent without an account or a cache.
            List<Subscription> subscriptions = cache.legSubscriptions(legs, new Conidex(conidex));
            sendMessage(MarketDataMessage.subscribeWithFlag(currentAccount.id(), subscriptions, true), getMarketDataCommand());
        }
    }

    public void subscribeWithLegs(MarketRecord record) {
        List<MarketRecord> legs = new ArrayList<>();
        // Each leg of the record's conidex gets its own record, keyed with the combo as parent and
        // the combo's listing exchange.
        for (Conidex.Leg leg : record.conidex().legs()) {
            legs.add(recordWithParent(leg.conidex(), record.conidex(), record.listingExchange()));
        }
        subscribeRecord(true, legs, record);
    }

    public void subscribeAll(List<MarketRecord> records) {
        MarketRecordCache cache = recordCache;
        MarketRecordCache sharedCache = getSharedRecordCache();
        Account currentAccount = this.currentAccount;
        // Nothing is sent without the main cache or an account, even for shared records. Otherwise
        // every record's subscriptions go in one message.
        if (cache != null && sharedCache != null && currentAccount != null) {
            List<Subscription> subscriptions = new ArrayList<>();
            for (MarketRecord record : records) {
                subscriptions.addAll(buildSubscriptions(false, null, record, record.isShared() ? sharedCache : cache));
            }
            sendSubscribe(currentAccount, subscriptions);
        }
    }

    private void subscribeRecord(boolean withLegs, List<MarketRecord> legs, MarketRecord record) {
        MarketRecordCache cache;
        // Shared records use the shared cache, which is created on demand; others need the main
        // cache to exist.
        if (record.isShared()) {
            cache = getSharedRecordCache();
        } else {
            cache = recordCache;
        }
        if (cache != null) {
            Account currentAccount = this.currentAccount;
            if (currentAccount != null) {
                sendSubscribe(currentAccount, buildSubscriptions(withLegs, legs, record, cache));
            }
        }
    }

    private static List<Subscription> buildSubscriptions(boolean withLegs, List<MarketRecord> legs, MarketRecord record,
            MarketRecordCache cache) {
        List<Subscription> subscriptions;
        // With legs, the leg subscriptions come first and the record's own are appended to that
        // list.
        if (withLegs) {
            subscriptions = cache.legSubscriptions(legs, record.conidex());
            subscriptions.addAll(cache.subscriptions(record.key()));
        } else {
            subscriptions = cache.subscriptions(record.key());
        }
        return subscriptions;
    }

    private void sendSubscribe(Account account, List<Subscription> subscriptions) {
        // Every subscribe goes under the shared market data command, so the updates reach the
        // caches and snapshot listeners.
        sendMessage(MarketDataMessage.subscribe(account.id(), subscriptions), getMarketDataCommand());
    }

    public void unsubscribeAll() {
        unsubscribe(false, null, null);
    }

    public void unsubscribeLegs(List<MarketRecord> legs, Conidex conidex) {
        unsubscribe(true, legs, conidex);
    }

    private void unsubscribe(boolean legsOnly, List<MarketRecord> legs, Conidex conidex) {
        MarketRecordCache cache = recordCache;
        Account currentAccount = this.currentAccount;
        if (cache != null && currentAccount != null) {
            List<Subscription> subscriptions;
            if (legsOnly) {
                // A legs-only call without legs is logged and sends nothing.
                if (conidex == null || !conidex.hasLegs() || legs.isEmpty()) {
                    BaseUtils.err("No legs found for conidex: " + conidex);
                    return;
                }
                subscriptions = cache.legSubscriptions(legs, conidex);
            } else {
                // Otherwise all subscriptions of the main cache and of the tracker go out in one
                // unsubscribe.
                subscriptions = cache.allSubscriptions();
                subscriptions.addAll(getSubscriptionTracker().allSubscriptions());
            }
            sendMessage(MarketDataMessage.unsubscribe(currentAccount.id(), subscriptions), getMarketDataCommand());
        }
    }

    public void requestSnapshot(Account account, MarketRecord record) {
        // Needs the record cache and an account. The record's own subscription object is marked as
        // a snapshot and sent; without one, a snapshot subscription is built from the record's
        // key, fields and conidex.
        if (recordCache != null && account != null) {
            List<Subscription> subscriptions = new ArrayList<>();
            Subscription subscription = record.subscription();
            if (subscription != null) {
                subscription.setSnapshot(true);
                subscriptions.add(subscription);
            } else {
                Subscription created = new Subscription(record.key(), record.fields(), Flags.EMPTY, record.getConIdEx(), null, null);
                created.setSnapshot(true);
                subscriptions.add(created);
            }
            sendSubscribe(account, subscriptions);
        }
    }

    public void track(String key, TrackerListener listener, TrackerOptions options) {
        trackInternal(key, listener, options);
    }

    public void untrack(String key) {
        trackInternal(key, null, null);
    }

    public void addTrackerListener(String key, TrackerListener listener) {
        MarketRecord record = trackedRecord(key);
        getSubscriptionTracker().addListener(record, listener);
    }

    private void trackInternal(String key, TrackerListener listener, TrackerOptions options) {
        SubscriptionTracker tracker = getSubscriptionTracker();
        MarketRecord record = trackedRecord(key);
        Dispatcher dispatcher = currentDispatcher();
        Account currentAccount = this.currentAccount;
        // With a dispatcher and an account, and when the tracker takes the record, the tracker's
        // subscriptions for the key are sent as a track message. Otherwise a given listener is
        // only attached locally.
        if (dispatcher != null && currentAccount != null && tracker.add(record, listener, options)) {
            tracker.add(record, listener, options);
            sendMessage(MarketDataMessage.track(currentAccount.id(), tracker.subscriptions(record.key())),
                    getMarketDataCommand());
        } else if (listener != null) {
            addTrackerListener(key, listener);
        }
    }

    public void resetSubscriptions() {
        resetSubscriptionState(false);
    }

    private void resetSubscriptionState(boolean full) {
        // Each existing cache and the tracker get the same reset mode; missing ones are skipped.
        MarketRecordCache cache = recordCache;
        if (cache != null) {
            cache.reset(full);
        }
        MarketRecordCache sharedCache = sharedRecordCache;
        if (sharedCache != null) {
            sharedCache.reset(full);
        }
        SubscriptionTracker tracker = subscriptionTracker;
        if (tracker != null) {
            tracker.reset(full);
        }
    }

    private MarketDataCommand getMarketDataCommand() {
        MarketDataCommand command = marketDataCommand;
        if (command == null) {
            // Created once and reused, so every market data message shares one callback.
            command = new MarketDataCommand(new MarketDataCallback() {
                @Override
                public void onFail(String error) {
                    BaseUtils.err("MarketDataCommand.fail: " + error);
                }

                @Override
                public int type() {
                    return 1;
                }

                @Override
                public void onUpdate(MarketDataMessage message) {
                    // An update reaches the main cache and the tracker, then every snapshot
                    // listener is called with the record of its own conidex, whether or not the
                    // message touched that contract.
                    MarketRecordCache cache = TradingControl.this.recordCache;
                    if (cache != null) {
                        cache.update(message);
                    }
                    SubscriptionTracker tracker = TradingControl.this.subscriptionTracker;
                    if (tracker != null) {
                        tracker.update(message);
                    }
                    for (Map.Entry<String, EventListener> entry : TradingControl.this.snapshotListeners.entrySet()) {
                        entry.getValue().onEvent(getRecord(entry.getKey()));
                    }
                }
            });
            marketDataCommand = command;
        }
        return command;
    }

    private MarketDataCommand getScannerCommand() {
        MarketDataCommand command = scannerCommand;
        if (command == null) {
            // Scanner updates go only to the scanner results, never to the record caches.
            command = new MarketDataCommand(new MarketDataCallback() {
                @Override
                public void onFail(String error) {
                    BaseUtils.err("ScannerMarketDataCommand.fail: " + error);
                }

                @Override
                public int type() {
                    return 2;
                }

                @Override
                public void onUpdate(MarketDataMessage message) {
                    TradingControl.this.getScannerResults().update(message);
                }
            });
            scannerCommand = command;
        }
        return command;
    }

    /**
     * A details request for the contract, sent by its request method.
     */
    public ContractDetailsRequest contractDetails(String conidex) {
        // Only builds the request; nothing is sent here.
        return ContractDetailsRequest.forContract(conidex);
    }

    public void requestStrikes(String conidex, SecType secType, String strikeType, StrikesCallback callback) {
        sendMessage(StrikesRequest.create(conidex, secType, strikeType), new FilterSetCommand(callback));
    }

    /**
     * Resolves the contracts a request describes in one go.
     */
    public void requestMassContracts(ContractRequest2 request, MessageSender sender) {
        sendMessage(ContractDetailsCommand.create(request), new MassContractCallback(sender));
    }

    /**
     * Searches contracts by symbol or company name; secTypes, when given, limits the security
     * types searched.
     */
    public void searchContracts(String text, SymbolSearchRequest.SearchPattern pattern, String secTypes, ClientSession callback) {
        // The search is limited by type only when secTypes is non-null, which the boolean argument
        // says.
        sendMessage(SymbolSearchRequest.createSearchRequest(text, secTypes != null, pattern, secTypes),
                new ContractDataHandler(callback));
    }

    public void requestContractInfo(String conidex, SecType secType, String exchange, ContractInfoCallback callback) {
        sendMessage(ContractInfoRequest.create(conidex, secType, exchange), new ContractInfoHandler(callback));
    }

    public void requestFilters(String id, BondFilteringCommand.Listener callback) {
        sendMessage(FilterRequest.create(id), new BondFilteringCommand(callback));
    }

    private void requestAccountChange(Account account, AccountChangeCallback callback) {
        sendMessage(AccountChangeRequest.create(account.id()), new AccountChangeHandler(callback));
    }

    public void requestWatch(WatchItem item, WatchCallback callback) {
        sendMessage(WatchRequest.single(item), new WatchHandler(callback));
    }

    public void addWatchObserver(WatchObserver observer) {
        // Created on the first observer; there is no lock, so this assumes callers use one thread.
        if (watchObservers == null) {
            watchObservers = new WatchObservers();
        }
        watchObservers.add(observer);
    }

    public void requestWatchList(List<WatchItem> items, WatchCallback callback) {
        sendMessage(WatchRequest.multiple(items), new WatchHandler(callback));
    }

    public void requestSessionEvent(SessionEventSource source) {
        sendMessage(new SessionEventRequest(source.eventType()), new SessionEventHandler(source));
    }

    public PortfolioQuery createPortfolioQuery(String id) {
        return new PortfolioQuery(id);
    }

    public PrefsRequest createPrefsRequest() {
        return new PrefsRequest();
    }

    public NewsStorage createNewsStorage(String key, String filter) {
        // Only the storage with an empty key and a null filter becomes the session's default news
        // storage; others are just returned.
        NewsStorage storage = new NewsStorage(key, filter);
        if (BaseUtils.isEmpty(key) && filter == null) {
            newsStorage = storage;
        }
        return storage;
    }

    public FeedModel getFeedModel() {
        FeedModel model = feedModel;
        // The first call creates the model; each later call resets it before returning it, so
        // every caller gets a cleared model.
        if (model == null) {
            model = new FeedModel();
            feedModel = model;
        } else {
            model.reset();
        }
        return model;
    }

    public String requestPortfolio(Long id, boolean flag, long value, PortfolioCallback callback) {
        return sendMessage(PortfolioRequest.create(id, flag, value), new PortfolioHandler(callback, flag));
    }

    public PortfolioSnapshot createPortfolioSnapshot(Long id) {
        return new PortfolioSnapshot(id);
    }

    public String requestPositions(String accountKey, char type, JSONObject params, PositionsCallback callback) {
        return requestPositionsFiltered(accountKey, type, params, callback, null, null);
    }

    public String requestPositionsFiltered(String accountKey, char type, JSONObject params, PositionsCallback callback,
            FieldMask fields, Boolean flag) {
        return sendMessage(PositionsRequest.create(accountKey, type, params, fields, flag), new PositionsHandler(callback));
    }

    public void requestTransfer(TransferQuery query, TransferCallback callback) {
        sendMessage(TransferRequest.forQuery(query), new TransferHandler(callback));
    }

    public void cancelTransfer(TransferCancel cancel, TransferCallback callback) {
        sendMessage(TransferRequest.forCancel(cancel), new TransferHandler(callback));
    }

    public void requestStatement(StatementRequest request, StatementCallback callback) {
        sendMessage(request, new StatementHandler(callback));
    }

    public void requestCloud(Parameters parameters, CloudCallback callback) {
        sendMessage(CloudRequest.create(parameters), new CloudHandler(callback));
    }

    public String requestFields(String key, Flags flags, int count, String first, String second, FieldsCallback callback) {
        FieldsHandler handler = new FieldsHandler(callback);
        return sendMessage(FieldsRequest.create(key, flags, count, first, second), handler);
    }

    public void requestLookup(String key, String value, FieldMask fields, LookupCallback callback) {
        LookupHandler handler = new LookupHandler(callback);
        sendMessage(LookupRequest.create(key, value, fields), handler);
    }

    public void requestInfo(InfoCallback callback) {
        sendMessage(InfoRequest.create(), new InfoHandler(callback));
    }

    public void requestScannerParams(boolean flag, ScannerParamsCallback callback) {
        ScannerParamsHandler handler = new ScannerParamsHandler(callback);
        sendMessage(ScannerParamsRequest.create(flag), handler);
    }

    public void startScanner(ScannerQuery query, ScannerCallback callback) {
        Dispatcher dispatcher = currentDispatcher();
        // Without a dispatcher nothing is sent. Otherwise the scanner's market data is routed to
        // the scanner command before the request goes out.
        if (dispatcher != null) {
            ScannerHandler handler = createScannerHandler(callback);
            ScannerMessage message = ScannerMessage.subscribe(query);
            dispatcher.setScannerMarketDataProcessor(getScannerCommand());
            sendMessage(message, handler);
        }
    }

    public void startScannerById(String id, ScannerCallback callback) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            ScannerHandler handler = createScannerHandler(callback);
            ScannerMessage message = ScannerMessage.subscribeTo(id);
            dispatcher.setScannerMarketDataProcessor(getScannerCommand());
            sendMessage(message, handler);
        }
    }

    /**
     * Starts a scanner the user defined: instrument, scan type, location and filter parameters
     * come from the stored filter. Results reach the listener as a list of records kept up to
     * date by the scanner's market data; a text reply comes as lines.
     */
    public void subscribe(app.store.SymbolFilter filter, app.store.QuoteDataListener listener) {
        startListScanner(QuoteMessage.fromSource(filter), listener);
    }

    /**
     * Starts the scanner the server predefines under the scan code, see subscribe(SymbolFilter, ...).
     */
    public void subscribe(String scanCode, app.store.QuoteDataListener listener) {
        startListScanner(QuoteMessage.createBySymbol(scanCode), listener);
    }

    private void startListScanner(QuoteMessage message, final app.store.QuoteDataListener listener) {
        Dispatcher dispatcher = currentDispatcher();
        // Nothing starts without a dispatcher; only the error is logged.
        if (dispatcher == null) {
            BaseUtils.err("Can't start scanner. Dispatcher is null. message:" + message);
            return;
        }
        final app.store.ItemCollection results = new app.store.ItemCollection();
        // Market data of the scanner rows updates the records of the last result list.
        dispatcher.setScannerMarketDataProcessor(new marketdata.QuoteHandler() {
            @Override
            public void onMessage(messages.MessageProxy msg) {
                // Row market data updates the items of the last list loaded into this scan's
                // collection.
                results.loadAll(toMessageFilter(msg));
            }
        });
        sendMessage(message, new app.store.MessageHandler(new app.store.ResultListener() {
            @Override
            public void onResult(app.store.ListMessage list) {
                // Each list reply reloads the collection and hands the listener its name,
                // description and all its items.
                results.load(list);
                listener.onQuote(results.getName(), results.getDescription(), results.getItems());
            }

            @Override
            public void onStrings(String[] values) {
                listener.onSymbols(values);
            }
        }));
    }

    /**
     * The fields of a received message as a message of the same type; tags without a known
     * definition are dropped.
     */
    private static marketdata.MessageFilter toMessageFilter(messages.MessageProxy msg) {
        marketdata.MessageFilter filter = new marketdata.MessageFilter();
        messages.TokenReader reader = new messages.TokenReader(msg.getNormalized());
        while (reader.hasNext()) {
            messages.FixToken next = reader.next();
            // Tag 35 is the FIX MsgType tag, so the message type is not copied as a field.
            if (next.getTag() != 35) {
                messages.core.FixTags.FixTag tag = messages.core.FixTags.findTagById(next.getTag());
                if (tag != null) {
                    filter.addField(tag.parseValue(next.getValue()));
                }
            }
        }
        return filter;
    }

    private ScannerHandler createScannerHandler(ScannerCallback callback) {
        return new ScannerHandler(new ScannerListener() {
            @Override
            public void onColumns(String[] columns) {
                callback.onColumns(columns);
            }

            @Override
            public void onUpdate(ScannerUpdate update) {
                ScannerResults results = TradingControl.this.getScannerResults();
                // Each update is applied to the shared results, and the callback then gets the
                // whole current lists and count.
                results.apply(update);
                callback.onResults(results.items(), results.labels(), results.count());
            }
        });
    }

    public void requestNews(String id, long time, NewsHandlers.Callback callback) {
        sendMessage(NewsRequest.create(id, time), new NewsHandlers.ItemHandler(callback));
    }

    public void requestLatestNews(NewsHandlers.Callback callback) {
        // A null id and Long.MAX_VALUE as the time ask for the latest news.
        sendMessage(NewsRequest.create(null, Long.MAX_VALUE), new NewsHandlers.LatestHandler(callback));
    }

    public String requestResearch(String id, ResearchCallback callback) {
        return sendMessage(ResearchRequest.create(id), new ResearchHandler(callback));
    }

    /**
     * Switches the alert on or off; the body goes along as the alert's text. The handler reports
     * the outcome under the alert id and tag.
     */
    public AlertMessage sendAlert(AlertCallback callback, String alertId, String body, String tag, boolean active) {
        // The message is built and returned even when no callback is given; the handler is
        // registered only with a callback.
        AlertMessage message = alertMessage(alertId, body, active);
        sendMessage(message, callback != null ? new AlertHandler(callback, alertId, tag) : null);
        return message;
    }

    public void sendAlertNoReply(String alertId, String body, String tag, boolean active) {
        sendMessage(alertMessage(alertId, body, active), null);
    }

    private static AlertMessage alertMessage(String alertId, String body, boolean active) {
        // The alert id is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException before anything is sent.
        AlertMessage message = AlertMessage.byStatus(Long.valueOf(alertId), active, false);
        if (body != null) {
            message.add(messages.core.FixTags.text.field(body));
        }
        return message;
    }

    public String sendAck(String id, AckRequest.Type type) {
        return sendMessage(AckRequest.create(id, null, null, type), null);
    }

    public String requestSummary(String key, Account account, SummaryCallback callback) {
        return sendMessage(SummaryRequest.create(key, account), new SummaryHandler(callback));
    }

    public String requestReport(ReportCallback callback, boolean flag) {
        // The request's first flag tells whether a callback was given.
        return sendMessage(ReportRequest.create(callback != null, flag), new ReportHandler(callback));
    }

    public String requestChart(ChartRequest request, ChartHandler.Callback callback) {
        return sendMessage(request, new ChartHandler(callback));
    }

    public String requestChartSnapshot(ChartRequest request, ChartHandler.Callback callback) {
        return sendMessage(request, new ChartHandler.Snapshot(callback));
    }

    public String requestChartRefresh(ChartRequest request, ChartHandler.Callback callback) {
        return sendMessage(request, new ChartHandler(callback));
    }

    public void setCommand(Command command) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.setCommand(command);
        } else {
            BaseUtils.err("Can't set command. Dispatcher is null. command:" + command);
        }
    }

    public void unsetCommand(Command command) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.unsetCommand(command);
        } else {
            BaseUtils.err("Can't unset command. Dispatcher is null. command:" + command);
        }
    }

    public void removeCommand(String requestId) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.removeCommand(requestId);
        }
    }

    public void stopScanner() {
        Account currentAccount = this.currentAccount;
        Dispatcher dispatcher = currentDispatcher();
        // Only with results, an account and a dispatcher: the scanner processor is removed before
        // the unsubscribe, and the results are dropped so the next scan starts empty.
        if (scannerResults != null && currentAccount != null && dispatcher != null) {
            ScannerMessage message = ScannerMessage.unsubscribe();
            dispatcher.setScannerMarketDataProcessor(null);
            sendMessage(message, getScannerCommand());
            scannerResults = null;
        }
    }

    public void setDispatcherPaused(boolean paused) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.setPaused(paused);
        }
    }

    public void runFixMessageTimer(String id, long delay) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.startFixMessageTimer(id, delay);
        } else {
            BaseUtils.err("Can't run FixmessageTimer: Dispatcher is null");
        }
    }

    public void onContractHalted(int conId, String symbol) {
        Integer key = conId;
        synchronized (haltedContracts) {
            // A contract already recorded is not reported again. A halt seen while the listener is
            // missing or disabled is only logged and not recorded, so it is reported once more
            // later.
            if (haltedContracts.get(key) == null) {
                BaseUtils.err("Contract has been halted. ConId=" + conId + ", symbol=" + BaseUtils.nullSafe(symbol));
                if (haltListener != null && haltListener.isEnabled()) {
                    haltedContracts.put(key, symbol);
                    haltListener.onHalted(symbol);
                }
            }
            return;
        }
    }

    public void clearHaltedContracts() {
        synchronized (haltedContracts) {
            haltedContracts.clear();
            return;
        }
    }

    public void applyServerConfig(ServerConfig config) {
        String list = config.exchangeList();
        // A null value in the config leaves the current list or filter in place.
        if (list != null) {
            configList = Splitter.split(list, ",");
        }
        String filter = config.exchangeFilter();
        if (filter != null) {
            exchangeFilter = new ExchangeFilter(filter);
        }
    }

    public void setRolloverProcessor(RolloverProcessor processor) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.setRolloverProcessor(processor);
        } else {
            BaseUtils.err("No dispatched to set rolloverProcessor");
        }
    }

    public static String getAppName() {
        // defaultBrand is false, so a non-empty company name from the login is the app name;
        // otherwise the fixed default name is used.
        return !isDefaultBrand() && !BaseUtils.isEmpty(getDefaultInstance().getCompanyName())
                ? getDefaultInstance().getCompanyName() : "Harbor Markets";
    }

    public void post(Runnable runnable) {
        // Every account and allocation notice is posted through here, so a login listener must be
        // set.
        loginListener.post(runnable);
    }

    public void doSecureConnect() {
        // Reads the connection field directly, so a connection must exist.
        Dispatcher dispatcher = connection.dispatcher();
        if (dispatcher != null) {
            sendMessage(dispatcher.secureConnectMessage(), null);
        } else {
            BaseUtils.err("Control.doSecureConnect failed due missing Dispatcher");
        }
    }

    public void onRedirect(String hostPort) {
        if (loginListener != null) {
            loginListener.onRedirect(hostPort);
        } else {
            BaseUtils.err(String.format("Control.onRedirect->%s failed due missing Login Listener", hostPort));
        }
    }

    public void reportLoginFailure(StatusCodeWithFlag status) {
        if (loginListener != null) {
            // The listener gets empty auth params, since no login processor is involved.
            loginListener.onLoginFailed(status, new MobileAuthParams());
        }
    }

    public void addAccountChangeListener(AccountChangeListener listener) {
        addAccountListener(listener);
    }

    public void removeAccountChangeListener(AccountChangeListener listener) {
        removeAccountListener(listener);
    }

    public void subscribeAccountChanges(AccountChangeListener listener) {
        addAccountListener(listener);
    }

    public void unsubscribeAccountChanges(AccountChangeListener listener) {
        removeAccountListener(listener);
    }

    public void unregisterListener(AccountChangeListener listener) {
        removeAccountListener(listener);
    }

    public void removeListener(AccountChangeListener listener) {
        removeAccountListener(listener);
    }

    /**
     * Registers the listener for account changes of this session.
     */
    public void addListener(AccountChangeListener listener) {
        addAccountListener(listener);
    }

    /**
     * Allocation listeners are account listeners told also when the allocation data is updated.
     */
    public void addAllocationListener(AllocationListener listener) {
        addAccountListener(listener);
    }

    public void removeAllocationListener(AllocationListener listener) {
        removeAccountListener(listener);
    }

    public void addChangeObserver(ChangeObserver observer) {
        if (!changeObservers.contains(observer)) {
            changeObservers.add(observer);
        }
    }

    public void removeChangeObserver(ChangeObserver observer) {
        changeObservers.remove(observer);
    }

    public void addStudyConfigListener(StudyConfigListener listener) {
        if (!studyConfigListeners.contains(listener)) {
            studyConfigListeners.add(listener);
        }
    }

    public void removeStudyConfigListener(StudyConfigListener listener) {
        studyConfigListeners.remove(listener);
    }

    /**
     * Runs the task once the login has completed: at once when the session is logged in,
     * otherwise when onLoginComplete is called.
     */
    public void onConnectionEvent(Runnable task) {
        boolean runNow;
        // The check and the add happen under the same lock that onLoginComplete takes, so a task
        // is either run now or picked up by the next onLoginComplete; it runs outside the lock.
        synchronized (loginTasks) {
            runNow = loggedIn;
            if (!runNow) {
                loginTasks.add(task);
            }
        }
        if (runNow) {
            task.run();
        }
    }

    /**
     * The client's listener of the connection events.
     */
    public void onConnectionEvent(ConnectionListener listener) {
        setConnectionListener(listener);
    }

    /**
     * The sink of the texts the server pushes to the user; null stops the delivery.
     */
    public void onConnectionEvent(contract.EncodedValueStorage sink) {
        userMessageSink = sink;
    }

    public void onConnectionEvent(MessageListener listener) {
        textMessageListener = listener;
    }

    /**
     * The receiver of contract roll replies of the session; null stops the delivery.
     */
    public void onConnectionEvent(marketdata.Subscriber subscriber) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher != null) {
            dispatcher.setRolloverProcessor(subscriber);
        } else {
            BaseUtils.err("No dispatcher to set the rollover subscriber");
        }
    }

    /**
     * A connection error reported by the client's state machine ends the login with that status.
     */
    public void onConnectionEvent(StatusCodeWithFlag status) {
        reportLoginFailure(status);
    }

    /**
     * Auth params built by the client are sent on the current connection.
     */
    public void onConnectionEvent(MobileAuthParams params) {
        sendAuthParams(params);
    }

    /**
     * The client finished its post-login steps: the tasks waiting for the login run now.
     */
    public void onLoginComplete() {
        List<Runnable> tasks;
        synchronized (loginTasks) {
            // The tasks are copied and cleared under the lock and run outside it; a task added
            // meanwhile waits for the next call.
            tasks = new ArrayList<Runnable>(loginTasks);
            loginTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Sends the named commands in one custom string request. Each command is given the value or
     * the error of its key, then the handler gets the whole list; a loaded study configuration is
     * announced to the study config listeners.
     */
    public String sendCommands(final List<CommandRequest> commands, final CommandHandler handler) {
        List<DisclaimerAccount> keys = new ArrayList<DisclaimerAccount>();
        // One key per command name; the replies are matched back by name.
        for (CommandRequest command : commands) {
            keys.add(new DisclaimerAccount(command.getName()));
        }
        return sendMessage(DisclaimerMessage.buildMessage(keys), new CustomStringCommand(new CommandHandler() {
            @Override
            public void handle(List<DisclaimerAccount> items) {
                boolean studyConfig = false;
                for (DisclaimerAccount item : items) {
                    for (CommandRequest command : commands) {
                        // Every command with the reply's name gets it, so duplicate names all
                        // receive the same value or error.
                        if (command.getName().equals(item.getKey())) {
                            if (item.isFailed()) {
                                command.setError(item.getText());
                            } else {
                                command.setText(item.getResponse());
                                studyConfig |= "STUDY_CONFIG".equals(command.getName());
                            }
                        }
                    }
                }
                handler.onResponse(commands);
                // Study config listeners run only after the handler, and only when a STUDY_CONFIG
                // command succeeded.
                if (studyConfig) {
                    studyConfigListeners.visit(new ListenerList.Visitor<StudyConfigListener>() {
                        @Override
                        public void visit(StudyConfigListener listener) {
                            listener.onConfigLoaded();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Asks for the custom string of one topic; the handler gets the parsed answer.
     */
    public String subscribe(String topic, CommandHandler handler) {
        return sendMessage(DisclaimerMessage.buildMessage(new DisclaimerAccount(topic)), new CustomStringCommand(handler));
    }

    /**
     * The pending account disclaimers, loaded once per session and then answered from the cache.
     */
    public void requestDisclaimer(DisclaimerCallback callback) {
        disclaimersHolder.requestDisclaimers(callback);
    }

    public void addDisclaimerListener(DisclaimerCallback callback) {
        disclaimersHolder.requestDisclaimers(callback);
    }

    /**
     * Sends a request whose reply carries a JSON body.
     */
    public String requestJson(DescriptorRequest request, JsonCallback callback) {
        return sendMessage(request, new JsonHandler(callback));
    }

    /**
     * Asks for the notice the exchange attaches to orders of the contract for this account. A
     * call with no contract and no callback ends the account's pending notice request.
     */
    public String requestOrderNotice(String conidEx, Account account, final NoticeCallback callback) {
        // A pending request of the account is always ended first; with a null conidex or callback,
        // nothing new is sent and null is returned.
        String pending = account != null ? noticeRequests.remove(account) : null;
        if (pending != null) {
            cancelRequest(pending);
        }
        if (conidEx == null || callback == null) {
            return null;
        }
        String requestId = sendMessage(OrderNoticeRequest.create(conidEx, account != null ? account.getId() : null),
                new app.handlers.AbstractFixHandler() {
                    @Override
                    protected void handleMessage(messages.MessageProxy msg) {
                        callback.onReceived(messages.core.FixTags.text.getValue(msg.getFields()));
                    }

                    @Override
                    protected void handleText(String errorMsg) {
                        callback.onFailed(errorMsg);
                    }
                });
        // Kept only when the request got an id and an account is given, so a null account cannot
        // be ended later.
        if (requestId != null && account != null) {
            noticeRequests.put(account, requestId);
        }
        return requestId;
    }

    /**
     * The queue of the session; before the first login hands one over, the app's worker (the
     * queue the client passes to login), so activity tracking and the telemetry flag work from
     * the first screen on.
     */
    public QueueThread getQueue() {
        QueueThread queue = uiExecutor;
        // The worker of the app stands in until a login hands over a queue.
        return queue != null ? queue : atws.shared.app.WorkerSubsystem.getInstance();
    }

    /**
     * Reports of the web pages go to the log while the user allows telemetry on the queue.
     */
    public Telemetry telemetry() {
        return new Telemetry(getQueue());
    }

    /**
     * Called by the sender for each message written to the socket: the time the last message of
     * each type went out.
     */
    public void recordSent(String msgType, long timestamp) {
        // The latest time replaces the earlier one for the same type.
        lastSentTimes.put(msgType, Long.valueOf(timestamp));
    }

    /**
     * When a message of this type was last sent, or 0 when none was sent in this run.
     */
    public long lastSentTime(String msgType) {
        Long time = lastSentTimes.get(msgType);
        return time != null ? time.longValue() : 0L;
    }

    /**
     * The listener runs for each execution the server pushes (reports that answer no request).
     */
    public void addSoundListener(execution.ExecutionListener listener) {
        soundListeners.add(listener);
    }

    /**
     * The dispatcher saw an execution report: pushed reports (no request id) run the sound
     * listeners, replies to a request do not.
     */
    public void onExecutionsReceived(boolean pushed) {
        if (pushed) {
            // Replies to a request play no sound; every pushed report runs all sound listeners.
            for (execution.ExecutionListener listener : soundListeners) {
                listener.run();
            }
        }
    }

    /**
     * Starts (listener given) or stops (null) the delivery of the portfolio status counters; the
     * FX flag selects the FX portfolio.
     */
    public void subscribeStatus(app.market.StatusListener listener, boolean fxPortfolio) {
        registerHandler(new app.market.RecentQuotesHandler(listener));
        // The request's flag is true when starting (a listener given) and false when stopping.
        sendMessage(app.market.CancelOrderMessage.create(listener != null, fxPortfolio), null);
    }

    /**
     * Keeps the trading assistant's alert as last loaded or saved; the server gets it only through
     * the alert's own change request, not each time it is loaded.
     */
    public void storeAlertInfo(alerts.AlertInfo alertInfo) {
        mtaAlert = alertInfo;
    }

    /**
     * Stores the MTA defaults and the allowed time zones (comma separated) that come with the
     * details of an alert; null leaves the value unchanged.
     */
    public void setAlertDefaults(String mtaDefaults, String timeZones) {
        // Each value is replaced only when given; the time zones are split on commas.
        if (mtaDefaults != null) {
            this.mtaDefaults = new mta.MtaDefaults(mtaDefaults);
        }
        if (timeZones != null) {
            this.allowedTimezones = app.StringUtils.splitToStrings(timeZones, ",");
        }
    }

    /**
     * The time zones alert conditions may use, null until alert details brought them.
     */
    public app.StringVector getAllowedTimezones() {
        return allowedTimezones;
    }

    /**
     * The MTA defaults of the last alert details; before any arrive, the built-in defaults.
     */
    public mta.MtaDefaults getCurrencyFormat() {
        mta.MtaDefaults defaults = mtaDefaults;
        // Built-in defaults are created from null on first use and kept.
        if (defaults == null) {
            defaults = new mta.MtaDefaults(null);
            mtaDefaults = defaults;
        }
        return defaults;
    }

    /**
     * The PDF controller of the session, created on first use.
     */
    public synchronized app.pdf.PdfController getSecurityState() {
        if (pdfController == null) {
            pdfController = new app.pdf.PdfController();
        }
        return pdfController;
    }

    /**
     * The auth protocol version the server announced when it started the auth of the current
     * login, null before that.
     */
    public Integer getAuthVersion() {
        LoginProcessor processor = loginProcessor;
        // Each step may be null: no login, no params, or no server info yet all give null.
        MobileAuthParams params = processor != null ? processor.authParams() : null;
        com.connection.auth2.AuthHandler.AuthConfig config = params != null ? params.getServerInfo() : null;
        return config != null ? Integer.valueOf(config.getVersion()) : null;
    }

    /**
     * Sends a log line to the server.
     */
    public String logMessage(String text, app.fixmsg.LogMessage.Severity severity) {
        return sendMessage(app.fixmsg.LogMessage.createLogMessage(text, null, null, severity), null);
    }

    /**
     * Asks the server for read-only access on this session. The key data of the reply goes to
     * logUnrecognizedError (it is the data a read-only token is made from), an error text to
     * logAccessError; with a positive retry delay, a reply not come by then counts as an error.
     * The handler is cleared once answered.
     */
    public void onConnectionEvent(final app.login.AccessErrorHandler handler) {
        Dispatcher dispatcher = currentDispatcher();
        if (dispatcher == null) {
            handler.logAccessError("Read only access requested while not connected");
            return;
        }
        // Only the first of the key reply, the error and the timeout reaches the handler. For
        // example, with a 5000 ms delay and a reply at 6000 ms, the timeout reports the error and
        // the late reply is ignored.
        final java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
        dispatcher.setReadOnlyAccessProcessor(new login.ReadOnlyAccessHandler(new login.ReadOnlyAccessHandler.Listener() {
            @Override
            public void onAccessKey(Integer state, String keyData) {
                if (answered.compareAndSet(false, true)) {
                    // Non-empty key data is passed on as the result; a reply without key data
                    // counts as refused, with its state in the text.
                    if (BaseUtils.isNotEmpty(keyData)) {
                        handler.logUnrecognizedError(keyData);
                    } else {
                        handler.logAccessError("Read only access refused, state=" + state);
                    }
                    handler.clear();
                }
            }

            @Override
            public void onError(String error) {
                if (answered.compareAndSet(false, true)) {
                    handler.logAccessError(error);
                    handler.clear();
                }
            }
        }));
        // The processor is set before the request goes out, so the reply finds it.
        sendMessage(new app.login.SessionRequest(readOnlyRequests.incrementAndGet()), null);
        long delay = handler.getRetryDelay();
        // A zero or negative delay sets no timeout, so the handler waits for the reply alone.
        if (delay > 0) {
            app.TimerThread.startTimer("RO access timeout", delay, new Runnable() {
                @Override
                public void run() {
                    if (answered.compareAndSet(false, true)) {
                        handler.logAccessError("Read only access: no reply from server");
                        handler.clear();
                    }
                }
            });
        }
    }

    /**
     * User messages of the session (type "y", subtype U) go to the listener.
     */
    public void addListener(app.fixmsg.UserMessageListener listener) {
        userMessageListeners.add(listener);
    }

    /**
     * Rejects of the session (type "y", subtype F) go to the listener.
     */
    public void addListener(app.fixmsg.RejectListener listener) {
        rejectListeners.add(listener);
    }

    /**
     * Routes the session messages (type "y") of the dispatcher to the listeners of this control.
     */
    private class SessionMessageRouter extends app.fixmsg.MessageDispatcher implements CommandListener {
        @Override
        public void onMessage(messages.MessageProxy msg) {
            // The base class routes the message to the on-methods below by its subtype.
            dispatch(msg);
        }

        @Override
        protected void onHeartbeat() {
            // Any heartbeat refreshes the last message time.
            setLastMessageTime(System.currentTimeMillis());
        }

        @Override
        protected void onAccount(app.fixmsg.Account account) {
            // Account messages are only logged here.
            BaseUtils.log("Session account message: " + account, true);
        }

        @Override
        protected void onReject(app.fixmsg.RejectMessage reject) {
            for (app.fixmsg.RejectListener listener : rejectListeners) {
                listener.onReject(reject);
            }
        }

        @Override
        protected void onBulletin(Bulletin bulletin) {
            BulletinListener listener = bulletinListener;
            if (listener != null) {
                listener.onBulletin(bulletin);
            }
        }

        @Override
        protected void onUserMessage(app.fixmsg.UserMessage userMessage) {
            for (app.fixmsg.UserMessageListener listener : userMessageListeners) {
                listener.onUserMessage(userMessage);
            }
        }
    }

    public FeedModel getTimerHolder() {
        return getFeedModel();
    }

    public NewsStorage createStorage(String key, String filter) {
        return createNewsStorage(key, filter);
    }

    /**
     * The live orders of one account; each call starts a new processor for it.
     */
    public LiveOrdersProcessor getLiveOrders(String account) {
        return new LiveOrdersProcessor(account);
    }

    public AlertManager createDataHolder() {
        return new AlertManager();
    }

    public OrderStatusTracker createStatusTracker(Long orderId) {
        return new OrderStatusTracker(orderId);
    }

    public Portfolio getOrCreatePortfolio(Account account, PortfolioType type) {
        // The key is the account's string form, "|" and the type. putIfAbsent makes two racing
        // callers end up with the same portfolio.
        String key = account + "|" + type;
        Portfolio portfolio = portfolios.get(key);
        if (portfolio == null) {
            portfolio = new Portfolio(account, type);
            Portfolio existing = portfolios.putIfAbsent(key, portfolio);
            if (existing != null) {
                portfolio = existing;
            }
        }
        return portfolio;
    }

    public PartitionTree getAccountQuery() {
        return partitionHolder;
    }

    public void setPartitionHolder(PartitionTree partitionHolder) {
        this.partitionHolder = partitionHolder;
    }

    /**
     * A partition of the portfolio turned empty: the account choosers are told to refresh.
     */
    public void notifyPartitionChanged(int size, String name) {
        // Only the allocation notice is sent; the size and name are just logged.
        BaseUtils.log("Partition changed: " + name + " size=" + size, true);
        notifyAllocationUpdated();
    }

    public AllowedFeatures getLoginState() {
        return allowedFeatures;
    }

    public AllowedFeatures getAppSettings() {
        return allowedFeatures;
    }

    public AllowedFeatures getSettings() {
        return allowedFeatures;
    }

    public AllowedFeatures getState() {
        return allowedFeatures;
    }

    public AllowedFeatures getConfig() {
        return allowedFeatures;
    }

    public AllowedFeatures getUserSettings() {
        return allowedFeatures;
    }

    public AllowedFeatures serverFeatures() {
        return allowedFeatures;
    }

    public boolean isMultiAccount() {
        return !allocationHolder.isSingleAccount();
    }

    public boolean isAccountChooserAllowed() {
        return !allocationHolder.isSingleAccount();
    }

    public AllocationDataHolder getAllocationManager() {
        return allocationHolder;
    }

    /**
     * Read-only sessions are restricted: tokens may be stored only when the user allowed it.
     */
    public boolean isRestricted() {
        return allowedFeatures.isReadOnly();
    }

    public boolean isSeamlessFallback() {
        return allowedFeatures.isModeSwitchSupported();
    }

    public static boolean isPdfApp() {
        return instance.allowedFeatures.isPdf();
    }

    /**
     * The login-time server properties of the account, under the key the login reply used.
     */
    public String getExtraInfo() {
        return extraLoginInfo;
    }

    public void onPendingAccountChange(String pendingAccounts) {
        parseAndUpdatePendingAccounts(pendingAccounts);
    }

    public void refreshAccounts() {
        notifyAllocationUpdated();
    }

    /**
     * Reconnects with the same parameters, without notifying the server of the close.
     */
    public void reconnect(String reason, boolean notify) {
        // The parameters are read before the non-full disconnect, and the new connect is queued
        // after it; the ConnectTask closes the old connection before creating the next.
        ConnectionParams params = connectionParams;
        disconnect(reason, notify);
        if (params != null) {
            connect(params);
        }
    }

    /**
     * Sends a heartbeat (or its reply) on the current connection.
     */
    public String sendHeartbeat(messages.Message2 message, CommandListener command) {
        return sendMessage(message, command);
    }

    public String submitRequest(messages.Message2 request, CommandListener handler) {
        return sendMessage(request, handler);
    }

    /**
     * Sends an order request; the reply is read back into a request for the callback. A request
     * that names only an order id cancels that order.
     */
    public String sendOrderRequest(OrderRequest request, final OrderRequestCallback callback) {
        return sendMessage(request, new ForwardingCallback(callback));
    }

    public String placeOrder(OrderRequest request, OrderRequestCallback callback) {
        return sendOrderRequest(request, callback);
    }

    public String cancelOrder(OrderRequest request, OrderRequestCallback callback) {
        return sendOrderRequest(request, callback);
    }

    public void removeSubscription(String requestId) {
        cancelSubscription(requestId);
    }

    /**
     * The server version of the session as the dispatcher reads it from the server's settings.
     */
    public void setNoop(String version) {
        try {
            // The version is trimmed and parsed; a non-numeric value keeps the previous version
            // and is logged.
            serverVersion = Integer.valueOf(version.trim());
        } catch (NumberFormatException e) {
            BaseUtils.err("Control.setNoop: not a server version: " + version);
        }
    }

    public TimeSeriesHolder getTimeSeriesHolder() {
        return TimeSeriesManager.getInstance();
    }

    /**
     * The chart data of the session, requested and cancelled by key.
     */
    public TimeSeriesManager getStatusHolder() {
        return TimeSeriesManager.getInstance();
    }

    public void loadAccountData(Account account, String key, AccountDataCallback callback) {
        requestAccountData(account, key, callback);
    }

    /**
     * A service handler was registered; count is the number of handlers now.
     */
    public void onServiceAdded(String service, int count) {
        addService(service, count);
    }

    /**
     * A service handler finished and left; count is the number of handlers left.
     */
    public void onServiceRemoved(String service, int count) {
        removeService(service, count);
    }

    public void requestAccountUpdate() {
        refreshAccounts();
    }

    public void requestPortfolioUpdate() {
        refreshPositions();
    }

    /**
     * Contracts reported halted are forgotten, so they are reported again when halted.
     */
    public void clearErrorContracts() {
        clearHaltedContracts();
    }

    public boolean isLoginRequired() {
        return !loggedIn;
    }

    /**
     * An order report for a contract of the current account changes its positions.
     */
    public void updateOrder(int conid, String account) {
        Account current = currentAccount;
        // Positions refresh when no account is named, no account is selected, or the named account
        // is the current one; an order of another account is ignored.
        if (account == null || current == null || account.equals(current.getId())) {
            BaseUtils.log("Control.updateOrder conid=" + conid + " account=" + account, true);
            refreshPositions();
        }
    }

    /**
     * Sends an option chain request; the replies go to the listener.
     */
    public String request(optionchain.ContractRequest request, optionchain.ContractListener listener) {
        return sendMessage(request, new optionchain.ContractReplyHandler(listener));
    }

    public String sendWatchlistRequest(WatchlistRequest request, CallbackHandler.Callback callback) {
        return sendMessage(request, new CallbackHandler(callback));
    }

    /**
     * The handler stays registered, so every update of the subscribed watchlist reaches it.
     */
    public String sendWatchlistSubscribeRequest(WatchlistRequest request, CallbackHandler.Callback callback) {
        return sendMessage(request, new CallbackHandler.DefaultCallbackHandler(callback));
    }

    /**
     * The watchlist subscription of this request id stops reaching its handler.
     */
    public void clearWatchlistKey(String requestId) {
        if (requestId != null) {
            cancelSubscription(requestId);
        }
    }

    public void sendWatchlistSnapshotRequest(WatchlistRequest request, CallbackHandler.Callback callback) {
        sendMessage(request, new CallbackHandler(callback));
    }

    /**
     * Asks for the fields of one news item named by the mask (see NewsDetailsFlags); the feed
     * collects the replies. A pending request of the same feed is dropped first.
     */
    public void requestNewsDetails(String newsId, long fieldMask, NewsFeed feed) {
        // The feed's earlier request is ended first; the new id is kept only when the request was
        // sent.
        cancelNewsDetails(feed);
        String requestId = sendMessage(NewsMessage.createDeletion(newsId, fieldMask), new NewsDetailsHandler.AllFieldsJsonHandler(feed));
        if (requestId != null) {
            newsDetailsRequests.put(feed, requestId);
        }
    }

    public void cancelNewsDetails(NewsFeed feed) {
        // Ending a request only removes its handler; the id is forgotten either way.
        String requestId = newsDetailsRequests.remove(feed);
        if (requestId != null) {
            cancelRequest(requestId);
        }
    }

    /**
     * Asks for the status of one order (or of all open orders); every status update reaches the
     * subscriber until the request is cancelled.
     */
    public String sendOrderRequest(Long orderId, boolean requestAll, long timeout, final MarketDataSubscriber subscriber) {
        // the order status handler: registered with the request, it takes the later unkeyed status pushes (35=m) too
        return sendMessage(OrderStatusRecord.create(orderId, requestAll, timeout), new app.order.OrderStatusListener(subscriber, requestAll));
    }

    /**
     * Places the order; the written order (with any warnings) or the error reaches the listener.
     */
    public String placeOrder(app.order.ContractDetails order, OrderListener listener) {
        return sendMessage(ScanRequest.execute(order), new app.order.OrderMessageRouter(listener));
    }

    public String placeOrder(OrderDetails order, OrderListener listener) {
        return sendMessage(ScanRequest.executeAsync(order), new app.order.OrderMessageRouter(listener));
    }

    /**
     * Asks for the order rules of a contract and side; the payload carries the preset and the
     * request flags when there are any.
     */
    public String requestOrderRules(String conidEx, char side, JSONObject payload, ResultCallback callback) {
        return requestOrderRules(conidEx, side, payload, callback, null, null);
    }

    /**
     * The rules request with the data flags of the order (null for none) and the PM algo choice
     * (null leaves it to the server).
     */
    public String requestOrderRules(String conidEx, char side, JSONObject payload, ResultCallback callback,
            Flags flags, Boolean pmAlgo) {
        return sendMessage(OrderMessageBuilder.buildPlaceOrder(conidEx, side, payload, flags, pmAlgo),
                new OrderRulesResponseHandler(callback));
    }

    public String sendRulesRequest(String conidEx, char side, JSONObject payload, ResultCallback callback) {
        return requestOrderRules(conidEx, side, payload, callback);
    }

    /**
     * The listener is told when the session switches between read-only and full access.
     */
    public void addListener(final login.AccessChangeListener listener) {
        // Replaces the single mode switch listener, so only the last listener added is told.
        setModeSwitchListener(new ModeSwitchListener() {
            @Override
            public void onModeSwitch(boolean readOnly, boolean notify) {
                listener.onAccessChanged(readOnly, notify);
            }
        });
    }

    public void addListener(NoticeListener listener) {
        // Replaces the single notice listener.
        setNoticeListener(listener);
    }

    public void addListener(String conidex, EventListener listener) {
        // One listener per conidex; a second listener for the same conidex replaces the first.
        snapshotListeners.put(conidex, listener);
    }

    public void removeListener(String conidex) {
        snapshotListeners.remove(conidex);
    }

    /**
     * Asks for a snapshot of the contract for the current account; the listener is told of the
     * record's updates until it is removed.
     */
    public void requestData(String conidex, EventListener listener, MarketDataAvailability availability) {
        // The listener is registered before the request. getRecord runs before requestSnapshot and
        // creates the record cache, so only a missing current account stops the snapshot, and the
        // listener stays registered even then.
        addListener(conidex, listener);
        BaseUtils.log("Control.requestData " + conidex + " availability=" + availability, true);
        requestSnapshot(currentAccount, getRecord(conidex));
    }

    /**
     * Sends the bytes of an auth service (a challenge or a key exchange step) on the session.
     */
    public void sendServiceBytes(String service, byte[] bytes, String kind, Integer clientId) {
        sendAuthData(service, bytes, kind, clientId);
    }

    /**
     * Asks for the future spreads of the contract; the callback gets their expiries.
     */
    public String queryFutureSpreads(String conidex, query.QueryCallback callback) {
        return sendMessage(query.QueryRequestFactory.create(conidex), new query.QueryResponseHandler(callback));
    }

    /**
     * Asks for the given fields of one execution; the reply reaches the listener.
     */
    public String requestExecutionDetails(String executionId, String time, Flags fields,
            app.execution.ExecutionListener listener) {
        return sendMessage(app.execution.ExecutionRequest.create(executionId, time, fields),
                new app.execution.ExecutionListenerAdapter(listener));
    }

    /**
     * The links and phone numbers of a white-labeled broker.
     */
    public String requestPrivateLabelInfo(app.alerts.QuoteCallback callback) {
        return sendMessage(app.alerts.WatchMessage.create(), new app.alerts.QuoteMessageHandler(callback));
    }

    /**
     * Asks the server to sign the storage requests of the items.
     */
    public String requestSignature(app.ObjectVector items, signing.SignCallback callback) {
        return sendMessage(signing.SignMessage.fromItems(items), new signing.SignCallbackAdapter(callback));
    }

    /**
     * Asks for the scanner store data; subscribe also asks for the predefined scanners.
     */
    public String requestData(boolean subscribe, app.store.DataListener listener) {
        return sendMessage(app.store.PingMessage.create(subscribe), new app.store.DataHandler(listener));
    }

    /**
     * Subscribes the market data of the order's contract for the account the order is for.
     */
    public void sendOrderSubscription(Account account, MarketRecord record) {
        Subscription subscription = record.subscription();
        // Sent only when an account is given and the record has a subscription.
        if (account != null && subscription != null) {
            List<Subscription> subscriptions = new ArrayList<Subscription>();
            subscriptions.add(subscription);
            sendSubscribe(account, subscriptions);
        }
    }

    public AllowedFeatures getUserProfile() {
        return allowedFeatures;
    }

    public AllowedFeatures getIbKeyFeatures() {
        return allowedFeatures;
    }

    /**
     * The connection of the session; its watchdog is suspended while the user authenticates.
     */
    public Connection sessionManager() {
        return connection;
    }

    /**
     * The record of the contract the user selected, typed with the selection's security type.
     */
    public MarketRecord createRecord(atws.shared.activity.options.ContractSelection selection) {
        // No exchange is passed, so the record is keyed by the conidex alone.
        return recordForConidexAndType(new Conidex(selection.conidEx()), SecType.fromCode(selection.secType()), null);
    }

    public MarketRecord getMarketRecord(atws.shared.activity.options.ContractSelection selection) {
        return createRecord(selection);
    }

    public MarketRecord lookupContract(String conidex) {
        return recordForConidexString(conidex);
    }

    public MarketRecord lookupContract(String conidex, String parentConidex, String exchange) {
        return recordWithParentIds(conidex, parentConidex, exchange);
    }

    public MarketRecord record(String conid, SecType secType, String exchange) {
        return recordForConidexAndType(new Conidex(conid), secType, exchange);
    }

    public MarketRecord getMarketData(ContractDescription2 contract) {
        return getMarketRecord(contract.getConidEx(), contract.getSecType(), contract.getExchange());
    }

    public boolean isCurrentAccountDisabled() {
        Account account = getCurrentAccount();
        // A missing account counts as disabled.
        return account == null || !account.isEnabled();
    }

    /**
     * Replaces the current connection: the existing one is closed first, then a new one is created.
     */
    private class ConnectTask extends QueuedTask {
        /**
         * The connection being replaced; it is passed to the new connection in execute.
         */
        private FixSessionConnection previousConnection;
        private final ConnectionParams params;

        ConnectTask(ConnectionParams params) {
            this.params = params;
        }

        @Override
        public void prepare() {
            // Services are emptied before any connection work, and their listeners are told.
            TradingControl.this.resetServices();
            FixSessionConnection existing;
            synchronized (TradingControl.this.connectionLock) {
                TradingControl.this.loggedOut = false;
                existing = TradingControl.this.connection;
                // Under the lock, the old connection is marked down so that sendMessage stops
                // using it before it closes.
                if (existing != null) {
                    BaseUtils.log("Control. Existing connection clean up new connection:" + params, true);
                    TradingControl.this.connected = false;
                    TradingControl.this.loggedIn = false;
                    previousConnection = existing;
                }
            }
            if (existing != null) {
                // done is called once the old connection has closed, after the non-full cleanup
                // below has run, or at once when there was none.
                existing.close(new Connection.CloseCallback(new Runnable() {
                    @Override
                    public void run() {
                        ConnectTask.this.done();
                    }
                }));
                TradingControl.this.cleanupConnection();
            } else {
                done();
            }
        }

        @Override
        public void execute() {
            synchronized (TradingControl.this.connectionLock) {
                BaseUtils.log("Control. Creating new connection:" + params, true);
                // The new connection gets the previous one and a listener built for it and these
                // params, so its events update this control.
                FixSessionConnection created = new FixSessionConnection(params, previousConnection);
                created.setListener(TradingControl.this.createConnectionListener(params, created));
                TradingControl.this.connection = created;
                return;
            }
        }
    }
}
