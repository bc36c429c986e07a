/*
 * Reads received bytes from a shared buffer on its own thread, lets the base dispatcher frame and
 * decrypt them, and routes each text frame as a MessageProxy by message type (tag 35), request id
 * and subtype. Each message first passes the optional filters. Messages without a request id then
 * go to a per-kind processor slot filled by registerProcessor. Keyed messages go to heartbeat
 * handling, prompt and news routing, or the CommandListener stored in the commands table under
 * that id. A single FIX timeout timer finishes a pending AbstractFixHandler when no reply arrives
 * in time. setPeer moves commands and processors from an older dispatcher to this one, and pausing
 * holds received data without dispatching it.
 */
package app.dispatch;

import app.allocation.AccountOnDemandNode;
import app.allocation.AllocationDataHolder;
import app.allocation.PendingAccountChangeHandler;
import alerts.AlertDetails;
import alerts.AlertsHandler;
import app.AsyncLogger;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import app.TimerThread;
import atws.shared.util.ViewUtils;
import com.connection.auth2.MobileAuthParams.TokenEncoding;
import com.connection.cert.CertificateStatus;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.message.KeyExchangeHeader;
import com.connection.util.AppLog;
import com.connection.util.ByteCipher;
import com.connection.util.StatusCodeWithFlag;
import contract.ContractRollReply;
import contract.PromptRequest;
import app.execution.ExecutionReportAdapter;
import app.fixmsg.MessageDispatcher;
import app.handlers.AbstractFixHandler;
import app.handlers.CommandListener;
import app.handlers.JsonResponseHandler;
import app.handlers.NamedCapability;
import app.handlers.StatusHandler;
import app.login.LoginController;
import app.login.LoginMessageSender;
import login.ReadOnlyAccessHandler;
import app.market.BatchHandler;
import app.market.RecentQuotesHandler;
import marketdata.Bitmask;
import marketdata.QuoteHandler;
import marketdata.ResponseQueue;
import marketdata.Subscriber;
import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageSettings;
import messages.MessageProxy;
import messages.core.FixTags;
import app.net2.ClientRequest;
import news.NewsDetailsRequest;
import login.LoginProcessor;
import login.SessionEventHandler;
import notifications.NotificationProcessor;
import notify.NotifyHandler;
import app.order.OrderStatusListener;
import app.order.OrdersCommand;
import app.order.PositionsCommand;
import app.order.RootOrdersCommand;
import app.pdf.PdfListenerAdapter;
import app.portfolio.PortfolioType;
import app.portfolio.UPortfolioHandler;
import pricing.AccountFlags;
import pricing.AllowedFeaturesUpdater;
import pricing.ErrorReason;
import pricing.TradingControl;
import prompt.PromptHandler;
import timeseries.TimeSeriesCommand;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Dispatcher extends BaseDispatcher {

    /**
     * Static switch that only turns on logging of each received chunk's byte count in execute.
     */
    public static boolean debugEnabled = false;
    /**
     * Tags whose values are hidden when a message is logged. url also appears in noDecryptTags, so
     * for it the whole logged text is compacted instead of having the value replaced.
     */
    private static final List<FixTags.FixTag> decryptTags = Arrays.asList(FixTags.ssoServiceParams, FixTags.paperUserName, FixTags.url);
    private static final List<FixTags.FixTag> noDecryptTags = Arrays.asList(FixTags.url);
    /**
     * Message types that, while MessageSettings.logEnabled is set, are logged as the message
     * summary instead of the full text with hidden values.
     */
    private static final List<String> plainMessageTypes =
            Arrays.asList("j", "k", "l", "m", "q", "c", "s", "E");

    /**
     * When set, the next compressed chunk gets every tenth byte overwritten before the base class
     * processes it; the flag is then reset.
     */
    private boolean corruptNextChunk;
    /**
     * When set, the first byte of the next frame is overwritten before the base class processes
     * it; the flag is then reset.
     */
    private boolean corruptNextSend;

    /**
     * Filters run in the order they were added, and the first non-null answer decides. TRUE ends
     * routing. FALSE routes the message as usual and skips any filters after this one.
     */
    public interface MessageFilter {
        /**
         * @return null to pass the message to the next filter, TRUE if consumed by this filter,
         *         FALSE to route the message as usual.
         */
        Boolean filter(String msgType, String serverId, MessageProxy message);
    }

    /**
     * Timer thread for one pending request. It keeps the request id so a reply can be matched
     * against it and cancel only its own timer.
     */
    private class FixTimeoutTask extends TimerThread {
        private String requestId;

        private FixTimeoutTask(String id, long ms, Runnable action) {
            super("FixMessage timeout[id=" + id + "]", ms, 0, action);
            requestId = id;
        }

        String getRequestId() {
            return requestId;
        }
    }

    /**
     * Holds at most one running FIX timeout. Starting a new timer replaces the old one, so only
     * the most recently started request is guarded.
     */
    private class FixTimeoutManager {
        private FixTimeoutTask fixTimeoutTask;

        /**
         * A keyed reply for a different request leaves the timer running. Only a reply whose id
         * matches the timed request cancels it.
         */
        synchronized void cancelTimeoutFor(String requestId) {
            if (fixTimeoutTask != null && LogUtils.isSame(requestId, fixTimeoutTask.getRequestId())) {
                fixTimeoutTask.cancel();
                fixTimeoutTask = null;
            }
        }

        /**
         * Not synchronized. It runs on the timer thread when the timer fires, and setPeer calls it
         * on the source dispatcher. Listeners that are not AbstractFixHandler stay registered and
         * get no timeout call.
         */
        public void onFixTimeout(String requestId) {
            // A timeout finishes the command only if it is an AbstractFixHandler. The listener is
            // removed before onTimeout, so a late reply for this id no longer finds it.
            CommandListener listener = commands.get(requestId);
            if (listener instanceof AbstractFixHandler) {
                LogUtils.logValue("Timeout on command - requestId=" + requestId + "; " + listener.getClass().getName(), true);
                commands.remove(requestId);
                ((AbstractFixHandler) listener).onTimeout();
            }
        }

        /**
         * An existing timer is logged as a failure and cancelled before being replaced, so two
         * timers never run at once through this manager.
         */
        synchronized void startTimer(final String requestId, long ms) {
            if (fixTimeoutTask != null) {
                LogUtils.logFailure("FixMessage timeout timer exists");
                fixTimeoutTask.cancel();
            }
            // fixTimeoutTask will be cancelled if dispatcher gets a message for the request before timeout
            fixTimeoutTask = new FixTimeoutTask(requestId, ms, new Runnable() {
                @Override
                public void run() {
                    // The field is cleared before the timeout is handled, so a later startTimer
                    // sees no existing timer. This runs outside the manager's lock.
                    fixTimeoutTask = null;
                    onFixTimeout(requestId);
                }
            });
            fixTimeoutTask.start();
            if (LogUtils.isRecording())
                LogUtils.logMessage("FixMessage timer started: " + requestId);


        }

        /**
         * Cancels whichever timer is running, regardless of its request id.
         */
        synchronized void cancelTimer() {
            if (fixTimeoutTask != null) {
                fixTimeoutTask.cancel();
                fixTimeoutTask = null;
            }
        }
    }

    /**
     * Request id to listener for keyed replies. Being a Hashtable, each get, put and remove is
     * synchronized, so registration from other threads can overlap dispatching.
     */
    private final Hashtable<String, CommandListener> commands = new Hashtable<String, CommandListener>();
    /**
     * Keyed by a NamedCapability's name, holding the request id it was last registered under.
     * registerCommand uses it to drop the older request id when the same name registers again.
     */
    private final Hashtable<String, String> requestIdToServerId = new Hashtable<String, String>();
    /**
     * Keyed by OrdersCommand.getAccount(). Incoming light-orders messages are looked up by their
     * SERVERID value.
     */
    private Map<String, OrdersCommand> lightOrdersProcessors = Collections.synchronizedMap(new HashMap<String, OrdersCommand>());
    /**
     * Token to a map of session id to ClientRequest. "JP" replies with no command under their
     * request id are resolved through it. It is a plain HashMap, and setPeer hands the same
     * instance to the next dispatcher.
     */
    private HashMap<String, HashMap<String, ClientRequest>> webDrivenCommands = new HashMap<String, HashMap<String, ClientRequest>>();
    /**
     * Handles keyed messages with subtype R, O or L. setPeer moves the same instance to the next
     * dispatcher.
     */
    private HeartbeatManager responseHandler = new HeartbeatManager();
    private FixTimeoutManager timeoutManager = new FixTimeoutManager();

    private LoginMessageSender messageProcessor;

    private BatchHandler portfolioProcessor;
    private UPortfolioHandler uPortfolioProcessor;
    private QuoteHandler marketDataProcessor;
    private QuoteHandler scannerMarketDataProcessor;
    private RootOrdersCommand ordersProcessor;
    private ExecutionReportAdapter tradesProcessor;
    private MessageDispatcher bookTraderProcessor;
    private OrderStatusListener orderStatusProcessor;
    private NotifyHandler notifyProcessor;
    private NotificationProcessor notificationProcessor;
    private SessionEventHandler sessionEventProcessor;
    private LoginProcessor loginProcessor;
    private ReadOnlyAccessHandler readOnlyAccessProcessor;

    private Subscriber rolloverProcessor;

    private AlertsHandler alertsProcessor;
    private AlertDetails alertDetailsProcessor;
    private PromptHandler promptProcessor;
    private NewsDetailsRequest unkeyedNewsProcessor;
    private NewsDetailsRequest newsProcessor;
    private NewsDetailsRequest rolloverNewsProcessor;

    private PdfListenerAdapter accountSummaryProcessor;
    private TimeSeriesCommand workingOrdersProcessor;
    private RecentQuotesHandler contractOrderProcessor;
    private PositionsCommand accountPortfolioProcessor;

    /**
     * Filters queued by addPendingListener before a dispatcher exists. The next constructed
     * Dispatcher adopts them and resets this to null.
     */
    private static List<MessageFilter> pendingListeners;
    /**
     * Null whenever no filter is registered, which lets routeMessage skip filtering with a single
     * null check.
     */
    private List<MessageFilter> filters;

    /**
     * Several routing paths call this processor without a null check: plain bytes, status events
     * and on-demand node messages. It must be set before those arrive.
     */
    public void setMessageProcessor(LoginMessageSender lpi) {
        messageProcessor = lpi;
    }

    public void setNotifyProcessor(NotifyHandler processor) {
        this.notifyProcessor = processor;
    }

    public void setNotificationProcessor(NotificationProcessor processor) {
        this.notificationProcessor = processor;
    }

    /**
     * Unkeyed session event messages ("SE") go to this handler.
     */
    public void setSessionEventHandler(SessionEventHandler handler) {
        this.sessionEventProcessor = handler;
    }

    /**
     * The processor of the login on this connection; it is attached here so a login step can close
     * this dispatcher's connection.
     */
    public void setLoginProcessor(LoginProcessor processor) {
        this.loginProcessor = processor;
        // Attaching hands this dispatcher to the login processor. setPeer calls this setter again,
        // so the processor is re-attached to the new dispatcher.
        if (processor != null) {
            processor.attach(this);
        }
    }

    public LoginProcessor getLoginProcessor() {
        return loginProcessor;
    }

    /**
     * The key exchange message that opens the secure session; the dispatcher is in secure mode
     * from then on.
     */
    public KeyExchangeHeader secureConnectMessage() {
        // Delegates to the base dispatcher. The constructor has already set secureMode for
        // secure-connect connections, and onSecureConnect clears it.
        return openSecureSession();
    }

    /**
     * While paused, received data stays in the shared buffer and nothing is dispatched; resuming
     * wakes the dispatching thread.
     */
    public void setPaused(boolean paused) {
        // The flag is changed under pauseLock so the notifyAll reliably wakes a thread waiting in
        // awaitResume. The volatile field also lets execute read it without the lock.
        synchronized (pauseLock) {
            this.paused = paused;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
        if (LogUtils.isRecording()) logInfo("Dispatcher.setPaused: " + paused);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Blocks the dispatching thread while paused. Returns false when interrupted or stopped.
     */
    private boolean awaitResume() {
        synchronized (pauseLock) {
            // The 500 ms wait bound means a stop is noticed within half a second even if nobody
            // calls notifyAll.
            while (paused && !isStopped()) {
                try {
                    pauseLock.wait(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with false, and execute then leaves its loop. The
                    // thread's interrupt flag is not set again here.
                    return false;
                }
            }
        }
        return !isStopped();
    }

    public void setRolloverProcessor(Subscriber eventHandler) {
        this.rolloverProcessor = eventHandler;
    }

    public void setReadOnlyAccessProcessor(ReadOnlyAccessHandler flowFax) {
        this.readOnlyAccessProcessor = flowFax;
    }

    public void setScannerMarketDataProcessor(QuoteHandler msgHandler) {
        scannerMarketDataProcessor = msgHandler;
    }

    /**
     * Cancels whatever FIX timeout is running, without finishing its command.
     */
    public void cancelFixTimeout() {
        timeoutManager.cancelTimer();
    }

    /**
     * Largest time in ms spent routing a single message, updated only when a larger value is seen.
     */
    private int maxProcessingMs;
    private final Object pauseLock = new Object();
    private volatile boolean paused;
    /**
     * Any filters queued through addPendingListener are moved into this instance. The static list
     * is then cleared and nulled, so the next dispatcher starts with none.
     */
    public Dispatcher(String name, MessageBuffer srcBuffer, ConnectionParams params) {
        super(name, srcBuffer, params, name + "secureConnect");
        // frames are secure-session frames on a secure-connect connection until the secure session is up
        secureMode.set(params.isSecureConnect());
        if (pendingListeners != null) {
            for (MessageFilter listener : pendingListeners) {
                addFilter(listener);
            }
            pendingListeners.clear();
            pendingListeners = null;
        }
    }

    /**
     * Each pass waits for data under the shared buffer's lock and copies all of it into the
     * in-buffer. The buffer stays closed while drainInput dispatches the copy and is reopened
     * afterwards. A pause suspends the loop between passes without touching buffered data.
     */
    @Override
    public void execute() {
        LogUtils.logMessage("Dispatcher.started");
        MessageBuffer buffer = getSharedBuffer();
        loop: while (isAlive() && isRunning()) {
            if (paused && !awaitResume()) {
                if (LogUtils.isRecording()) logInfo("Dispatcher.stopped while paused");
                break;
            }
            int size;
            synchronized (buffer) {
                while (true) {
                    if (buffer.getSize() != 0) {
                        size = buffer.getSize();
                        if (debugEnabled) logDebug("Dispatcher.got data: " + size + " bytes");
                        getInBuffer().append(buffer.getData(), size);
                        // Clearing the shared buffer after the copy leaves the in-buffer as the
                        // only holder of these bytes. The next wait therefore sees only new data.
                        buffer.clear();
                        buffer.setClosed(true);
                        break;
                    }
                    // When the producer has marked end of input and everything has been copied,
                    // the mark is reset and threads waiting on the buffer are woken to learn that
                    // all data was dispatched.
                    if (buffer.isEndOfInput()) {
                        buffer.setEndOfInput(false);
                        AppLog.warn("Dispatcher - all dispatched - notify");
                        buffer.notifyAll();
                    }
                    if (TradingControl.isLoginPending()) logDebug("Dispatcher: no data - WAITing...");
                    // A stop is checked only once the buffer is empty. Data already received is
                    // therefore dispatched before the thread finishes.
                    if (isStopped()) {
                        if (LogUtils.isRecording()) logInfo("Dispatcher.flushAndDie");
                        break loop; // finish
                    }
                    // awaitData returning false is treated as an interrupt and ends the thread.
                    if (!buffer.awaitData()) {
                        if (LogUtils.isRecording()) logInfo("Dispatcher.interrupted");
                        break loop; // finish
                    }
                }
            }
            long t = System.currentTimeMillis();
            // The last-message time is stamped when a chunk arrives, before any of it is
            // processed.
            TradingControl.getInstance().setLastMessageTime(t);
            try {
                // drainInput returns how many messages the chunk held. Every Throwable is caught,
                // so a failing message is logged without ending the dispatch thread.
                int msgProcessed = drainInput();
                if (msgProcessed > 1 && LogUtils.isVerbose()) LogUtils.logRecord("Dispatcher: " + msgProcessed + " messages processed in one chunk");
                t = System.currentTimeMillis() - t;
                // Only chunks that took more than 1000 ms to dispatch are logged, together with
                // their byte size and message count.
                if (t > 1000)
                    LogUtils.logVerbose("Dispatching time: " + t + "ms, data size: " + size + ", msgProcessed: " + msgProcessed);
            } catch (Throwable e) {
                LogUtils.logError("Exception during dispatching: " + AsyncLogger.describe(e), e);
            }
            synchronized (buffer) {
                // Reopened under the buffer lock whether or not dispatching threw, since the try
                // block above catches everything.
                buffer.setClosed(false);
            }
        }
        if (LogUtils.isRecording()) LogUtils.logMessage("Dispatcher thread finished");
    }

    @Override
    protected boolean processFrame(MessageBuffer msgBuf) {
        byte[] data = msgBuf.getData();
        // Overwrites only the first byte of this frame's data with '@' while corruptNextSend is
        // set, then resets the flag.
        if (corruptNextSend) {
            data[0] = '@';
            corruptNextSend = false;
        }
        return super.processFrame(msgBuf);
    }

    @Override
    protected boolean processCompressedMsg(byte[] data, int offset, boolean corrupt) {
        if (corruptNextChunk) {
            int length = data.length;
            // Steps by 10 from index 0. A 25-byte chunk, for example, has bytes 0, 10 and 20 set
            // to 0xFF.
            for (int i = 0; i < length; i += 10) {
                data[i] = (byte) 0xFF;
            }
            corruptNextChunk = false;
        }
        return super.processCompressedMsg(data, offset, corrupt);
    }

    @Override
    protected void handlePlainBytes(byte[] data, TokenEncoding mode) {
        // The mode argument is not used. The bytes are always passed on with PLAIN_BYTES encoding.
        messageProcessor.sendEncrypted(data, TokenEncoding.PLAIN_BYTES);
    }

    @Override
    protected void handleBytes(byte[] data, int offset, int length) {
        LogUtils.logFailure("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    /**
     * Tags 91 and 90 are read first so the base class can decide whether the frame belongs to the
     * secure session. Only frames processSecureMsg does not consume are routed as FIX messages. A
     * SecurityException is reported to the listener as a secure-connect error.
     */
    @Override
    protected void handleText(String text, boolean strict) {
        MessageProxy message = new MessageProxy(text, strict);
        String serverId = message.getValue(91);
        String subType = message.getValue(90);
        try {
            if (!processSecureMsg(serverId, subType)) {
                handleFixMessage(message);
            }
        }
        catch (SecurityException e) {
            LogUtils.logError("Dispatcher.processFixMsg: failed", e);
            onSecureConnectError();
        }
    }

    @Override
    protected void onDisconnect(String e) {
        // The disconnect reason goes to TradingControl with the second argument true.
        TradingControl.getInstance().disconnectWithReason(e, true);
    }

    /**
     * Times each routed message and feeds the result to recordProcessingTime. Type "i" is left out
     * of the per-message log line, and only messages slower than 100 ms during a pending login are
     * logged at debug level.
     */
    private void handleFixMessage(MessageProxy message) {
        long t = System.currentTimeMillis();
        String msgType = message.getValue(35);
        if (LogUtils.isRecording() && !"i".equals(msgType)) logInfo("Received fix msg. MSGTYPE=" + msgType);
        routeMessage(msgType, message);
        long processTime = System.currentTimeMillis() - t;
        if (TradingControl.isLoginPending() && processTime > 100) logDebug("Dispatcher message processed in: " + processTime + " ms");
        // The long duration is narrowed to int before being compared with maxProcessingMs.
        recordProcessingTime((int) processTime);
    }

    private void recordProcessingTime(int processTime) {
        if (processTime > maxProcessingMs) maxProcessingMs = processTime;
    }

    /**
     * When the command stats were last logged. routeMessage logs them again once 300000 ms have
     * passed, and logCommandStats resets this time.
     */
    private long lastStatTime = System.currentTimeMillis();

    /**
     * Within each branch the first matching condition wins, so the order of the checks decides
     * routing. Unkeyed messages go to processor slots by type. Keyed ones go, in order, to the
     * heartbeat, prompt and news, and request-listener paths. Unmatched messages are only logged.
     */
    private void routeMessage(String msgType, MessageProxy message) {
        // Stays true except when a keyed message finds no listener and no fallback handles it.
        boolean processed = true;
        String serverId = message.getValue(FixTags.REQUEST_ID.getTag());
        String subType = message.getValue(FixTags.SUBTYPE.getTag());
        boolean isMarketDataMessage = "i".equals(msgType);
        boolean isBookTraderMessage = "y".equals(msgType);
        // These flags only decide whether the message is logged; routing below tests the types
        // again.
        boolean isUnkeyedPortfolioMessage = ("o".equals(msgType) || "x".equals(msgType)) && serverId == null;
        boolean isUnkeyedUPortfolioMessage = !TradingControl.isLoginPending() && PortfolioType.isKnown(msgType) && serverId == null &&
                (LogUtils.isSame(subType, "S") || LogUtils.isSame(subType, "P"));
        boolean isGrMessage = "gR".equals(msgType);
        boolean isNotifyWithOSubtype = !TradingControl.isLoginPending() && "u".equals(msgType) && LogUtils.isSame(subType, "O");
        boolean processedByWebCommand = ClientRequest.isKnownType(subType);
        boolean isUnkeyedTimeSeries = "w".equals(msgType) && LogUtils.isEmpty(serverId);
        // frequent message kinds are logged only while login is pending; web command messages are never logged
        if ((TradingControl.isLoginPending() || !isMarketDataMessage && !isBookTraderMessage && !isUnkeyedUPortfolioMessage
                && !isNotifyWithOSubtype && !isUnkeyedPortfolioMessage && !isGrMessage && !isUnkeyedTimeSeries)
                && !processedByWebCommand)
            logMessage(message);
        // Filters see every message before routing, keyed or not. A TRUE answer stops routing
        // here.
        if (filters != null && applyFilters(msgType, serverId, message)) {
            return;
        }
        if (serverId == null) {
            // When a scanner processor is set, type "i" messages go to it unless their SERVERID
            // value starts with 'Q'; those go to marketDataProcessor. This requires a non-empty
            // SERVERID on such messages, since charAt(0) is read.
            if (scannerMarketDataProcessor != null && isMarketDataMessage && 'Q' != message.getValue(FixTags.SERVERID.getTag()).charAt(0)) {
                if (LogUtils.isVerbose()) logDebug(" msgType=ScannerMarketDataMessage");
                scannerMarketDataProcessor.onMessage(message);
            } else if (marketDataProcessor != null && isMarketDataMessage ) {
                if (TradingControl.isLoginPending()) logDebug(" msgType=MarketDataMessage");
                marketDataProcessor.onMessage(message);
            } else if ("o".equals(msgType)) {
                if (LogUtils.isVerbose()) logDebug(" msgType=PortfolioMessage");
                // Types "o" and "x" both go to the same BatchHandler. No null check is made, so
                // one must be registered before these arrive.
                portfolioProcessor.onMessage(message);
            } else if("x".equals(msgType)) {
                if (LogUtils.isVerbose()) logDebug(" msgType=FXPortfolioMessage");
                portfolioProcessor.onMessage(message);
            } else if (PortfolioType.isKnown(msgType)) {
                routeUPortfolioMessage(message);
            } else if ("l".equals(msgType)) {
                routeOrdersMessage(message);
            } else if ("ll".equals(msgType)) {
                routeLightOrdersMessage(message);
            } else if ("j".equals(msgType)) {
                routeTradesMessage(message);
            } else if ("m".equals(msgType)) {
                if (LogUtils.isRecording()) logInfo(" msgType=OrderStatusMessage");
                orderStatusProcessor.onMessage(message);
            } else if ("A".equals(msgType)) {
                if (LogUtils.isRecording()) logInfo(" msgType=LoginMessage");
                handleLoginMessage(message);
            } else if ("u".equals(msgType) && !LogUtils.isSame(subType, "H")) {
                if (LogUtils.isRecording()) logInfo(" msgType=NotifyMessage");
                if (notificationProcessor != null) {
                    notificationProcessor.process(message);
                }
                if (notifyProcessor != null) {
                    notifyProcessor.onNotify(message);
                }
            } else if ("u".equals(msgType)) {
                if (LogUtils.isRecording()) logInfo(" msgType=HeartbeatMessage");
                sendHeartbeatResponse(null);
            } else if ("t".equals(msgType) && LogUtils.isSame("l", subType)) {
                routeAlertsMessage(message);
            } else if ("t".equals(msgType) && LogUtils.isSame("d", subType)) {
                if (LogUtils.isRecording()) logInfo(" msgType=AlertsMessage; subtype = AlertDetails");
                alertDetailsProcessor.onMessage(message);
            } else if (isBookTraderMessage) {
                routeBookTraderMessage(message);
            } else if ("E".equals(msgType)) {
                if (LogUtils.isVerbose()) logDebug(" msgType=ReadOnlyAccessKeyMessage");
                readOnlyAccessProcessor.onMessage(message);
            } else if ("F".equals(msgType)) {
                if (LogUtils.isRecording()) logInfo(" msgType=ContractRollReply");
                // Read into a local so a concurrent change of the field cannot pass the null check
                // and then call a null.
                Subscriber processor = rolloverProcessor;
                if (processor != null) {
                    processor.onRecord(new ContractRollReply(message));
                } else {
                    LogUtils.logVerbose("No rolloverProcessor set to process: " + message.getNormalized());
                }
            } else if (isPromptRequest(msgType, subType)) {
                routeNewsMessage(message, subType);
            } else if (PdfListenerAdapter.isPdfMessage(msgType)) {
                accountSummaryProcessor.onMessage(message);
            } else if ("w".equals(msgType)) {
                workingOrdersProcessor.onMessage(message);
            } else if ("CO".equals(msgType)) {
                contractOrderProcessor.onMessage(message);
            } else if ("AP".equals(msgType)) {
                accountPortfolioProcessor.onMessage(message);
            } else if ("NA".equals(msgType)) {
                PendingAccountChangeHandler.handlePendingAccountChange(message);
            } else if ("AF".equals(msgType)) {
                AllowedFeaturesUpdater.onAllowedFeaturesUpdated(message);
            } else if (AccountOnDemandNode.isOnDemandNode(msgType)) {
                messageProcessor.sendLogin(new AllocationDataHolder(message));
            } else if ("SE".equals(msgType) && sessionEventProcessor != null) {
                if (LogUtils.isRecording()) logInfo(" msgType=SessionEvent");
                sessionEventProcessor.onMessage(message);
            } else {
                LogUtils.logVerbose("--------- Message without requestId: " + message.getNormalized());
            }
        } else {
            // Subtypes are checked before the message type. Any keyed message with subtype H gets
            // a heartbeat reply echoing its request id, and subtypes R, O and L go to the
            // HeartbeatManager.
            if (LogUtils.isSame(subType, "H")) {
                sendHeartbeatResponse(serverId);
            } else if (LogUtils.isSame(subType, "R") ||
                    LogUtils.isSame(subType, "O") ||
                    LogUtils.isSame(subType, "L")) {
                responseHandler.handleHeartbeat(message, subType, serverId);
            } else if (isPromptRequest(msgType, subType)) {
                routeNewsMessage(message, subType);
            } else {
                // Any other keyed message counts as the reply to its request, so a running FIX
                // timeout for that id is cancelled before handling.
                timeoutManager.cancelTimeoutFor(serverId);
                // Type "R" is not looked up in commands. Subtype C goes to the prompt handler.
                // Subtype R or an empty subtype queues a PromptRequest and then closes the
                // rollover subscriber. Other subtypes are dropped.
                if ("R".equals(msgType)) {
                    if (LogUtils.isVerbose()) logDebug(" msgType=PromptRequest");
                    if ("C".equals(subType)) {
                        promptProcessor.onMessage(message);
                    } else if ("R".equals(subType) ||
                            LogUtils.isEmpty(subType)) {
                        Subscriber processor = rolloverProcessor;
                        if (processor != null) {
                            PromptRequest response = new PromptRequest(message);
                            LogUtils.logMessage("Got PromptMessage: " + response);
                            ResponseQueue.getInstance().enqueue(response);
                            processor.onClose();
                        } else {
                            LogUtils.logVerbose("No rolloverProcessor set to process: " + message.getNormalized());
                        }
                    }
                } else {
                    CommandListener commandListener = commands.get(serverId);
                    if (commandListener == null) {
                        // A "JP" reply that has no command under its request id is looked up in
                        // the web-driven map by the token in SUBTYPE, then by the web app session
                        // id the request carried. With no session id, the first entry of the map
                        // is used, and that order is not defined because the map is a HashMap.
                        if ("JP".equals(msgType)) {
                            String token = FixTags.SUBTYPE.readValue(message.getFields());
                            String id = FixTags.jsonSessionId.readValue(message.getFields());
                            HashMap<String, ClientRequest> map = webDrivenCommands.get(token);
                            if (map != null) {
                                if (id != null) {
                                    commandListener = map.get(id);
                                } else {
                                    Object[] keys = map.keySet().toArray();
                                    if (keys.length > 0) {
                                        commandListener = map.get(keys[0]);
                                    }
                                }
                            }
                        }
                    }
                    if (commandListener == null) {
                        // With no listener, a "d" message goes to the order status processor and
                        // its return value becomes processed. Portfolio types still reach the
                        // UPortfolio handler. Anything else is logged as unprocessed.
                        if (orderStatusProcessor != null && "d".equals(msgType)) {
                            processed = orderStatusProcessor.dispatch(message);
                        } else if (PortfolioType.isKnown(msgType)) {
                            LogUtils.logMessage("processing portfolio command with unknown request id [" + serverId + "]");
                            routeUPortfolioMessage(message);
                        } else {
                                processed = false;
                        }
                        if (!processed) {
                            LogUtils.logVerbose("can't find processor for request id [" + serverId + "]");
                        }
                    } else {
                        // Ordinary listeners are removed before onMessage, so each gets one reply
                        // per registration and can re-register under the same id while handling
                        // it. JsonResponseHandlers stay registered until they report completion.
                        if (!(commandListener instanceof JsonResponseHandler)) commands.remove(serverId);
                        commandListener.onMessage(message);
                        if (commandListener instanceof JsonResponseHandler.Completable && ((JsonResponseHandler.Completable) commandListener).isComplete()) {
                            commands.remove(serverId);
                        }
                        Thread.yield();
                    }
                }
            }
        }
        // Stats are checked only while routing, so with no traffic they are not logged.
        if (System.currentTimeMillis() - lastStatTime > 300000) { // every 5 min
            logCommandStats(false); // debug level
        }
    }

    /**
     * Builds the log lines with sensitive tag values hidden. Plain types with logging enabled are
     * logged as a summary. Otherwise every non-empty value of each decryptTags tag found is
     * replaced, or for url the text is compacted. Strict messages get a "[DECRYPTED]:" prefix.
     */
    private void logMessage(MessageProxy message) {
        String original = message.getOriginal();
        String decrypted = message.getNormalized();
        FixFieldMap fields = message.getFields();
        String msgType = fields.getString(35);
        if (MessageSettings.logEnabled && plainMessageTypes.contains(msgType)) {
            original = message.toSummary();
            decrypted = original;
        } else {
            FixFieldMap fields2 = null;
            for (FixTags.FixTag tag : decryptTags) {
                int tagId = tag.getTag();
                if (fields.containsField(tagId)) {
                    // The original text is parsed into groups only when the first sensitive tag is
                    // found, and at most once per message.
                    if (fields2 == null) fields2 = MessageParser.parseFields(original);
                    // Values come from the re-parsed original, so repeated occurrences of a tag
                    // are all hidden.
                    StringVector group = fields2.getGroup(tagId);
                    for (int j = 0; j < group.size(); j++) {
                        String s = group.getString(j);
                        if (LogUtils.isNotEmpty(s)) {
                            if (noDecryptTags.contains(tag)) {
                                decrypted = ViewUtils.compact(decrypted);
                                original = ViewUtils.compact(original);
                            } else {
                                decrypted = StringUtils.replaceEncrypted(decrypted, s);
                                original = StringUtils.replaceEncrypted(original, s);
                            }
                        }
                    }
                }
            }
        }
        if (message.isStrict()) {
            decrypted = "[DECRYPTED]:" + decrypted;
            original = "[DECRYPTED]:" + original;
        }
        logInChunks(original);
        // Different lengths show that hiding changed the text, so the second, possibly formatted,
        // line is logged too. With equal lengths a formatted copy is logged only when formatting
        // is on.
        if (original.length() != decrypted.length()) {
            logInChunks(LogUtils.formatEnabled ? LogUtils.formatMessage(decrypted) : decrypted);
        }
        else if (LogUtils.formatEnabled) {
            logInChunks(LogUtils.formatMessage(original));
        }
    }

    /**
     * Logs the text in pieces of at most 4000 characters. For example, 9500 characters give pieces
     * 0–4000, 4000–8000 and 8000–9500. An empty string logs nothing.
     */
    private void logInChunks(String original) {
        final int CHUNK = 4000;
        int length = original.length();
        for (int from = 0; from < length; ) {
            int toIndex = from + CHUNK;
            if (toIndex > length) toIndex = length;
            LogUtils.logValue(original.substring(from, toIndex), true);
            from = toIndex;
        }
    }

    private void routeBookTraderMessage(MessageProxy message) {
        if (LogUtils.isVerbose()) logDebug(" msgType=BookTraderMessage;");
        // As in the other route methods, the field is read once into a local. A message arriving
        // while no processor is registered is logged rather than failing.
        MessageDispatcher processor = bookTraderProcessor;
        if (processor != null) {
            processor.dispatch(message);
        } else {
            logInfo("BookTraderMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeAlertsMessage(MessageProxy message) {
        if (LogUtils.isRecording()) logInfo(" msgType=AlertsMessage; subtype = RequestAlerts");
        AlertsHandler processor = alertsProcessor;
        if (processor != null) {
            processor.onMessage(message);
        } else {
            logInfo("AlertsMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeTradesMessage(MessageProxy message) {
        if (LogUtils.isRecording()) logInfo(" msgType=TradesMessage");
        // A report without a request id was pushed by the server for a new execution.
        TradingControl.getInstance().onExecutionsReceived(FixTags.requestId.extractValue(message.getFields()) == null);
        ExecutionReportAdapter processor = tradesProcessor;
        if (processor != null) {
            processor.onMessage(message);
        } else {
            logInfo("TradesMessage msg comes while unsubscribed: " + message);
        }
    }

    /**
     * The unkeyed type "l" reaches only the single RootOrdersCommand slot. Per-account orders use
     * type "ll" instead.
     */
    private void routeOrdersMessage(MessageProxy message) {
        if (LogUtils.isRecording()) logInfo(" msgType=OrdersMessage");
        RootOrdersCommand processor = ordersProcessor;
        if (processor != null) {
            processor.onMessage(message);
        } else {
            logInfo("OrdersMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeLightOrdersMessage(MessageProxy message) {
        if (LogUtils.isRecording()) logInfo(" msgType=LightOrdersMessage");
        FixFieldMap fields = message.getFields();
        // The SERVERID value is used as the key into a map filled by account, so it must equal the
        // account the OrdersCommand reported when registered.
        String serverId = fields.getString(FixTags.SERVERID.getTag());
        if (LogUtils.isNotEmpty(serverId)) {
            OrdersCommand ordersCommand = lightOrdersProcessors.get(serverId);
            if (ordersCommand != null) {
                ordersCommand.onMessage(message);
            } else {
                logInfo("LightOrdersMessage for unknown serverId=" + serverId + ": " + message);
            }
        } else {
            logInfo("LightOrdersMessage without serverId: " + message);
        }
    }

    /**
     * Used both for unkeyed portfolio types and for keyed ones with no registered command.
     */
    private void routeUPortfolioMessage(MessageProxy message) {
        if (LogUtils.isVerbose()) logDebug(" msgType=UPortfolioMessage");
        UPortfolioHandler processor = uPortfolioProcessor;
        if (processor != null) {
            processor.onMessage(message);
        } else {
            logInfo("UPortfolio msg comes while unsubscribed - ignored: " + message);
        }
    }

    /**
     * Keyed by the SERVERID value, not the request id. Subtype R picks the rollover news slot and
     * other subtypes the plain news slot. Delivery happens only when the value equals that
     * processor's news id. Messages without SERVERID need an unkeyed news processor registered,
     * since no null check is made.
     */
    public void routeNewsMessage(MessageProxy message, String subType) {
        String serverId = message.getValue(FixTags.SERVERID.getTag());
        if (LogUtils.isNotEmpty(serverId)) {
            NewsDetailsRequest newsProcessor;
            if (LogUtils.isSame(subType, "R")) {
                newsProcessor = rolloverNewsProcessor;
            } else {
                newsProcessor = this.newsProcessor;
            }
            if (newsProcessor != null) {
                if (LogUtils.isSame(serverId, newsProcessor.getNewsId())) {
                    newsProcessor.onMessage(message);
                } else {
                    LogUtils.logVerbose("News omitted for serverId:" + serverId +
                            " current serverId:" + newsProcessor.getNewsId() + " subType:" + subType);
                }
            }
        } else {
            unkeyedNewsProcessor.onMessage(message);
        }
    }

    /**
     * True only for type "Z" with subtype P, R or C.
     */
    private static boolean isPromptRequest(String msgType, String subType) {
        return "Z".equals(msgType) && (
                LogUtils.isSame("P", subType) ||
                        LogUtils.isSame("R", subType) ||
                        LogUtils.isSame("C", subType));
    }

    /**
     * Passing null replies to an unkeyed heartbeat; a request id is echoed for keyed ones.
     */
    private static void sendHeartbeatResponse(String serverId) {
        if (LogUtils.isRecording()) logInfo("Got heartbeat request from server - sending response...");
        HeartbeatMessage heartbeat = HeartbeatMessage.createHeartbeatReply(serverId);
        TradingControl.getInstance().sendHeartbeat(heartbeat, null);
    }

    /**
     * onConnected runs first. A competition message then forwards its text as a command.
     * Otherwise: subtype F sends allocation login data. A service name sends authParams with
     * headers, or else the hex authMessage as binary. The AccountFlags bit means timeout. Anything
     * else stores farm, server version and build values before sending authParams or the
     * authMessage.
     */
    public void handleLoginMessage(MessageProxy message) {
        if (messageProcessor != null) {
            messageProcessor.onConnected();
            FixFieldMap fields = message.getFields();
            Boolean competition = FixTags.competition.readValue(fields);
            if (competition != null && competition) {
                String commandMsg = FixTags.text.readString(fields);
                messageProcessor.sendCommand(commandMsg);
            }
            else {
                String authCertHeaders = FixTags.serviceName.readString(fields);
                String authMessage = FixTags.authMessage.readString(fields);
                String authParams = FixTags.authParams.readValue(fields);
                // fromBase64 may yield null, which the flag check below allows for.
                Bitmask flag = Bitmask.fromBase64(FixTags.authDataFlag.readValue(fields));
                Map<String, String> headers = LoginController.parseTokenNames(FixTags.authTokensName.readValue(fields));
                if (LogUtils.areEqual(FixTags.SUBTYPE.readString(fields), "F")) {
                    messageProcessor.sendLogin(new AllocationDataHolder(message));
                } else if (LogUtils.isNotEmpty(authCertHeaders)) {
                    Integer sessionId = FixTags.authSessionId.readValue(fields);
                    String moduleType = FixTags.authParamsExtra.readValue(fields);
                    if (LogUtils.isNotEmpty(authParams)) {
                        messageProcessor.sendMessageWithHeaders(authParams, headers, authCertHeaders, sessionId);
                    } else if (LogUtils.isNotEmpty(authMessage)) {
                        // The hex text is turned into bytes before sending. If both authParams and
                        // authMessage are present, only authParams is sent.
                        byte[] data = ByteCipher.hexToBytes(authMessage);
                        messageProcessor.sendBinaryMessage(authCertHeaders, data, sessionId, moduleType);
                    }
                } else if (flag != null && flag.testBit(AccountFlags.value.intValue())) {
                    messageProcessor.onTimeout();
                } else {
                    String farmName = FixTags.farmName.readValue(fields);
                    if (LogUtils.isNotEmpty(farmName)) {
                        TradingControl.getInstance().setFarmName(farmName);
                        messageProcessor.sendSession(farmName);
                    }
                    // The server version value is stored through setNoop.
                    String noop = FixTags.serverVersion.readValue(fields);
                    if (LogUtils.isNotEmpty(noop)) TradingControl.getInstance().setNoop(noop);

                    String buildRev = FixTags.serverBuildRev.readValue(fields);
                    if (LogUtils.isNotEmpty(buildRev)) TradingControl.getInstance().setServerBuildRev(buildRev);

                    String userName = FixTags.userName.readValue(fields);
                    if (LogUtils.isNotEmpty(userName)) {
                        messageProcessor.sendHeartbeat(userName);
                    }
                    if (LogUtils.isNotEmpty(authParams)) {
                        messageProcessor.sendMessageWithHeaders(authParams, headers, null, null);
                    } else if (LogUtils.isNotEmpty(authMessage)) {
                        byte[] data = ByteCipher.hexToBytes(authMessage);
                        messageProcessor.sendEncrypted(data, TokenEncoding.KSMAG_ENCODED);
                    }
                }
            }
        } else LogUtils.logFailure("no loginProcessor to process LoginMessage");
    }

    /**
     * A NamedCapability with a non-empty name replaces any command registered earlier under that
     * name. For example, registering "r1" then "r2" with name "n" drops "r1" from commands and
     * maps "n" to "r2". StatusHandlers are not stored for keyed replies, but every command also
     * takes a processor slot.
     */
    public void registerCommand(String requestId, CommandListener cmd) {
        String serverId = null;
        if (cmd instanceof NamedCapability) {
            serverId = ((NamedCapability)cmd).getName();
            String existingRequestId = null;
            if (LogUtils.isNotEmpty(serverId)) {
                existingRequestId = requestIdToServerId.remove(serverId);
            }
            if (LogUtils.isNotEmpty(existingRequestId)) {
                commands.remove(existingRequestId);
            }
        }
        if (!(cmd instanceof StatusHandler)) {
            commands.put(requestId, cmd);
            if (LogUtils.isNotEmpty(serverId)) {
                requestIdToServerId.put(serverId, requestId);
            }
        }
        registerProcessor(cmd);
    }

    /**
     * Only the first matching instanceof check applies, and each slot holds one processor, so a
     * later registration of the same kind replaces the earlier one. An OrderStatusListener is kept
     * only if it requests all. News requests go to the rollover, news or unkeyed slot by news id
     * and auto-finish.
     */
    public void registerProcessor(CommandListener listener) {
        if (listener instanceof BatchHandler) {
            portfolioProcessor = (BatchHandler) listener;
        } else if (listener instanceof UPortfolioHandler) {
            uPortfolioProcessor = (UPortfolioHandler) listener;
        } else if (listener instanceof QuoteHandler) {
            // Only the main market data slot is set here; the scanner slot is filled through its
            // own setter.
            marketDataProcessor = (QuoteHandler)listener;
        } else if (listener instanceof RootOrdersCommand) {
            ordersProcessor = (RootOrdersCommand) listener;
        } else if (listener instanceof OrdersCommand) {
            OrdersCommand ordersHandler = (OrdersCommand) listener;
            String account = ordersHandler.getAccount();
            lightOrdersProcessors.put(account, ordersHandler);
        } else if (listener instanceof ExecutionReportAdapter) {
            tradesProcessor = (ExecutionReportAdapter) listener;
        } else if (listener instanceof AlertsHandler) {
            alertsProcessor = (AlertsHandler) listener;
        } else if (listener instanceof AlertDetails) {
            alertDetailsProcessor = (AlertDetails) listener;
        } else if (listener instanceof OrderStatusListener) {
            OrderStatusListener processor = (OrderStatusListener) listener;
            if (processor.getRequestAll()) {
                orderStatusProcessor = processor;
            }
        } else if (listener instanceof MessageDispatcher) {
            bookTraderProcessor = (MessageDispatcher) listener;
        } else if(listener instanceof ClientRequest) {
            ClientRequest commandListener = (ClientRequest) listener;
            HashMap<String, ClientRequest> map = webDrivenCommands.get(commandListener.getToken());
            if (map == null) {
                map = new HashMap<String, ClientRequest>();
                webDrivenCommands.put(commandListener.getToken(), map);
            }
            // Web commands are grouped by token and then session id. Registering the same session
            // id under the same token replaces the earlier entry.
            map.put(commandListener.getSessionId(), commandListener);
        } else if (listener instanceof NewsDetailsRequest) {
            NewsDetailsRequest processor = (NewsDetailsRequest) listener;
            if (LogUtils.isNotEmpty(processor.getNewsId())) {
                if (processor.isAutoFinish()) {
                    rolloverNewsProcessor = processor;
                } else {
                    newsProcessor = processor;
                }
            } else {
                unkeyedNewsProcessor = processor;
            }
        } else if (listener instanceof PdfListenerAdapter) {
            accountSummaryProcessor = (PdfListenerAdapter) listener;
        } else if (listener instanceof TimeSeriesCommand) {
            workingOrdersProcessor = (TimeSeriesCommand) listener;
        } else if (listener instanceof RecentQuotesHandler) {
            contractOrderProcessor = (RecentQuotesHandler) listener;
        } else if (listener instanceof PositionsCommand) {
            accountPortfolioProcessor = (PositionsCommand) listener;
        } else if (listener instanceof PromptHandler) {
            promptProcessor = (PromptHandler) listener;
        }
    }

    /** Registers the command as the processor of its kind of messages, see registerProcessor. */
    public void setCommand(CommandListener command) {
        registerProcessor(command);
    }

    public void unsetCommand(CommandListener command) {
        unregisterProcessor(command);
    }

    /**
     * Drops every registered command and the pending FIX timeout, e.g. when the session ends.
     */
    public void cleanup() {
        cancelFixTimeout();
        commands.clear();
        requestIdToServerId.clear();
        lightOrdersProcessors.clear();
        webDrivenCommands.clear();
    }

    public void removeCommand(String requestId) {
        unregisterCommand(requestId);
    }

    public CommandListener findCommand(Class clazz) {
        return findCommandByClass(clazz);
    }

    public void startFixMessageTimer(String requestId, long ms) {
        startFixTimeout(requestId, ms);
    }

    /**
     * An empty or null request id is ignored rather than passed to the Hashtable, which rejects
     * null keys.
     */
    public void unregisterCommand(String requestId) {
        if (LogUtils.isNotEmpty(requestId)) {
            commands.remove(requestId);
        }
    }

    /**
     * An OrdersCommand with an empty account clears the root orders slot; otherwise its account
     * entry is removed. Kinds not listed here keep their slot until another registration replaces
     * it.
     */
    public void unregisterProcessor(CommandListener listener) {
        if (listener instanceof OrdersCommand) {
            String account = ((OrdersCommand) listener).getAccount();
            if (LogUtils.isEmpty(account)) {
                ordersProcessor = null;
            } else {
                lightOrdersProcessors.remove(account);
            }
        } else if (listener instanceof UPortfolioHandler) {
            uPortfolioProcessor = null;
        } else if (listener instanceof AlertsHandler) {
            alertsProcessor = null;
        } else if (listener instanceof ExecutionReportAdapter) {
            tradesProcessor = null;
        } else if (listener instanceof MessageDispatcher) {
            bookTraderProcessor = null;
        } else if(listener instanceof ClientRequest) {
            ClientRequest commandListener = (ClientRequest) listener;
            HashMap<String, ClientRequest> map = webDrivenCommands.get(commandListener.getToken());
            if (map != null) {
                map.remove(commandListener.getSessionId());
            }
        }
    }

    /**
     * Searches for client request with the specified class in the commands list.
     * @param clazz class to search
     * @return located client request if any, null otherwise
     */
    public CommandListener findCommandByClass(Class clazz) {
        Enumeration<CommandListener> values = commands.elements();
        while (values.hasMoreElements()) {
            CommandListener commandListener = values.nextElement();
            if (clazz.isInstance(commandListener)) return commandListener;
        }
        return null;
    }

    /**
     * Takes over an older dispatcher's state. A live FIX timeout in the source first finishes its
     * command there by timeout, so that command is not carried over. Keyed tables are copied and
     * the source tables cleared. Processor slots are copied by reference, while the web-command
     * map and heartbeat manager become shared instances. The peer must be a Dispatcher or the cast
     * throws.
     */
    @Override
    public void setPeer(BaseDispatcher peer) {
        Dispatcher src = (Dispatcher) peer;
        FixTimeoutTask fixTimeoutTask = src.timeoutManager != null ? src.timeoutManager.fixTimeoutTask : null;
        if (fixTimeoutTask != null && fixTimeoutTask.isAlive()) {
            String requestId = fixTimeoutTask.requestId;
            if (LogUtils.isNotEmpty(requestId)) {
                String msg = String.format("Dispatcher 'Transfer Commands' finishing command with ID=%s by time-out", requestId);
                LogUtils.logValue(msg, true);
                src.timeoutManager.onFixTimeout(requestId);
            }
        }
        Hashtable<String, CommandListener> commands = src.commands;
        for (Enumeration<String> e = commands.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            CommandListener c = commands.get(key);
            this.commands.put(key, c);
        }
        commands.clear();
        Hashtable<String, String> requestIdToServerId = src.requestIdToServerId;
        for (Enumeration<String> e = requestIdToServerId.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            String c = requestIdToServerId.get(key);
            this.requestIdToServerId.put(key, c);
        }
        requestIdToServerId.clear();
        messageProcessor = src.messageProcessor;
        portfolioProcessor = src.portfolioProcessor;
        uPortfolioProcessor = src.uPortfolioProcessor;
        marketDataProcessor = src.marketDataProcessor;
        scannerMarketDataProcessor = src.scannerMarketDataProcessor;
        ordersProcessor = src.ordersProcessor;
        // Merged rather than replaced, so entries already in this dispatcher stay unless the
        // source has the same account.
        lightOrdersProcessors.putAll(src.lightOrdersProcessors);
        tradesProcessor = src.tradesProcessor;
        orderStatusProcessor = src.orderStatusProcessor;
        notifyProcessor = src.notifyProcessor;
        notificationProcessor = src.notificationProcessor;
        sessionEventProcessor = src.sessionEventProcessor;
        if (src.loginProcessor != null) {
            // Going through the setter re-attaches the login processor to this dispatcher.
            setLoginProcessor(src.loginProcessor);
        }
        readOnlyAccessProcessor = src.readOnlyAccessProcessor;
        rolloverProcessor = src.rolloverProcessor;
        alertsProcessor = src.alertsProcessor;
        alertDetailsProcessor = src.alertDetailsProcessor;
        bookTraderProcessor = src.bookTraderProcessor;
        responseHandler = src.responseHandler;
        unkeyedNewsProcessor = src.unkeyedNewsProcessor;
        newsProcessor = src.newsProcessor;
        rolloverNewsProcessor = src.rolloverNewsProcessor;
        accountSummaryProcessor = src.accountSummaryProcessor;
        workingOrdersProcessor = src.workingOrdersProcessor;
        contractOrderProcessor = src.contractOrderProcessor;
        accountPortfolioProcessor = src.accountPortfolioProcessor;
        webDrivenCommands = src.webDrivenCommands;
        // Logged with debugLevel true to record what was carried over.
        logCommandStats(true);
    }

    private static void logInfo(String msg) {
        LogUtils.logMessage(msg);
    }

    private static void logDebug(String msg) {
        LogUtils.logRecord(msg);
    }

    @Override
    public void onEvent(StatusCodeWithFlag status) {
        messageProcessor.sendRequest(status);
    }

    public void startFixTimeout(final String requestId, long ms) {
        timeoutManager.startTimer(requestId, ms);
    }

    /**
     * Groups request ids by listener class. For example, two listeners of one class under ids "1"
     * and "2" produce "ClassName:2 [1, 2]; ". It also resets lastStatTime, which restarts the
     * five-minute interval checked in routeMessage.
     */
    public void logCommandStats(boolean debugLevel) {
        Hashtable<Class, Vector<String>> map = new Hashtable<Class, Vector<String>>();
        for (Enumeration<String> enumeration = commands.keys(); enumeration.hasMoreElements(); ) {
            String key = enumeration.nextElement();
            CommandListener value = commands.get(key);
            Class clazz = value.getClass();
            Vector<String> keys = map.get(clazz);
            if (keys == null) {
                keys = new Vector<String>();
                map.put(clazz, keys);
            }
            keys.addElement(key);
        }
        StringBuilder sb = new StringBuilder("Dispatcher.CommandsMap Stat: ");
        for (Enumeration<Class> enumeration = map.keys(); enumeration.hasMoreElements(); ) {
            Class clazz = enumeration.nextElement();
            Vector<String> keys = map.get(clazz);
            sb.append(clazz.getName()).append(":").append(keys.size()).append(" ").append(keys).append("; ");
        }
        if (!LogUtils.isEmptyMap(lightOrdersProcessors)) {
            sb.append("lightOrdersCommandsMap size=" + lightOrdersProcessors.size());
        }
        LogUtils.logValue(sb.toString(), debugLevel);
        logWebCommandStats(debugLevel);
        lastStatTime = System.currentTimeMillis();
    }

    /**
     * The parameter shadows the static debugEnabled field and is only passed through to logValue.
     */
    private void logWebCommandStats(boolean debugEnabled) {
        Set<String> keys = webDrivenCommands.keySet();
        StringBuilder sb = new StringBuilder("Dispatcher.WebDrivenCommandsMap Stat: ");
        for (String key : keys) {
            sb.append(key).append(":");
            Set<String> sessionKeys = webDrivenCommands.get(key).keySet();
            sb.append(sessionKeys.size()).append(" instances: ");
            for (String sessionKey : sessionKeys) {
                sb.append(sessionKey).append("; ");
            }
        }
        LogUtils.logValue(sb.toString(), debugEnabled);
    }

    /**
     * The list is created on the first add. Order of addition is the order applyFilters consults
     * them.
     */
    public void addFilter(MessageFilter filter) {
        if (filters == null) filters = new ArrayList<MessageFilter>();
        filters.add(filter);
    }

    public void removeFilter(MessageFilter filter) {
        if (filters != null) {
            filters.remove(filter);
            // Nulling the list when it empties keeps routeMessage's null check sufficient to skip
            // filtering.
            if (filters.isEmpty()) {
                filters = null;
            }
        }
    }

    public boolean hasFilter(MessageFilter filter) {
        return filters != null && filters.contains(filter);
    }

    private boolean applyFilters(String msgType, String serverId, MessageProxy message) {
        // Iterates a copy, so a filter may add or remove filters while the message is being
        // filtered.
        for (MessageFilter filter : new ArrayList<MessageFilter>(filters)) {
            Boolean applied = filter.filter(msgType, serverId, message);
            if (applied != null) {
                return applied;
            }
        }
        return false;
    }

    public void processRawFixString(String srcFixString) {
        // Goes through the same secure-session check as received frames, parsing with strict set
        // to false.
        handleText(srcFixString, false);
    }

    public void dispatchMessage(MessageProxy message) {
        // Skips parsing and the secure-session check and routes an already-built message directly.
        handleFixMessage(message);
    }

    @Override
    public void onSecureConnect() {
        // Clears secure mode before notifying the listener, so frames after this point are no
        // longer treated as secure-session frames.
        secureMode.set(false);
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onSecureConnect();
        } else {
            LogUtils.logFailure("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    @Override
    public void onRedirect(String url) {
        LogUtils.logValue(String.format("Dispatcher.onRedirect to \"%s\"", url), true);
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onRedirect(url);
        } else {
            LogUtils.logFailure(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found", url));
        }
    }

    @Override
    public void onSecureConnectError() {
        LogUtils.logFailure("Dispatcher.onSecureConnectError");
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onError(ErrorReason.SECURE_CONNECT_ERROR);
        }
    }

    @Override
    public void onSecureConnectError(CertificateStatus status) {
        LogUtils.logFailure("Dispatcher.onSecureConnectError:" + status);
        ConnectionListener listener = getListener();
        if (listener != null) {
            // NOT_YET_VALID and EXPIRED map to their own error reasons; any other status is
            // reported as a general secure-connect error.
            listener.onError(status == CertificateStatus.NOT_YET_VALID ? ErrorReason.CERTIFICATE_NOT_YET_VALID :
                    status == CertificateStatus.EXPIRED ? ErrorReason.CERTIFICATE_EXPIRED : ErrorReason.SECURE_CONNECT_ERROR);
        }
    }

    /**
     * Static and kept until the next Dispatcher is constructed, which adopts every queued filter.
     * Filters added after that wait for a later dispatcher.
     */
    public static void addPendingListener(MessageFilter listener) {
        if (pendingListeners == null) {
            pendingListeners = new ArrayList<MessageFilter>();
        }
        pendingListeners.add(listener);
    }
}
