/*
 * Runs one client connection. Its background thread opens a socket through a subclass-supplied
 * wrapper, attaches the streams, starts a StreamReader and tells the listener, then polls once a
 * second until the auth finishes or the auth monitor times out; on failure it retries, usually
 * with the next params. Outgoing messages go through send, which wraps them or flags them for
 * secure or SSL profiles and hands them to a sender made on first use, while sendBytes writes raw
 * bytes straight to the socket. setListener is the call that starts the connection thread, and
 * startDispatcher starts processing received data. disconnect and destroy tear the parts down; a
 * DisconnectTask runs once the thread, destroy, reader and dispatcher steps have set flags 1, 2, 4
 * and 8.
 */
package com.connection.connect;

import app.LogUtils;
import com.connection.message.EncryptedField;
import com.connection.message.SecureMessageHeader;
import com.connection.thread.ThreadWithCallback;
import com.connection.util.AppLog;
import com.connection.util.DebugLog;
import com.connection.util.SynchronizedFlags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class Connection {
    /**
     * Do-nothing callback handed to each StreamReader the connection thread creates.
     */
    private static final Callback NO_OP_CALLBACK = new Callback() {
        @Override
        public void invoke() {
        }
    };
    /**
     * Timing log used by send only around getText for body messages, and only while its enabled
     * flag is set.
     */
    public static final DebugLog LOG = new DebugLog("Connection - encrypt: ", false);
    /**
     * Each construction takes the current value as its id and then increments it, so the first
     * Connection gets id 0.
     */
    private static long instanceCount = 0;
    private boolean connected;
    private InputStream inputStream;
    private OutputStream outputStream;
    private StreamReader streamReader;
    private ConnectionListener listener;
    private MessageSender sender;
    private String sessionName;
    /**
     * Passed to each new dispatcher before being incremented, so the constructor's dispatcher gets
     * 0 and the first replacement made by startDispatcher gets 1.
     */
    private long generation;
    /**
     * Once set, by destroy or by a disconnect that updates the listener, the connection thread
     * stops before connecting, send drops messages and no status messages go out.
     */
    private volatile boolean destroyed;
    private ConnectionWrapper wrapper;
    /**
     * Until startDispatcher runs, getDispatcher returns null and stopDispatcher sets flag 8 itself
     * instead of stopping the dispatcher.
     */
    private volatile boolean dispatcherStarted;
    private final long id = instanceCount++;
    /**
     * Guards connected, the sender, the streams, the stream reader, the listener and the handoff
     * of the wrapper in the close methods.
     */
    private final Object lock = new Object();
    private ConnectionParams profile;
    private ConnectionThread connectionThread;
    private final AuthTimeoutMonitor authMonitor;
    /**
     * One buffer per connection, given to every dispatcher it creates and exposed through
     * getQueue.
     */
    private final MessageBuffer queue;
    private BaseDispatcher dispatcher;

    /**
     * Flag 1 comes from the connection thread, 2 from destroy, 4 from the stream reader and 8 from
     * the dispatcher. Each is set directly when that part is absent, otherwise through
     * registerDisconnectTask.
     */
    public static class DisconnectTask extends SynchronizedFlags {
        /**
         * Holds no task, so setting flags on it never runs anything; disconnect passes it, and
         * isValid keeps parts from registering it.
         */
        public static final DisconnectTask NULL_TASK = new DisconnectTask(null);
        private Runnable task;

        public DisconnectTask(Runnable disconnectTask) {
            this.task = disconnectTask;
        }

        @Override
        public void addFlags(long flags) {
            super.addFlags(flags);
            runTask();
        }

        // Runs the task once, after all four stop flags (1, 2, 4, 8) have been set.
        private void runTask() {
            Runnable runnableTask = null;
            // The task is taken and cleared under the lock so that two threads completing the
            // flags at once cannot both run it; it runs after the lock is released.
            synchronized (getLock()) {
                if (hasFlags(15L) && this.task != null) {
                    runnableTask = this.task;
                    this.task = null;
                }
            }
            if (runnableTask != null) {
                runnableTask.run();
            }
        }

        static boolean isValid(DisconnectTask task) {
            return task != null && task != NULL_TASK;
        }
    }

    /**
     * A task to run once the connection is closed, that is when all four stop flags are set.
     */
    public static class CloseCallback extends DisconnectTask {
        public CloseCallback(Runnable task) {
            super(task);
        }
    }

    private class ConnectionThread extends ThreadWithCallback {
        /**
         * Set true when the thread leaves its loop because the auth finished and cleared at the
         * start of each attempt; isReadyToSend reads it through getUser.
         */
        private volatile boolean authAborted;

        public boolean getUser() {
            return this.authAborted;
        }

        public ConnectionThread() {
            // Named from the prefix and the connection id, e.g. CT-3 for connection 3.
            super(Connection.this.getConnectThreadPrefix() + Long.toString(Connection.this.id));
        }

        @Override
        protected void execute() {
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Connection thread started");
            }
            // One ConnectionLogic serves every attempt of this thread, so its attempt count and
            // delays carry over between iterations.
            ConnectionLogic state = Connection.this.newConnectionState();
            int attempt = 0;
            while (isAlive() && isRunning()) {
                // When no reconnect is wanted, the thread still waits, then stops the logic's
                // threads and disconnects with an insufficient-coverage failure, which destroys
                // the connection.
                boolean reconnect = Connection.this.shouldReconnect();
                if (reconnect) {
                    state.onReconnectionAttempt();
                }
                try {
                    waitBeforeReconnect(state, reconnect);
                } catch (InterruptedException e) {
                    AppLog.logWithFlag("Interruped while sleeping between reconnect attempt", true);
                    if (reconnect) {
                        break;
                    }
                }
                if (!reconnect) {
                    state.stopThreads();
                    CommunicationFailure failure = Connection.this.createInsufficientCoverageEvent();
                    Connection.this.disconnect(failure);
                    break;
                }
                String hostAndPort = Connection.this.profile.toString();
                String error;
                boolean finishConnection;
                try {
                    AppLog.logWithFlag("Start connect to " + hostAndPort, true);
                    ConnectionWrapper connectionWrapper = Connection.this.getOrCreateWrapper();
                    // Checked after the wait and before connect, so a destroy that happened in
                    // between ends the attempt before the socket is opened.
                    if (Connection.this.destroyed) {
                        if (AppLog.isDebugEnabled()) {
                            AppLog.info("Connection already destroyed (socket not opened)");
                        }
                        break;
                    }
                    this.authAborted = false;
                    state.resetBackoff();
                    Connection.this.onConnecting(state);
                    // Order matters: the socket is connected, then the streams are taken, then the
                    // reader is built on the input stream that connectStreams just stored.
                    connectionWrapper.connect();
                    connectStreams(connectionWrapper, hostAndPort);
                    // E.g. SR-3-0 for the first attempt of connection 3; the suffix counts this
                    // thread's attempts.
                    String readerName = Connection.this.getStreamReaderPrefix() + Long.toString(Connection.this.id) + "-" + attempt;
                    Connection.this.streamReader = new StreamReader(readerName, Connection.this, Connection.this.inputStream, NO_OP_CALLBACK);
                    Connection.this.streamReader.start();
                    if (AppLog.isDebugEnabled()) {
                        AppLog.info("StreamReader STARTED: " + readerName);
                    }
                    Connection.this.onWrapperReady(connectionWrapper);
                    ConnectionListener currentListener = Connection.this.listener;
                    if (!Connection.this.destroyed && currentListener != null) {
                        currentListener.onConnected(Connection.this.id, Connection.this.profile.isSecureConnect());
                    }
                    // A level-2 activation arms no timer in AuthTimeoutMonitor, so the poll below
                    // enforces the deadline. If the monitor has no positive timeout it never
                    // reports one, and the loop waits for the auth or a stop.
                    Connection.this.authMonitor.activateFromConnectionThread();
                    try {
                        while (isAlive() && isRunning() && !Connection.this.authMonitor.isTimedOut() && !Connection.this.isAuthFinished()) {
                            Thread.sleep(1000L);
                        }
                        // Success: the thread leaves the reconnect loop and ends while the
                        // connection stays open.
                        if (Connection.this.isAuthFinished()) {
                            this.authAborted = true;
                            break;
                        }
                        if (Connection.this.destroyed) {
                            if (AppLog.isDebugEnabled()) {
                                AppLog.info("Auth not finished, connection already destroyed");
                            }
                            break;
                        }
                        error = "Auth not finished in allowed time";
                        // Cleared so the next attempt's level-2 activation is not skipped as
                        // already active.
                        Connection.this.authMonitor.deactivateAll();
                        if (AppLog.isDebugEnabled()) {
                            AppLog.info("Auth not finished in allowed time");
                        }
                    } catch (InterruptedException e) {
                        error = "ConnectionThread interrupted while waiting auth finish : " + e;
                        if (AppLog.isDebugEnabled()) {
                            AppLog.info(error);
                        }
                    }
                    // Timeout and interrupt count as ordinary failures, so the disconnect below
                    // keeps the thread and dispatcher for another attempt.
                    finishConnection = false;
                } catch (InterruptedIOException e) {
                    error = "Socket timeout: " + hostAndPort + ": " + e.getMessage();
                    AppLog.error(error);
                    Connection.this.notifyListenerError(error);
                    finishConnection = false;
                } catch (IOException e) {
                    // Only a FinishConnectionException makes this true. It reaches disconnect as
                    // sendListenerUpdate, which destroys the connection instead of only closing
                    // its streams and wrapper.
                    finishConnection = e instanceof FinishConnectionException;
                    error = "Error on connecting to (finishConnection=" + finishConnection + ") " + hostAndPort + " - "
                            + AppLog.describe(e);
                    AppLog.logError(error, e);
                    Connection.this.notifyListenerError(error);
                }
                // A stopped thread neither disconnects nor advances the params.
                if (!isAlive() || !isRunning()) {
                    AppLog.logWithFlag("connection thread is interrupted - dont try to reconnect anymore", true);
                    break;
                }
                if (error != null) {
                    Connection.this.disconnectOnError(error, finishConnection);
                }
                if (isAlive() && isRunning()) {
                    // A redirected profile is kept for the retry; otherwise the logic supplies the
                    // next params. Clearing the wrapper makes getOrCreateWrapper build a new one.
                    if (!Connection.this.profile.isRedirected()) {
                        Connection.this.profile = state.nextConnectionParams();
                    }
                    Connection.this.wrapper = null;
                }
                attempt++;
            }
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Connection thread finished");
            }
        }

        private void waitBeforeReconnect(ConnectionLogic state, boolean fast) throws InterruptedException {
            // Example: when not fast, an attempt count of 1 gives no wait and a count of 2 waits
            // 10000 ms; the count and delay go to the waitBeforeRetry hook before sleeping.
            int retryReason = state.getAttemptCount();
            // A fast reconnect uses the logic's delay; otherwise the first attempt does not wait
            // and later ones wait 10000 ms.
            long retryTimeout = fast ? state.getNextDelay() : retryReason == 1 ? 0 : 10000;
            if (retryTimeout > 0) {
                Connection.this.waitBeforeRetry(retryReason, state, retryTimeout);
                Thread.sleep(retryTimeout);
            }
        }

        private void connectStreams(ConnectionWrapper wrapper, String hostAndPort) throws IOException {
            // Each step is reported to the listener through the status-message path.
            Connection.this.notifyListenerError("ConnectionWrapper OK: " + wrapper);
            Connection.this.inputStream = wrapper.getInputStream();
            Connection.this.notifyListenerError("inputStream OK: " + String.valueOf(Connection.this.inputStream));
            Connection.this.outputStream = wrapper.getOutputStream();
            Connection.this.notifyListenerError("outputStream OK: " + String.valueOf(Connection.this.outputStream));
            // Set only after both streams were obtained, so a failing getOutputStream leaves the
            // connection marked as not connected.
            Connection.this.connected = true;
            AppLog.logWithFlag("Connected to " + hostAndPort, true);
        }
    }

    protected abstract String getLoginName();

    protected abstract com.connection.connect.AuthTimeoutMonitor newAuthMonitor();

    protected abstract BaseDispatcher newDispatcher(long connectionId, long generation, MessageBuffer messageBuffer, ConnectionParams connectionParams);

    protected abstract ConnectionLogic newConnectionState();

    protected abstract MessageSender newSender();

    protected abstract ConnectionWrapper newWrapper();

    protected abstract void onConnecting(ConnectionLogic connectionState);

    protected abstract void onSend(Message2 msg);

    protected abstract void onWrapperReady(ConnectionWrapper wrapper);

    protected abstract boolean isAuthFinished();

    protected abstract boolean isLoggingOut();

    protected abstract boolean shouldReconnect();

    protected abstract void waitBeforeRetry(int retryReason, ConnectionLogic state, long delay);

    public Connection(ConnectionParams profile, Connection previous) {
        // The thread is created here but only started by setListener. The dispatcher is built at
        // once and takes state from the previous connection's dispatcher when there is one.
        this.profile = profile;
        this.connectionThread = new ConnectionThread();
        this.authMonitor = newAuthMonitor();
        this.queue = new MessageBuffer();
        this.dispatcher = initDispatcher(previous);
    }

    public MessageBuffer getQueue() {
        return this.queue;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public AuthTimeoutMonitor getAuthMonitor() {
        return this.authMonitor;
    }

    /**
     * The monitor that ends a login whose auth does not finish in time; it is suspended while the
     * user answers a prompt.
     */
    public AuthTimeoutMonitor watchdog() {
        return this.authMonitor;
    }

    public ConnectionParams getProfile() {
        return this.profile;
    }

    public ConnectionWrapper getWrapper() {
        return this.wrapper;
    }

    public BaseDispatcher getDispatcher() {
        // Null until startDispatcher has run, even though a dispatcher exists from construction.
        return this.dispatcherStarted ? this.dispatcher : null;
    }

    protected long getId() {
        return this.id;
    }

    protected String getSessionName() {
        return this.sessionName;
    }

    protected String getStreamReaderPrefix() {
        return "SR-";
    }

    protected String getConnectThreadPrefix() {
        return "CT-";
    }

    protected abstract String getSessionKey();

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionId(String sessionId) {
        setSessionName(sessionId);
    }

    private BaseDispatcher initDispatcher(Connection previous) {
        BaseDispatcher newDispatcher = newDispatcher(this.id, this.generation, this.queue, this.profile);
        // The new dispatcher inherits from the given connection's dispatcher; startDispatcher
        // passes this connection to replace a stopped one.
        if (previous != null && previous.dispatcher != null) {
            newDispatcher.inheritFrom(previous.dispatcher);
        }
        this.generation++;
        return newDispatcher;
    }

    /** Messages queued on the sender and not written yet. */
    public int pendingOutbound() {
        synchronized (this.lock) {
            // 0 when no sender was created yet or stopSender has detached it.
            return this.sender != null ? this.sender.pendingCount() : 0;
        }
    }

    public void send(Message2 message) {
        MessageSender currentSender = null;
        // On a secure profile a logged message becomes a SecureMessageHeader and any other body
        // message an EncryptedField. Each holds the dispatcher's encoding of the text, plus an
        // encrypted copy only when the message asks for encryption. On a plain SSL profile a body
        // message is only flagged encrypted.
        if (this.profile.isSecureConnect()) {
            if (message.isLogged()) {
                String text = message.getText();
                message = new SecureMessageHeader(this.dispatcher.getCryptoHandler().getEncoder().encode(text), message.isEncrypted() ? message.encrypt(text) : null);
            } else if (message.hasBody()) {
                if (LOG.enabled) {
                    LOG.startTimer();
                }
                String text = message.getText();
                if (LOG.enabled) {
                    LOG.stopTimer();
                }
                if (LOG.enabled) {
                    AppLog.logWithFlag(LOG.getReport(), true);
                }
                message = new EncryptedField(this.dispatcher.getCryptoHandler().getEncoder().encode(text), message.isEncrypted() ? message.encrypt(text) : null);
            }
        } else if (message.hasBody() && this.profile.isSsl()) {
            message.setEncrypted(true);
        }
        Message2 messageToSend;
        synchronized (this.lock) {
            // Messages sent while disconnected or destroyed are dropped after a debug log; the
            // sender is created and started on the first send that finds the connection up.
            if (this.connected && !this.destroyed) {
                if (this.sender == null) {
                    this.sender = newSender();
                    this.sender.start();
                }
                // onSend runs under the lock, while the enqueue happens after the lock is
                // released.
                onSend(message);
                currentSender = this.sender;
                messageToSend = message;
            } else {
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("unable to send message: not connected; " + message);
                }
                messageToSend = null;
            }
        }
        if (messageToSend != null && currentSender != null) {
            currentSender.enqueue(message);
        }
    }

    public void setListener(ConnectionListener listener) {
        // Setting the listener also hands it to the dispatcher and starts the connection thread,
        // so this call begins connecting.
        synchronized (this.lock) {
            this.listener = listener;
            this.dispatcher.setListener(listener);
            this.connectionThread.start();
        }
    }

    protected boolean isReadyToSend() {
        synchronized (this.lock) {
            // True only when the profile is redirected and the thread has not recorded a finished
            // auth; logout uses it to pick failure code 4 over 1.
            boolean authDone = this.connectionThread != null && this.connectionThread.getUser();
            boolean redirected = this.profile != null && this.profile.isRedirected();
            return !authDone && redirected;
        }
    }

    /**
     * Holds this object's monitor; the wait(2000) in stopSender uses the same monitor and releases
     * it while waiting.
     */
    public synchronized void disconnect(CommunicationFailure communicationFailure) {
        disconnect(communicationFailure, true);
    }

    protected void disconnect(CommunicationFailure communicationFailure, boolean sendListenerUpdate) {
        // NULL_TASK: a disconnect has no callback to run.
        DisconnectTask disconnectTask = DisconnectTask.NULL_TASK;
        ConnectionListener currentListener;
        ConnectionParams oldParams;
        // The sender is stopped first: a logout's flush sends what is queued (the logout itself)
        // while the connection still counts as connected.
        stopSender();
        synchronized (this.lock) {
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Connection.disconnect [" + Long.toString(this.id) + "] [" + sendListenerUpdate + "]" + communicationFailure);
            }
            // A disconnect that follows a destroying one returns here, after the sender was
            // already stopped above.
            if (this.destroyed) {
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Already destroyed");
                }
                return;
            }
            // The listener is captured before it may be cleared, so it can still be told about
            // this disconnect at the end.
            currentListener = this.listener;
            oldParams = this.profile;
            // With sendListenerUpdate false only the IO is closed and the listener, thread and
            // dispatcher stay for a reconnect; with true the connection is destroyed for good.
            if (sendListenerUpdate) {
                this.listener = null;
            }
            this.connected = false;
            this.sessionName = null;
            if (sendListenerUpdate) {
                this.destroyed = true;
            }
        }
        // Order: reader, input, output, wrapper, then thread and dispatcher. Each close method
        // detaches its object under the lock and closes it outside the lock.
        stopStreamReader(disconnectTask);
        closeInputStream();
        closeOutputStream();
        closeWrapper();
        if (sendListenerUpdate) {
            stopConnectionThread(disconnectTask);
            stopDispatcher(disconnectTask);
        }
        // Only failures marked for the user are reported; missing params are filled with the
        // profile in effect when disconnect began.
        if (currentListener != null && communicationFailure.isNotifyUser()) {
            if (communicationFailure.getParams() == null) {
                communicationFailure.setParams(oldParams);
            }
            currentListener.onDisconnected(communicationFailure, this);
        }
    }

    public boolean sendBytes(byte[] bytes, String logMessage, boolean log) {
        boolean isConnectionOK;
        String error;
        synchronized (this.lock) {
            // Write and flush happen under the lock, so byte arrays from concurrent sendBytes
            // calls are not interleaved.
            isConnectionOK = this.connected && this.outputStream != null;
            if (isConnectionOK) {
                try {
                    this.outputStream.write(bytes);
                    this.outputStream.flush();
                    if (log) {
                        AppLog.logWithFlag(LogUtils.verbose ? LogUtils.formatMessage(logMessage) : logMessage, true);
                    }
                    return true;
                } catch (Exception e) {
                    error = AppLog.describe(e);
                    AppLog.logError("unable to send message: " + error, e);
                }
            } else {
                error = null;
            }
        }
        // After the lock is released, a write failure logs out with the error text and a missing
        // connection disconnects with a createSilent failure; both cases return false.
        if (error != null) {
            logout(error);
        } else if (!isConnectionOK) {
            AppLog.error("Unable send bytes - not connected (connected=" + String.valueOf(this.connected) + ", destroyed=" + String.valueOf(this.destroyed) + ")");
            disconnect(CommunicationFailure.createSilent(null, "Unable send bytes - not connected"));
        }
        return false;
    }

    private void stopSender() {
        MessageSender s = null;
        synchronized (this.lock) {
            // Detached under the lock so only one caller gets this sender to stop.
            s = this.sender;
            this.sender = null;
        }
        if (s != null && s.isAlive()) {
            // While logging out, the sender flushes and stops and this thread waits up to 2000 ms
            // on this object's monitor, ending early only on a notify; otherwise the sender is
            // just interrupted.
            if (isLoggingOut()) {
                s.flushAndStop();
                try {
                    // waits on this connection's monitor (also when the connection is closed
                    // outside the synchronized disconnect overload)
                    synchronized (this) {
                        wait(2000);
                    }
                } catch (InterruptedException e) {
                    AppLog.logWithFlag("Wait on flush and die interrupted", true);
                }
            } else {
                s.interrupt();
            }
        }
    }

    private ConnectionWrapper getOrCreateWrapper() {
        // Not locked; only the connection thread creates wrappers.
        if (this.wrapper == null) {
            this.wrapper = newWrapper();
        }
        return this.wrapper;
    }

    private void stopStreamReader(DisconnectTask disconnectTask) {
        StreamReader sr;
        synchronized (this.lock) {
            sr = this.streamReader;
            this.streamReader = null;
        }
        if (sr != null) {
            // A real task is registered for flag 4 and a live reader is interrupted; with no
            // reader the flag is set at once so the task is not held back.
            if (DisconnectTask.isValid(disconnectTask)) {
                sr.registerDisconnectTask(disconnectTask, 4);
            }
            if (sr.isAlive()) {
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Started to interrupt StreamReader.");
                }
                sr.interrupt();
                return;
            }
            return;
        }
        disconnectTask.addFlags(4);
    }

    private void closeInputStream() {
        InputStream inp = null;
        synchronized (this.lock) {
            inp = this.inputStream;
            this.inputStream = null;
        }
        // Close errors are logged, not thrown, so disconnect and destroy go on to their next step.
        if (inp != null) {
            try {
                inp.close();
            } catch (Exception e) {
                AppLog.logError("Error closing input stream - " + e, e);
            }
        }
    }

    private void closeWrapper() {
        ConnectionWrapper w = null;
        synchronized (this.lock) {
            w = this.wrapper;
            this.wrapper = null;
        }
        if (w != null) {
            try {
                w.close();
            } catch (Exception e) {
                AppLog.logError("Error closing connection wrapper - " + e, e);
            }
        }
    }

    private void closeOutputStream() {
        OutputStream outp = null;
        synchronized (this.lock) {
            outp = this.outputStream;
            this.outputStream = null;
        }
        if (outp != null) {
            try {
                outp.close();
            } catch (Exception e) {
                AppLog.logError("Error closing output stream - " + e, e);
            }
        }
    }

    private void notifyListenerError(String message) {
        // The listener is read once so the check and the call use the same object; nothing is sent
        // after destroy.
        ConnectionListener l = this.listener;
        if (!this.destroyed && l != null) {
            l.onStatusMessage(message);
        }
    }

    public void destroy(DisconnectTask disconnectTask) {
        // destroyed is set first so that the connection thread's checks stop it; then thread,
        // reader and sender are stopped, the connection is marked down, the streams are closed and
        // the dispatcher is stopped.
        try {
            AppLog.logWithFlag("Connection destroyed [" + Long.toString(this.id) + "]", true);
            this.destroyed = true;
            stopConnectionThread(disconnectTask);
            stopStreamReader(disconnectTask);
            stopSender();
            synchronized (this.lock) {
                this.connected = false;
            }
            closeInputStream();
            closeOutputStream();
            stopDispatcher(disconnectTask);
        } finally {
            // Flag 2 is set even if a step throws, so the task can still run once the other parts
            // finish.
            if (disconnectTask != null) {
                disconnectTask.addFlags(2);
            }
        }
    }

    /**
     * Closes the connection for good; the callback runs when every part has stopped.
     */
    public void close(CloseCallback callback) {
        destroy(callback);
    }

    private void stopConnectionThread(DisconnectTask disconnectTask) {
        ConnectionThread thread;
        synchronized (this.lock) {
            thread = this.connectionThread;
        }
        if (thread != null) {
            // A real task is registered for flag 1, then a live thread is interrupted.
            if (DisconnectTask.isValid(disconnectTask)) {
                thread.registerDisconnectTask(disconnectTask, 1);
            }
        } else {
            disconnectTask.addFlags(1);
        }
        if (thread != null && thread.isAlive()) {
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Interrupting connection thread");
            }
            thread.interrupt();
        }
    }

    public void startDispatcher() {
        synchronized (this.lock) {
            AppLog.logWithFlag("Connection [" + this.id + "] starting dispatcher", true);
            BaseDispatcher newDispatcher = this.dispatcher;
            // A dispatcher that was started and has since stopped is replaced by a fresh one that
            // inherits from it and takes the next generation; a never-started one is launched as
            // it is.
            if (this.dispatcherStarted && newDispatcher != null && (!newDispatcher.isAlive() || !newDispatcher.isRunning())) {
                newDispatcher = initDispatcher(this);
                this.dispatcher = newDispatcher;
            }
            this.dispatcherStarted = true;
            // Launches only when the dispatcher is neither alive nor running, so calling again
            // while it runs does nothing more.
            if (!newDispatcher.isAlive() && !newDispatcher.isRunning()) {
                newDispatcher.launch();
            }
        }
    }

    /**
     * Starts processing the received data.
     */
    public void startReading() {
        startDispatcher();
    }

    private void stopDispatcher(DisconnectTask disconnectTask) {
        // Without a started dispatcher flag 8 is set directly; otherwise the task is registered
        // for 8 and the dispatcher is shut down and interrupted.
        BaseDispatcher d = this.dispatcher;
        if (d == null || !this.dispatcherStarted) {
            if (disconnectTask != null) {
                disconnectTask.addFlags(8);
            }
        } else {
            d.registerDisconnectTask(disconnectTask, 8);
            d.shutdown();
            d.interrupt();
        }
    }

    protected CommunicationFailure createInsufficientCoverageEvent() {
        // Used by the connection thread when shouldReconnect is false.
        return new CommunicationFailure(getProfile(), getSessionKey(), "Not sufficient coverage", 1, true, true);
    }

    public void disconnectWithMessage(String str) {
        disconnect(CommunicationFailure.createForced(getProfile(), str, 1, getSessionKey()));
    }

    public void logout(String details) {
        // Outside a logout the failure code is 4 when isReadyToSend holds, else 1; during a logout
        // the failure says the logout is in progress. Either way it is marked user-initiated and
        // goes through the destroying disconnect.
        disconnect((!isLoggingOut() ? CommunicationFailure.createFailure(getProfile(), details, isReadyToSend() ? 4 : 1, getLoginName()) : new CommunicationFailure(getProfile(), details, "Logout sent in progress", 0, false, true)).markUserInitiated());
    }

    public void pause() {
        // Goes through the one-argument disconnect, so a pause destroys the connection like any
        // full disconnect.
        disconnect(CommunicationFailure.createFailure(getProfile(), "PAUSE", 5, getLoginName()).markUserInitiated());
    }

    protected void disconnectOnError(String details, boolean ioLayer) {
        ConnectionParams currentProfile = getProfile();
        // Redirected profiles use code 4 and others 5; ioLayer decides whether the connection is
        // destroyed or only its IO is closed.
        disconnect(CommunicationFailure.createFailure(currentProfile, details, currentProfile.isRedirected() ? 4 : 5, getLoginName()), ioLayer);
    }

    public static class FinishConnectionException extends IOException {
        /**
         * Held in its own field; getMessage and toString are built from it, prefixed with this
         * class's simple name.
         */
        private final Exception cause;

        public FinishConnectionException(Exception exception) {
            this.cause = exception;
        }

        @Override
        public String getMessage() {
            return FinishConnectionException.class.getSimpleName() + ": " + this.cause.getMessage();
        }

        @Override
        public String toString() {
            return FinishConnectionException.class.getSimpleName() + ": " + this.cause.toString();
        }
    }

    public interface Callback {
        /**
         * Implemented by NO_OP_CALLBACK, the callback handed to each StreamReader.
         */
        void invoke();
    }
}
