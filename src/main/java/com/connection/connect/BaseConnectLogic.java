/*
 * Chooses which server host and port the client connects to next, and keeps the reconnection state
 * between attempts. For each product type a host list is built from probed gateway names, plus
 * "_hb" variants when hot backup is allowed; the first candidate is doubled and the first two
 * candidates are interleaved with the rest. An index into that list, a sticky-attempt counter and
 * a ConnectBackoff then decide the next ConnectionParams and the wait before it. Lifecycle
 * callbacks (onLogin, onLogout, onRedirection, onReconnectionAttempt) reset or advance that state,
 * while subclasses supply storage, user-type mapping and SSL policy through abstract methods.
 * Background threads share m_gatewaysByType and m_hostList: HostResolver drops gateway names that
 * fail to resolve to a valid address, and HostPingTask then probes the remaining PROD gateways and
 * reports the unreachable ones. getInstance serves a single static instance, which is a do-nothing
 * logic until setInstance replaces it.
 */
package com.connection.connect;

import app.LogUtils;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.StatusCode;
import com.connection.thread.DumpableThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class BaseConnectLogic implements ConnectionLogic {
    /**
     * Default served by getInstance until setInstance runs. It yields null from both params
     * getters, zero delays, backoff level -1 and an attempt count of 1.
     */
    private static final ConnectionLogic NO_OP_LOGIC = new ConnectionLogic() {
        @Override
        public ConnectionParams nextConnectionParams() {
            return null;
        }

        @Override
        public void retryLastHost() {
            // NOOP
        }

        @Override
        public long getNextDelay() {
            return 0;
        }

        @Override
        public void resetBackoff() {
            // NOOP
        }

        @Override
        public void nextAttempt() {
            //NOOP
        }

        @Override
        public ConnectionParams getConnectionParams(final ProductType userType, final String hostString, final boolean flush) {
            return null;
        }

        @Override
        public long getBackoffTime() {
            return 0;
        }

        @Override
        public void stopThreads() {
            // NOOP
        }

        @Override
        public void startResolver() {
            // NOOP
        }

        @Override
        public void onLogin() {
            // NOOP
        }

        @Override
        public void onLogout() {
            // NOOP
        }

        @Override
        public void onRedirection(final String redirectHostPort) {
            // NOOP
        }

        @Override
        public void onRedirectionFailed() {
            // NOOP
        }

        @Override
        public void onReconnectionAttempt() {
            // NOOP
        }

        @Override
        public void onHostFailure(final String host, final String port, final long delayMS) {
            // NOOP
        }

        @Override
        public void setCoverage(final boolean coverage) {
        }

        @Override
        public int getBackoffLevel() {
            return -1;
        }

        @Override
        public void onNSAuthorizationStart() {
            //NOOP
        }

        @Override
        public int getAttemptCount() {
            return 1;
        }

        @Override
        public void logState() {
            AppLog.info("Default connection logic in use");
        }
    };
    private static final String PING_HOST = "HB Ping";
    private static final String REDIRECT_HOST_CONFIG = "REDIRECT_HOST_FOR_PAID";
    private static final String REDIRECT_FREE_HOST_CONFIG = "REDIRECT_HOST_FOR_FREE";
    private static final String REDIRECT_DEMO_HOST_CONFIG = "REDIRECT_HOST_FOR_DEMO";
    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000 = 86,400,000). isPingNeeded requires at least
     * this much time since the last ping.
     */
    private static final long DNS_REFRESH_PERIOD = 24 * 60 * 60 * 1000;
    /**
     * Value onNSAuthorizationStart loads into m_stickyAttempts. selectNextParams decrements it
     * once per call, so from 5 the index stays put for four calls and advances on the fifth.
     */
    private static final int MAX_STICKY_ATTEMPTS = 5;

    /**
     * Maps a lowercase alias, written after '@' in a host string, to a host:port. parseHostString
     * trims and lowercases the text before the lookup, so keys must stay lowercase.
     */
    private static final Map<String, String> HOST_ALIASES = new HashMap<String, String>();
    /**
     * Selectable server choices as (host string, label) pairs. Test entries use the name@alias
     * form that parseHostString splits on '@'; all three lists are unmodifiable.
     */
    public static final List<ServerOption> PRIMARY_SERVERS;
    public static final List<ServerOption> CLUSTER_SERVERS;
    public static final List<ServerOption> TEST_SERVERS;

    static {
        HOST_ALIASES.put("int.tln", "192.168.228.4:4000");
        HOST_ALIASES.put("int.bud", "203.0.113.10:4000");

        final List<ServerOption> primaryServers = new ArrayList<ServerOption>();
        primaryServers.add(new ServerOption("", "Production (leave empty)"));
        primaryServers.add(new ServerOption("iserver2", "Beta (iserver2)"));
        PRIMARY_SERVERS = Collections.unmodifiableList(primaryServers);

        final List<ServerOption> clusterServers = new ArrayList<ServerOption>();
        clusterServers.add(new ServerOption("iserver-sp", "iserver-sp"));
        clusterServers.add(new ServerOption("iserver-dg", "iserver-dg"));
        clusterServers.add(new ServerOption("iserver-av", "iserver-av"));
        clusterServers.add(new ServerOption("iserver-nyc4", "iserver-nyc4"));
        CLUSTER_SERVERS = Collections.unmodifiableList(clusterServers);

        final List<ServerOption> testServers = new ArrayList<ServerOption>();
        testServers.add(new ServerOption("iserver@10.0.2.2:7778", "Local"));
        testServers.add(new ServerOption("iserver@int.tln", "Tallinn PROD"));
        testServers.add(new ServerOption("iserver-qa@int.tln", "Tallinn QA"));
        testServers.add(new ServerOption("iserver-nightly@int.tln", "Tallinn Nightly"));
        testServers.add(new ServerOption("iserver@int.bud", "Budapest PROD"));
        testServers.add(new ServerOption("iserver-qa@int.bud", "Budapest QA"));
        testServers.add(new ServerOption("iserver-nightly@int.bud", "Budapest Nightly"));
        testServers.add(new ServerOption("iserver@10.0.2.2:7780", "Local custom"));
        TEST_SERVERS = Collections.unmodifiableList(testServers);
    }

    /**
     * Starts as NO_OP_LOGIC and is replaced by setInstance.
     */
    private static ConnectionLogic current = NO_OP_LOGIC;

    /**
     * Default product-type table. Each entry pairs a type with the config key of its stored
     * redirect host and with the fallback host from ConnectionParams; probeGateways walks whatever
     * getProbedHostConfigs returns.
     */
    protected static final ProbedHostConfig PROBED_HOSTS[] = new ProbedHostConfig[]{new ProbedHostConfig(ProductType.PROD, REDIRECT_HOST_CONFIG,
                                                                                                        ConnectionParams.primaryParams.getHost()),
                                                                                    new ProbedHostConfig(ProductType.DEMO, REDIRECT_DEMO_HOST_CONFIG,
                                                                                                         ConnectionParams.tertiaryParams.getHost()),
                                                                                    new ProbedHostConfig(ProductType.FREE_QUOTES, REDIRECT_FREE_HOST_CONFIG,
                                                                                                         ConnectionParams.secondaryParams.getHost())};
    /**
     * Background threads started by startResolver and maybeStartPing. m_pingThread is cleared by
     * the ping task itself and by onLogout, while m_resolverThread is only ever replaced.
     */
    private DumpableThread m_resolverThread;
    private DumpableThread m_pingThread;
    /**
     * Per product type, the gateway names from probeGateways. HostResolver later writes its
     * filtered lists back into this same map, and getPingHosts reads its PROD entry.
     */
    private Map<ProductType, List<String>> m_gatewaysByType;
    /**
     * Cached attempt order for m_userType, built by buildHostList; null means createParams
     * rebuilds it. When the list is not empty, indices 0 and 1 hold the same first candidate.
     */
    private List<String> m_hostList;
    /**
     * Position in m_hostList of the host in use. createParams wraps a value past the end to 1,
     * while nextAttempt wraps it to 0.
     */
    private int m_currentIndex;
    private ProductType m_userType;
    private ConnectionParams m_connectionParams;
    private String m_host;
    /**
     * Host:port from the text after '@', after alias lookup, or from a whole host:port string.
     * When set, buildHostList uses only this value.
     */
    private String m_hostOverride;
    /**
     * Host and port of the host last logged in to. buildHostList moves matching candidates to the
     * head of the list.
     */
    private StatusCode m_lastHostPort;
    /**
     * Guards m_pingThread, m_resolverThread and m_resolveFinished whenever a thread is started or
     * finishes.
     */
    private final Object m_pingLock = new Object();
    /**
     * Monitor for m_coverageEnabled. HostResolver waits on it while coverage is off, and
     * setCoverage notifies when coverage returns.
     */
    private final Object m_connectLock = new Object();
    /**
     * onLogin notifies this monitor.
     */
    private final Object m_loginLock = new Object();
    private boolean m_coverageEnabled = false;
    /**
     * False while a HostResolver started by startResolver is still running; maybeStartPing starts
     * nothing until it is true.
     */
    private boolean m_resolveFinished = true;
    private boolean m_hotBackupAllowed;
    /**
     * Calls left on the current index before selectNextParams advances it. A value of 0 means the
     * index moves on every call.
     */
    private int m_stickyAttempts = 0;
    /**
     * Counts reconnection rounds. selectNextParams raises it when stepping away from the first
     * host; logout, a user-type change and onReconnectionAttempt reset it.
     */
    private final ConnectBackoff m_reconnectBackoff;

    /**
     * Time of the last onLogin, otherwise 0. onReconnectionAttempt acts only while it is non-zero,
     * and clears it.
     */
    private long m_lastLoginTime = 0;
    /**
     * Attempt number reported by getAttemptCount. It is 1 after login, logout or a user-type
     * change, and is raised by nextAttempt and by caller-driven steps.
     */
    private int m_attemptNo = 1;
    /**
     * True once selectStartIndex has applied the stored last host. saveLastConnectedHost clears
     * it, so the next non-silent lookup applies the newly saved host.
     */
    private boolean m_lastLoginHostSaved = false;

    protected BaseConnectLogic(final boolean hotBackupAllowed, final boolean coverage) {
        m_host = getDefaultHost();
        m_hotBackupAllowed = hotBackupAllowed;
        m_coverageEnabled = coverage;
        // Backoff logging follows the subclass debug switch, read through the outer instance at
        // each call.
        m_reconnectBackoff = new ConnectBackoff() {
            @Override
            protected boolean isLoggingEnabled() {
                return BaseConnectLogic.this.isDebugEnabled();
            }
        };
    }

    @Override
    public int getAttemptCount() {
        return m_attemptNo;
    }

    protected boolean isHotBackupAllowed() {
        return m_hotBackupAllowed;
    }

    /**
     * Used as the name of the ping thread.
     */
    protected String getPingMessage() {
        return PING_HOST;
    }

    /**
     * Label used when the host string names none.
     */
    protected String getDefaultHost() {
        return "iserver";
    }

    public static ConnectionLogic getInstance() {
        return current;
    }

    /**
     * Replaces the instance that getInstance returns to all callers.
     */
    protected static void setInstance(final BaseConnectLogic instance) {
        current = instance;
    }

    /**
     * For each probed config, a stored redirect host wins over the default. getHostForUser then
     * maps it for the type, and expandHostVariants adds the hot-backup name when allowed. A later
     * config with the same type overwrites the earlier entry.
     */
    protected Map<ProductType, List<String>> probeGateways() {
        // Gateways for PROD, DEMO and free are looked up based on default host and stored redirection config
        final Map<ProductType, List<String>> gateways = new HashMap<ProductType, List<String>>();
        for (final ProbedHostConfig hostConfig : getProbedHostConfigs()) {
            final ProductType userType = hostConfig.m_userType;
            String candidateHost = getStoredHost(hostConfig.m_redirectionConfigKey);
            if (candidateHost == null) {
                candidateHost = hostConfig.m_defaultHost;
            }
            candidateHost = getHostForUser(candidateHost, userType);
            gateways.put(userType, expandHostVariants(candidateHost, isHotBackupAllowed()));
        }
        return gateways;
    }

    /**
     * Looks up one name through InetAddress.getByName. The endpoint carries the resolved name, the
     * raw address bytes and port 0; an unknown host is logged and yields null.
     */
    protected HostEndpoint resolveHost(final String host) {
        InetAddress address;
        HostEndpoint addressEndpoint = null;
        try {
            address = InetAddress.getByName(host);
            if (address != null) {
                addressEndpoint = new HostEndpoint(address.getHostName(), address.getAddress(), 0);
            }
        } catch (final UnknownHostException uhe) {
            AppLog.logWithFlag("Host not found(ex):" + host, true);
        }
        return addressEndpoint;
    }

    /**
     * Swaps only the known port pairs, 4000/4001 and 15000/15001, to match the SSL flag. Any other
     * port comes back unchanged: SSL with 4000 gives 4001, while SSL with 8080 gives 8080.
     */
    public static int adjustPort(final ConnectionParams params) {
        int port = params.getPort();
        final boolean ssl = params.isSsl();
        if (ssl) {
            if (port == 4000) {
                port = 4001;
                AppLog.error("port mismatch: changed to SSL port");
            } else if (port == 15000) {
                port = 15001;
                AppLog.error("port mismatch: changed to QA-SSL port");
            }
        } else if (!ssl){
            if (port == 4001) {
                port = 4000;
                AppLog.error("port mismatch: changed to non-SSL port");
            } else if (port == 15001) {
                port = 15000;
                AppLog.error("port mismatch: changed to QA-non-SSL port");
            }
        }
        return port;
    }

    @Override
    public void nextAttempt() {
        m_attemptNo++;
        // An index that selectNextParams moved past the end restarts at 0 here; left as is,
        // createParams would wrap it to 1 instead.
        if (m_hostList != null && m_currentIndex >= m_hostList.size()) {
            m_currentIndex = 0; // start all over again
        }
    }

    @Override
    public void setCoverage(final boolean coverage) {
        // Runs under the connect lock so that a HostResolver waiting for coverage sees the new
        // value. Only turning coverage on wakes it.
        synchronized (m_connectLock) {
            m_coverageEnabled = coverage;
            AppLog.logWithFlag("ConnectionLogic:coverage=" + m_coverageEnabled, true);
            if (m_coverageEnabled) {
                m_connectLock.notifyAll();
            }
        }
    }

    @Override
    public long getNextDelay() {
        final long waitTime;
        // redirection is immediate
        if (m_connectionParams != null && m_connectionParams.isRedirected()) {
            waitTime = 0;
        } else {
            // The wait depends on the count pickHostIndex returns for the current index, skipping
            // the first host once the backoff attempt is above 1. For example, list
            // [A,A,B,A,C,B,D] at index 2 gives a count of 2.
            final int nextIndex = pickHostIndex(m_hostList, m_currentIndex, m_reconnectBackoff.getAttempt() > 1);
            waitTime = m_reconnectBackoff.getWaitTime(nextIndex);
        }
        return waitTime;
    }

    @Override
    public void resetBackoff() {
        m_reconnectBackoff.markSocketOpen();
    }

    @Override
    public ConnectionParams nextConnectionParams() {
        // A caller-driven step: it counts an attempt and advances the host index.
        return selectNextParams(true);
    }

    @Override
    public ConnectionParams getConnectionParams(final ProductType userType, final String hostString, final boolean nextHost) {
        final ConnectionParams nextParams;
        // With nextHost set, the params are built silently. m_currentIndex, the last-host flag and
        // m_connectionParams stay as they are, though a missing host list is built and cached.
        if (nextHost) {
            final String previousOverride = m_hostOverride;
            parseHostString(hostString);
            // A changed host setting makes the cached host list stale, so it is built anew.
            if (!BaseUtils.equalsOrBothEmpty(previousOverride, m_hostOverride)) {
                m_hostList = null;
            }
            nextParams = createParams(true, userType);
        } else {
            // A different user type starts over: cached params, list, index, attempt number and
            // backoff are cleared, and the host string is parsed again. With the same type,
            // hostString is ignored and the cached params are reused.
            if (userType != m_userType) {
                m_connectionParams = null;
                logParams("user type reset", null);
                m_hostList = null;
                m_currentIndex = 0;
                m_attemptNo = 1;
                m_userType = userType;
                m_reconnectBackoff.resetAttempt();
                parseHostString(hostString);
            }

            if (m_connectionParams == null) {
                m_connectionParams = createParams(false, userType);
            }
            nextParams = m_connectionParams;
        }
        return nextParams;
    }

    @Override
    public void onRedirection(final String redirectHostPort) {
        AppLog.trace("ConnectionLogic.onRedirection() redirectHostPort=" + redirectHostPort);

        // The redirect target is mapped for the current user type and parsed with 4000 as the
        // default port: "gw:4001" keeps 4001 and "gw" gets 4000. The params are marked redirected,
        // so getNextDelay returns 0 for them.
        final String correctedHost = getHostForUser(redirectHostPort, m_userType);
        AppLog.trace(" corrected=" + correctedHost);
        final StatusCode redirectSC = parseDefaultHostPort(correctedHost);
        m_connectionParams = createConnectionParams(m_host,
                                                    redirectSC.getMessage(),
                                                    redirectSC.getCode(),
                                                    true,
                                                    getTimeoutMs(),
                                                    isSslRequired(),
                                                    isSslEnabled());
        logParams("onRedirect", m_connectionParams);

        AppLog.trace("  created new redirect connection params: " + m_connectionParams);
    }

    @Override
    public void onRedirectionFailed() {
        // Drops the redirect params and steps to the next host as a counted attempt.
        logParams("onRedirectionFailed", null);
        m_connectionParams = null;
        nextConnectionParams();
    }

    @Override
    public void onLogin() {
        //Reset as application is in good state
        synchronized (m_loginLock) {
            // Wakes one thread waiting on m_loginLock, if there is one.
            m_loginLock.notify();
        }
        m_attemptNo = 1;
        m_lastLoginTime = System.currentTimeMillis();
        final ConnectionParams params = m_connectionParams;
        logParams("onLogin", params);
        if (params != null) {
            // Save last connected host and refresh host lists
            m_lastHostPort = new StatusCode(params.getPort(), params.getHost());
            saveLastConnectedHost(params);
            // The resolver restarts and the list is rebuilt when the login came through a
            // redirect, or when hot backup is off while isHotBackupPending reports it pending. The
            // flag then becomes true if hot backup was already on or is pending.
            if (params.isRedirected() ||
                (!m_hotBackupAllowed && m_hotBackupAllowed != isHotBackupPending())) {
                m_hotBackupAllowed = !m_hotBackupAllowed && !isHotBackupPending() ? false : true;
                logHotBackup();
                startResolver();
                // Built right after startResolver, so this list uses the freshly probed gateways.
                // If the resolver runs, it rebuilds the list again once it has filtered this type.
                m_hostList = getHostsFor(m_userType);
                m_currentIndex = 0;
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Connected to redirected host");
                }
            }
            maybeStartPing();
        }
    }

    @Override
    public void onLogout() {
        // Returns to a fresh state: default host, no override, no user type and a new backoff. The
        // ping thread is interrupted and dropped, while a running resolver keeps going.
        m_attemptNo = 1;
        m_currentIndex = 0;
        m_connectionParams = null;
        m_hostList = null;
        m_host = getDefaultHost();
        m_hostOverride = null;
        m_userType = null;
        m_lastLoginTime = 0;
        m_lastHostPort = null;
        m_reconnectBackoff.resetAttempt();
        logParams("onLogoutDisconnect", null);
        synchronized (m_pingLock) {
            if (m_pingThread != null) {
                m_pingThread.interrupt();
                m_pingThread = null;
            }
        }
    }

    @Override
    public void onReconnectionAttempt() {
        // Acts only on the first reconnection after a login, since m_lastLoginTime is cleared at
        // the end.
        if (m_lastLoginTime != 0) {
            final List<String> hostList = m_hostList;
            // Simulate iteration
            int index = m_currentIndex;
            // Predicts the backoff attempt and the index the next step would use, wrapping the
            // index to 1 at the end, without changing any state.
            int attemptNo = m_reconnectBackoff.getAttempt();
            attemptNo += 1;
            index += 1;
            if (hostList != null && index >= hostList.size()) {
                index = 1;
            }
            index = pickHostIndex(hostList, index, attemptNo > 1);
            final long delay = m_reconnectBackoff.getNextWaitTime(attemptNo, index);
            // When no wait is predicted, the logic starts over from the top of a rebuilt list with
            // a fresh backoff. Otherwise the last host is forgotten and the index advances without
            // counting a user attempt.
            if (delay == 0) {
                m_reconnectBackoff.resetAttempt();
                m_connectionParams = null;
                m_attemptNo = 1;
                m_hostList = null;
                m_currentIndex = 0;
                logParams("onReconnectionAttempt", null);
                m_connectionParams = nextParams();
            } else {
                m_lastHostPort = null;
                selectNextParams(false);
            }
            m_lastLoginTime = 0;
        }
    }

    @Override
    public int getBackoffLevel() {
        return ConnectBackoff.socketTimeoutFor(m_reconnectBackoff.getAttempt());
    }

    @Override
    public void retryLastHost() {
        // If isHostUsable accepts the current label, the host is kept by saving it; otherwise the
        // logic moves to the next host without counting a user attempt. With no params, nothing
        // happens.
        final ConnectionParams params = m_connectionParams;
        if (params != null) {
            final String host = params.getLabel();
            if (isHostUsable(host)) {
                saveHost(host);
            } else {
                selectNextParams(false);
            }
        }
    }

    @Override
    public void startResolver() {
        // Gateways for PROD, DEMO and free are looked up based on default host and stored redirection config
        m_gatewaysByType = probeGateways();
        // Resolution threads run only with hot backup. Without it the probed lists stay unfiltered
        // and m_resolveFinished keeps its current value.
        if (m_hotBackupAllowed) {
            synchronized (m_pingLock) {
                // The older resolver is interrupted. It can no longer mark completion, because
                // m_resolverThread stops pointing at it.
                if (m_resolverThread != null) {
                    m_resolverThread.interrupt();
                }
                m_resolveFinished = false;
                // The resolver receives m_gatewaysByType itself, so its filtered lists replace the
                // entries here.
                m_resolverThread = new HostResolver(m_gatewaysByType);
                m_resolverThread.start();
            }
        }
    }

    @Override
    public void stopThreads() {
        // Reads each field once. Both threads are interrupted, but the fields keep their
        // references.
        final DumpableThread resolverThread = m_resolverThread;
        final DumpableThread pingThread = m_pingThread;
        if (resolverThread != null && resolverThread.isAlive()) {
            resolverThread.interrupt();
        }
        if (pingThread != null && pingThread.isAlive()) {
            pingThread.interrupt();
        }
    }

    @Override
    public long getBackoffTime() {
        return m_reconnectBackoff.getSocketTimeout();
    }

    /**
     * Advances to the next host. The params for the current index are rebuilt first, non-silently,
     * so the stored last host may still move the index. When those params match the list's first
     * host, which sits at indices 0 and 1, the backoff attempt grows.
     */
    private ConnectionParams selectNextParams(final boolean userRequest) {
        final ConnectionParams oldParams = nextParams();
        if (userRequest) {
            m_attemptNo++;
        }
        if (matchesFirstHost(oldParams)) {
            m_reconnectBackoff.increaseAttempt();
        }

        final boolean atStart = (m_currentIndex == 0);
        final boolean attemptsToSameHost = (m_stickyAttempts > 0);

        AppLog.trace("getNextConnectionParams() m_currentIndex=" + m_currentIndex + ", m_stickyAttempts=" + m_stickyAttempts);

        //Connect several times to the same sticky host before moving on to next
        m_stickyAttempts--;
        // From 0 the counter drops to -1, so the index advances and the counter is reset to 0.
        // From 5 it drops to 4 and the index stays.
        if (m_stickyAttempts <= 0) {
            //move to the next host
            m_currentIndex++;

            m_stickyAttempts = 0;
            AppLog.trace(" increase to next host index " + m_currentIndex);
        } else {
            AppLog.trace(" continue attempts to the same sticky host. More stickyAttempts " + m_stickyAttempts);
        }

        // Taken after the increment because nextParams may still move the index, either by
        // wrapping past the end to 1 or by jumping to the stored last host; indexChanged records
        // that.
        final int previousIndex = m_currentIndex;
        m_connectionParams = nextParams();

        final boolean indexChanged = (m_currentIndex != previousIndex);
        // Compared by host only, so a port change alone does not count as a change.
        final boolean hostChanged = (oldParams != null &&
                                     !oldParams.getHost().equals(m_connectionParams.getHost()));
        AppLog.trace(" connectionParams: " + m_connectionParams + ", hostChanged=" + hostChanged);

        //Do not repeat attempts to the very first host with the same sticky counter.
        if (atStart &&
            attemptsToSameHost &&
            m_currentIndex != 0 &&
            !hostChanged) {
            AppLog.trace(" do not repeat 5 attempts to the same very first host");
            // For list [A,A,B], the sticky rounds on index 0 end at index 1, which is A again, so
            // the step goes on to index 2 (B).
            m_currentIndex++;
            AppLog.trace(" increase to next host index " + m_currentIndex);
            m_connectionParams = nextParams();
            AppLog.trace("  m_connectionParams: " + m_connectionParams);
        }

        // Persists the new label only when the index or the host actually moved.
        if (indexChanged || hostChanged) {
            saveHost(m_connectionParams.getLabel());
        }
        return m_connectionParams;
    }

    @Override
    public void onNSAuthorizationStart() {
        AppLog.trace("onNSAuthorizationStart() m_stickyAttempts=" + m_stickyAttempts);
        // Arms the counter only when it is idle, so repeated calls during one sticky run do not
        // extend it.
        if (m_stickyAttempts == 0) {
            AppLog.trace(" set m_stickyAttempts to " + MAX_STICKY_ATTEMPTS);
            m_stickyAttempts = MAX_STICKY_ATTEMPTS;
        }
    }

    @Override
    public void logState() {
        logHotBackup();
        final StringBuffer message = new StringBuffer("Connection logic\n");
        final List<String> hostList = m_hostList;
        final Map<ProductType, List<String>> gatewaysByType = m_gatewaysByType;
        // m_gatewaysByType is set only by startResolver, so before that call only the usable list
        // is logged.
        if (gatewaysByType != null) {
            message.append("Probed gateways: \n");
            final String description = describeGateways(gatewaysByType);
            message.append(description);
        }
        message.append(describeUsable(hostList));
        AppLog.logWithFlag(message.toString(), true);
    }

    // True when the params point at the first host of the current host list.
    private boolean matchesFirstHost(final ConnectionParams connectionParams) {
        final String host = connectionParams != null ? connectionParams.getHost() : null;
        final List<String> hostList = m_hostList;
        final StatusCode firstHost;
        if (hostList == null || hostList.isEmpty()) {
            firstHost = null;
        } else {
            firstHost = parseDefaultHostPort(hostList.get(0));
        }
        // Only the host part is compared; the first entry is parsed with default port 4000, but
        // its port is ignored. Null params or an empty list give false.
        return (host != null &&
                firstHost != null &&
                BaseUtils.equalsOrBothEmpty(host, firstHost.getMessage()));
    }

    /**
     * Splits a host string. "name@alias" sets the label to name and the override to the alias's
     * host:port, or to the raw text when no alias matches; the '@' must not be the first
     * character. "host:port" keeps the default label and overrides with the whole string. A bare
     * name becomes the label with no override, and null or empty restores the default label.
     */
    private void parseHostString(final String hostString) {
        if (BaseUtils.isNotEmpty(hostString)) {
            final int i = hostString.indexOf('@');
            if (i > 0) {
                m_host = hostString.substring(0, i);
                m_hostOverride = hostString.substring(i + 1);
                final String hostOverrideKey = m_hostOverride.trim().toLowerCase();
                if (HOST_ALIASES.containsKey(hostOverrideKey)) {
                    m_hostOverride = HOST_ALIASES.get(hostOverrideKey);
                }
            } else if (hostString.indexOf(':') > 0) {
                m_host = getDefaultHost();
                m_hostOverride = hostString;
            } else {
                m_host = hostString;
                m_hostOverride = null;
            }
        } else {
            m_host = getDefaultHost();
            m_hostOverride = null;
        }
    }

    private List<String> getHostsFor(final ProductType userType) {
        return buildHostList(userType, false);
    }

    /**
     * Builds the attempt order. With candidates [A,B,C,D], A is added twice, then B, then each
     * later host follows one of the first two in turn, giving [A,A,B,A,C,B,D]. With an override
     * the list is just [override, override].
     */
    private List<String> buildHostList(final ProductType userType, final boolean silent) {
        final List<String> hostList;
        // Always 2 iterations to 1st candidate
        final String firstHost;
        hostList = new ArrayList<String>();
        if (m_hostOverride != null) {
            firstHost = m_hostOverride;
            hostList.add(firstHost);
            hostList.add(firstHost);
        } else {
            final ProductType resolvedType = resolveUserType(userType);
            List<String> candidates = m_gatewaysByType.get(resolvedType);
            // A type with no map entry starts from an empty list. An empty list, including the
            // map's own, is filled in place by a fresh probe.
            if (candidates == null) {
                candidates = new ArrayList<String>();
            }
            if (candidates.isEmpty()) {
                // No gateways explicitly initialized, re-probe for this type
                candidates.addAll(probeGateways().get(resolvedType));
            }
            final List<String> adjusted = new ArrayList<String>();
            // Sort last used to head
            if (m_lastHostPort != null) {
                // Each candidate matching the last login host:port is inserted at index 0, so with
                // several matches the last one ends up first. The other candidates keep their
                // order.
                for (int i = 0; i < candidates.size(); i++) {
                    final String candidate = candidates.get(i);
                    if (m_lastHostPort.equals(parseDefaultHostPort(candidate))) {
                        adjusted.add(0, candidate);
                    } else {
                        adjusted.add(candidate);
                    }
                }
            } else {
                adjusted.addAll(candidates);
            }

            if (isDebugEnabled() && !silent) {
                AppLog.logWithFlag("Adjusted PGL=" + adjusted.toString(), true);
            }
            for (int i = 0; i < adjusted.size(); i++) {
                if (i < 2) {
                    if (i == 0) {
                        hostList.add(adjusted.get(i));
                    }
                    hostList.add(adjusted.get(i));
                } else {
                    // iterate through 2 hosts at once
                    hostList.add(adjusted.get(i % 2));
                    hostList.add(adjusted.get(i));
                }
            }
        }

        // Silent builds, which come from previews, skip both log lines.
        if (!silent) {
            final String message = describeUsable(hostList);
            AppLog.logWithFlag(message, true);
        }
        return hostList;
    }

    /**
     * Starts a HostPingTask only when every condition holds and m_pingThread is unset. The check
     * and the start happen together under m_pingLock, and the task clears the field itself when it
     * finishes.
     */
    private void maybeStartPing() {
        final boolean pingNeeded = isPingNeeded();
        AppLog.logWithFlag("pingNeeded=" + pingNeeded +
                           ", m_hotBackupAllowed=" + m_hotBackupAllowed +
                           ", m_resloveFinished=" + m_resolveFinished +
                           ", m_pingThread=" + m_pingThread +
                           ", isLoggedIn=" + isLoggedIn(), true);
        synchronized (m_pingLock) {
            if (pingNeeded &&
                isLoggedIn() &&
                m_hotBackupAllowed &&
                m_resolveFinished &&
                m_pingThread == null) {
                m_pingThread = new HostPingTask(getPingMessage(), getPingHosts());
                m_pingThread.start();
            }
        }
    }

    /**
     * Copies the PROD gateway list so the ping thread works on a snapshot. HostPingTask treats its
     * first entry as the base host.
     */
    private List<String> getPingHosts() {
        final List<String> pingHosts = new ArrayList<String>();
        final List<String> gateways = m_gatewaysByType.get(ProductType.PROD);
        pingHosts.addAll(gateways);

        return pingHosts;
    }

    /**
     * True when more than 24 hours have passed since getLastPingTime and the subclass also reports
     * a ping as due.
     */
    private boolean isPingNeeded() {
        return System.currentTimeMillis() - getLastPingTime() > DNS_REFRESH_PERIOD &&
               isPingDue();
    }

    /**
     * Params for the current index and user type. The call is non-silent, so it may update
     * m_currentIndex and consume the stored last host.
     */
    private ConnectionParams nextParams() {
        return createParams(false, m_userType);
    }

    /**
     * Builds params for the host at m_currentIndex, first building and caching the host list if
     * needed. Silent calls neither store the chosen index nor consume the stored last host. An
     * index past the end becomes 1, the second copy of the first host.
     */
    private ConnectionParams createParams(final boolean silent, final ProductType userType) {
        final List<String> candidateHosts = m_hostList != null ? m_hostList : (m_hostList = buildHostList(userType, silent));
        int idx = selectStartIndex(m_currentIndex, candidateHosts, silent);

        if (idx >= candidateHosts.size()) {
            idx = 1;
        }
        if (!silent) {
            m_currentIndex = idx;
        }

        final String redirectHost = candidateHosts.get(idx);
        String host;
        // The host goes through getHostForUser unless an override without a port is set. Such an
        // override parses to port -1 here and is used verbatim.
        if (!BaseUtils.isNotEmpty(m_hostOverride) || parseHostPort(m_hostOverride, -1).getCode() != -1) {
            host = getHostForUser(redirectHost, userType);
        } else {
            host = redirectHost;
        }
        // The port defaults to 4000 when the chosen entry has none. The label is always m_host,
        // and these params are never marked redirected.
        final StatusCode hostSC = parseDefaultHostPort(host);
        if (!silent) {
            logCurrentAndNext();
        }
        final ConnectionParams params = createConnectionParams(m_host,
                                                               hostSC.getMessage(),
                                                               hostSC.getCode(),
                                                               false,
                                                               getTimeoutMs(),
                                                               isSslRequired(),
                                                               isSslEnabled());
        logParams("Create", params);
        return params;
    }

    /**
     * Factory hook through which both normal and redirected params are created, so a subclass can
     * supply its own params type.
     */
    protected ConnectionParams createConnectionParams(final String label,
                                                      final String host,
                                                      final int port,
                                                      final boolean redirect,
                                                      final long timeOut,
                                                      final boolean isSsl,
                                                      final boolean secureConnect) {
        return new ConnectionParams(label, host, port, redirect, timeOut, isSsl, secureConnect);
    }

    /**
     * Returns the host followed, when hot backup is on, by one variant with "_hb1" inserted before
     * the first dot, or else before ':' or at the end. So "gw.example.net" gives
     * "gw_hb1.example.net" and "gw:4001" gives "gw_hb1:4001". IP addresses and names already
     * containing "_hb" get no variant.
     */
    public static List<String> expandHostVariants(final String host, final boolean hotBackupEnabled) {
        final List<String> hostList = new ArrayList<String>();
        hostList.add(host);

        if (hotBackupEnabled && !isIpAddress(host) && !isHbVariant(host)) {
            // Hot backup host name variants
            String pre;
            String post;
            int dotPos = host.indexOf(".");
            if (dotPos == -1) {
                dotPos = host.indexOf(":");
            }
            if (dotPos == -1) {
                dotPos = host.length();
            }
            if (dotPos != -1) {
                pre = host.substring(0, dotPos);
                post = host.substring(dotPos);

                for (int i = 0; i < 1; i++) {
                    final String hbHostName = pre + "_hb" + String.valueOf(i + 1) + post;
                    hostList.add(hbHostName);
                }
            }
        }

        return hostList;
    }

    /**
     * Returns a count, not an index, built from four scans: left of idx, from the right end, from
     * idx onward, and from 1 up to idx when the first host is not found ahead. It is 1 when the
     * list is null or idx is 0 or out of range, and never less than 1. For [A,A,B,A,C,B,D] at idx
     * 2, A is found at 1 on the left, then B and A are counted ahead, giving 2.
     */
    public static int pickHostIndex(final List<String> hostList, final int idx, final boolean skipFirstHost) {
        int retryCount = 1;
        boolean foundFromCurrent = false;
        if (hostList != null && hostList.size() > idx && idx > 0) {
            retryCount = 0;
            final String firstHost = hostList.get(0);
            final int minIndex = skipFirstHost ? 1 : 0;
            // Pick next position with cluster case in the account
            boolean clusterPresent = false;
            // 1. check if cluster to the left
            for (int i = idx - 1; i >= minIndex; i--) {
                if (firstHost.equals(hostList.get(i))) {
                    clusterPresent = true;
                    break;
                }
                retryCount++;
            }

            // 2. Check if cluster to the right
            if (!clusterPresent) {
                for (int i = hostList.size() - 1; i > idx; i--) {
                    if (firstHost.equals(hostList.get(i))) {
                        break;
                    }
                    retryCount++;
                }
            }

            // 3. check right up to current host
            for (int i = idx; i < hostList.size(); i++) {
                retryCount++;
                if (firstHost.equals(hostList.get(i))) {
                    foundFromCurrent = true;
                    break;
                }
            }

            // 4. check if cluster to the left of current host up to first
            if (!foundFromCurrent) {
                for (int i = 1; i < idx; i++) {
                    retryCount++;
                    if (firstHost.equals(hostList.get(i))) {
                        break;
                    }
                }
            }

            if (retryCount <= 0) {
                retryCount = 1;
            }
        }

        return retryCount;
    }

    /**
     * True only for four dot-separated integers, each in 0..255, after any ':port' is stripped. So
     * "1.2.3" and "a.1.2.3" both give false.
     */
    private static boolean isIpAddress(final String host) {
        final String address = parseDefaultHostPort(host).getMessage();
        final String[] fragments = address.split("\\.");

        boolean ipAddress = true;
        if (fragments.length == 4) {
            for (int i = 0; i < 4; i++) {
                final String fragment = fragments[i];
                try {
                    final int part = Integer.parseInt(fragment);
                    if (part < 0 || part > 255) {
                        ipAddress = false;
                        break;
                    }
                } catch (final NumberFormatException nfe) {
                    ipAddress = false;
                    break;
                }
            }
        } else {
            ipAddress = false;
        }
        return ipAddress;
    }

    private static boolean isHbVariant(final String host) {
        return host.indexOf("_hb") != -1;
    }

    /**
     * Uses 4000 as the port when the string has no ':'.
     */
    public static StatusCode parseDefaultHostPort(final String hostPort) {
        return parseHostPort(hostPort, 4000);
    }

    /**
     * Splits at the first ':' after position 0, and the port text may end at ';' followed by
     * anything: "gw:4001;x" gives host "gw" and port 4001. A leading ':' leaves the whole string
     * as host with defaultPort, and a non-numeric port makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static StatusCode parseHostPort(final String hostPort, final int defaultPort) {
        int colon = hostPort.indexOf(':');
        int port = defaultPort;
        String host = hostPort;
        if (colon > 0) {
            host = hostPort.substring(0, colon);
            colon++;
            final String portStr = hostPort.substring(colon);
            final int trimIndex = portStr.indexOf(';');
            if (trimIndex > 0) {
                port = Integer.valueOf(portStr.substring(0, trimIndex).trim());
            } else {
                port = Integer.valueOf(portStr.trim());
            }
        }
        return new StatusCode(port, host);
    }

    /**
     * With SSL, 15000 maps to 15001, 4001 stays, and every other port becomes 4001. Without SSL,
     * 15001 maps to 15000, 4001 to 4000, and other ports stay. A new StatusCode is made only when
     * the port changes.
     */
    protected static StatusCode adjustPortForSsl(final StatusCode hostStatus, final boolean sslHost) {
        final int port = hostStatus.getCode();
        StatusCode adjustedHost = hostStatus;
        if (sslHost) {
            if (port == 15000) {
                adjustedHost = new StatusCode(15001, hostStatus.getMessage());
            } else if (port != 4001) {
                adjustedHost = new StatusCode(4001, hostStatus.getMessage());
            }
        } else if (!sslHost) {
            if (port == 15001) {
                adjustedHost = new StatusCode(15000, hostStatus.getMessage());
            } else if (port == 4001) {
                adjustedHost = new StatusCode(4000, hostStatus.getMessage());
            }
        }
        return adjustedHost;
    }

    /**
     * Formats as host:port, which parseHostPort reads back for strings without ';'.
     */
    protected static String formatHostPort(final StatusCode hostPort) {
        return hostPort.getMessage() + ":" + String.valueOf(hostPort.getCode());
    }

    protected abstract ProductType resolveUserType(final ProductType userType);

    protected abstract String getLastHost();

    protected abstract String getHostForUser(String host, ProductType userType);

    protected abstract void saveLastHost(String hostPort);

    protected abstract void reportUnresolvedHosts(String hosts, String baseHost);

    protected abstract boolean isHostReachable(final StatusCode hostPort);

    protected abstract long getTimeoutMs();

    protected abstract String getStoredHost(String hostConfigKey);

    protected abstract void saveHost(String host);

    protected abstract boolean isPingDue();

    private void logHotBackup() {
        final String status = m_hotBackupAllowed ? "ON" : "OFF";
        AppLog.logWithFlag("HOT BACKUP:" + status, true);
    }

    protected abstract long getLastPingTime();

    protected abstract boolean isHostUsable(String host);

    private static String describeGateways(final Map<ProductType, List<String>> gateways) {
        final StringBuffer buffer = new StringBuffer();
        final Set<ProductType> types = gateways.keySet();
        for (final Object o : types) {
            final ProductType type = (ProductType) o;
            final List<String> hostLists = gateways.get(type);
            buffer.append("[").append(type).append(":");
            for (int i = 0; i < hostLists.size(); ++i) {
                buffer.append(hostLists.get(i)).append(";");
            }
            buffer.append("]");
            buffer.append("\n");
        }

        return buffer.toString();
    }

    private static String describeUsable(final List<String> hostLists) {
        final StringBuffer buffer = new StringBuffer();
        if (hostLists != null && hostLists.size() > 0) {
            buffer.append("Usable connections:").append('\n');
            for (int i = 0; i < hostLists.size(); i++) {
                buffer.append(hostLists.get(i)).append('\n');
            }
        }

        return buffer.toString();
    }

    private void logCurrentAndNext() {
        int curIndex = m_currentIndex;

        final List<String> hostLists = m_hostList;
        if (hostLists != null) {
            if (++curIndex >= hostLists.size()) {
                curIndex = 1;
            }
            AppLog.logWithFlag("CURRENT HOST:" + hostLists.get(m_currentIndex) + " NEXT :" + hostLists.get(curIndex), true);
        } else {
            AppLog.error("BaseConnectLogic.logCurrentAndNextHost: connection list has been destroyed.");
        }
    }

    protected abstract void clearHostCache();

    protected abstract boolean isSslHost(String host);

    protected abstract boolean isSslEnabled();

    protected abstract boolean isLoggedIn();

    protected abstract boolean isConnected();

    /**
     * Accepts an address of at least four bytes unless it is all zeros or its first three bytes
     * equal those of the hijack probe's address. The loop stops early once both checks are
     * settled. If the probe resolved to a.b.c.x, any host resolving to a.b.c.y is rejected; a null
     * host gives false.
     */
    protected static boolean isAddressValid(final HostEndpoint host, final HostEndpoint hijackedHost) {
        boolean ok = false;
        if (host != null && host.getAddress().length >= 4) {
            boolean hijacked = hijackedHost != null && hijackedHost.getAddress().length > 3;
            boolean allZeros = true;
            final byte[] hostAddress = host.getAddress();
            final byte[] hijackedAddress = hijackedHost == null ? null : hijackedHost.getAddress();
            for (int i = 0; i < hostAddress.length; i++) {
                if (allZeros && hostAddress[i] != 0) {
                    allZeros = false;
                }
                if (hijacked && i < 3 && hostAddress[i] != hijackedAddress[i]) {
                    hijacked = false;
                }
                if (!allZeros && !hijacked) {
                    break;
                }
            }
            if (allZeros) {
                AppLog.logWithFlag("All zeros host detected:" + host, true);
            }
            if (hijacked) {
                AppLog.logWithFlag("Hijacked host detected:" + host + " hijacked host:" + hijackedHost, true);
            }
            ok = !allZeros && !hijacked;

            if (ok) {
                AppLog.logWithFlag("Address is valid:" + host, true);
            }
        }
        return ok;
    }

    /**
     * Applies the stored last login host once: if it appears in the list, the start index jumps to
     * it. A non-silent call sets m_lastLoginHostSaved whenever a last host is stored, found or
     * not, so later calls keep currentIndex. Silent calls leave the flag alone.
     */
    protected int selectStartIndex(final int currentIndex, final List<String> candidateHosts, final boolean isSilent) {
        int newCurrentIndex = currentIndex;

        if (!m_lastLoginHostSaved) {
            final String lastLoginHost = getLastHost();
            if (BaseUtils.isNotEmpty(lastLoginHost)) {
                final int index = candidateHosts.indexOf(lastLoginHost);
                if (index != -1) {
                    if (!isSilent) {
                        AppLog.info(" lastLoginHost=" + lastLoginHost + ", connection index updated to last connected host: " + index);
                    }

                    newCurrentIndex = index;
                }
                if (!isSilent) {
                    m_lastLoginHostSaved = true;
                }
            }
        }

        return newCurrentIndex;
    }

    /**
     * Persists only the host part, without the port, and clears m_lastLoginHostSaved so the next
     * non-silent createParams starts from this host.
     */
    protected void saveLastConnectedHost(final ConnectionParams lastConnectedHost) {
        final String lastLoginHost = lastConnectedHost.getHost();
        AppLog.logWithFlag("saving lastConnectedHost: " + lastLoginHost, true);
        saveLastHost(lastLoginHost);

        m_lastLoginHostSaved = false;
    }

    private void logParams(final String label, final ConnectionParams params) {
        AppLog.logWithFlag(label + " params:" + params, true);
    }

    protected abstract boolean isSslRequired();

    protected abstract boolean isDebugEnabled();

    protected abstract boolean isHotBackupPending();

    protected abstract ProbedHostConfig[] getProbedHostConfigs();

    /**
     * Opens a plain TCP connection with a 5000 ms timeout and closes it at once. Any IOException,
     * including a timeout, gives false. The ssl flag only goes into the params; no TLS handshake
     * is made.
     */
    protected static boolean canConnectSocket(final String label, final StatusCode host, final boolean ssl) {
        final ConnectionParams workingParams = new ConnectionParams(label, host.getMessage(), host.getCode(), ssl, false);
        Socket socket = null;
        boolean success = false;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(workingParams.getHost(), workingParams.getPort()), 5000);
            success = true;
        } catch (final IOException e) {
            //Socket will be closed in finally.
        } finally {
            if (socket != null) {
                try {socket.close();} catch (final IOException e) {}
            }
        }
        return success;
    }

    /**
     * Ties a product type to the config key of its stored redirect host and to the host used when
     * nothing is stored.
     */
    public static class ProbedHostConfig {
        private final ProductType m_userType;
        private final String m_redirectionConfigKey;
        private final String m_defaultHost;

        public ProbedHostConfig(final ProductType key, final String redirectionConfigKey, final String defaultHost) {
            m_userType = key;
            m_redirectionConfigKey = redirectionConfigKey;
            m_defaultHost = defaultHost;
        }

        @Override
        public String toString() {
            return "ProbedHostConfig [m_key=" + m_userType + ", m_redirectionConfigKey=" + m_redirectionConfigKey + ", m_defaultHost=" +
                   m_defaultHost + "]";
        }
    }

    /**
     * Key is the host string handed to parseHostString; value is the label shown for it.
     */
    public static class ServerOption extends AbstractPair<String, String> {
        public ServerOption(final String host, final String label) {
            super(host, label);
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Pair that rejects a null key or value. Equality compares both parts, and hashCode is the key
     * hash plus 17 times the value hash.
     */
    abstract static class AbstractPair<T, U> {
        protected T key;
        U value;

        public AbstractPair(final T t1, final U t2) {
            if (t1 == null) {throw new IllegalArgumentException("Key is null");}

            if (t2 == null) {throw new IllegalArgumentException("Value 1 is null");}

            this.key = t1;
            value = t2;
        }

        @Override
        public String toString() {
            return key.toString() + " [" + value.toString() + "]";
        }

        @Override
        public boolean equals(final Object obj) {
            boolean eq = false;

            if (obj != null && obj instanceof AbstractPair) {
                final AbstractPair other = (AbstractPair) obj;
                if (LogUtils.equalsNullSafe(key, other.key) &&
                    LogUtils.equalsNullSafe(value, other.value)) {
                    eq = true;
                }
            }

            return eq;
        }

        @Override
        public int hashCode() {
            final int hc1 = key.hashCode();
            final int hc2 = value.hashCode();
            return hc1 + (hc2 * 17);
        }
    }

    /**
     * Probes the PROD gateways other than the base host, which is the first entry. Hosts not yet
     * "Up" are retried for up to three rounds, and those still not up are passed to
     * reportUnresolvedHosts.
     */
    private class HostPingTask extends DumpableThread {
        private final List<String> m_hostsToPing;

        private HostPingTask(final String name, final List<String> hostsToPing) {
            super(name);
            m_hostsToPing = hostsToPing;
        }

        @Override
        public void runTarget() {
            String baseHostMessage = null;

            AppLog.logWithFlag("Host ping started." + " hostsToPing=" + m_hostsToPing, true);
            final Random random = new Random();
            // Random start delay of 9000 to 10999 ms (10000 plus nextInt(2000) minus 1000) before
            // any probe.
            boolean interrupted = waitRandom(10000, "before ping", random);
            if (!interrupted) {
                final Hashtable hostsStatus = new Hashtable();
                final int cnt = m_hostsToPing.size();
                final boolean sslHost = isSslRequired();

                for (int i = 0; i < cnt; i++) {
                    final String host = m_hostsToPing.get(i);
                    // The first entry is the base host and is only remembered. Each other host is
                    // keyed by its host and SSL-adjusted port, starting as "Unknown".
                    if (i != 0) {
                        hostsStatus.put(adjustPortForSsl(parseDefaultHostPort(host), sslHost), "Unknown");
                    } else {
                        baseHostMessage = host;
                    }
                }

                // At most three rounds. runAttempt returns true when no host is left to probe or
                // the wait was interrupted, which ends the loop early.
                for (int i = 0; i < 3; i++) {
                    if (runAttempt(i, hostsStatus, random)) {break;}
                }

                AppLog.logWithFlag("hostsStatus after iterations=" + hostsStatus, true);

                // Another random wait of about 10 s follows before anything is reported.
                if (isAlive() && isRunning()) {
                    // Random wait after ping
                    interrupted = waitRandom(10000, "after ping", random);
                    if (interrupted) {
                        return;
                    }
                    final String unresolvedHostList = describeUnresolved(hostsStatus);
                    AppLog.logWithFlag("Unresolved hosts:" + unresolvedHostList, true);
                    final List<String> gateways = getPingHosts();
                    final boolean connected = isConnected();
                    final boolean loggedIn = isLoggedIn();
                    final boolean baseHostStillInList = gateways != null && gateways.contains(baseHostMessage);
                    final StatusCode baseHostCode = parseDefaultHostPort(baseHostMessage);
                    final StatusCode currentBaseHostCode = adjustPortForSsl(baseHostCode, sslHost);
                    // The report is sent only when the client is still connected and logged in,
                    // the base host is still in the current PROD list, and SSL adjustment would
                    // not change its port; otherwise the reasons are logged. A sent report is
                    // followed by clearHostCache.
                    if (connected && loggedIn && baseHostStillInList && baseHostCode.getCode() == currentBaseHostCode.getCode()) {
                        reportUnresolvedHosts(unresolvedHostList, baseHostMessage);
                        clearHostCache();
                    } else {
                        AppLog.logWithFlag("Unresolved hosts status was ommitted due to connected=" + connected +
                                           " loggedIn=" + loggedIn +
                                           " baseHostStillInList=" + baseHostStillInList +
                                           " Base Host port =" + baseHostCode.getCode() +
                                           " Cur. Base Host port(Use SSL)=" + currentBaseHostCode.getCode(), true);
                    }
                }
                // Clears the field only if it still refers to this thread, so a newer ping thread
                // is not forgotten.
                synchronized (m_pingLock) {
                    if (m_pingThread == this) {
                        m_pingThread = null;
                    }
                }
                AppLog.logWithFlag("Host ping finished", true);
            }
        }

        /**
         * Runs one round on the hosts not yet "Up" in a HostPingIteration thread, then waits 24000
         * to 25999 ms. A round still running at that point is interrupted and its results dropped.
         * A finished round's results are copied back only when no ping is still counted as
         * pending. Returns false after any round that started and was not interrupted.
         */
        private boolean runAttempt(final int iteration, final Hashtable hostsStatus, final Random random) {
            boolean allUp = true;
            final Hashtable iterationStatus = copyNotUp(hostsStatus);
            AppLog.logWithFlag("Host ping attempt=" + iteration + ", hosts: " + iterationStatus, true);
            if (!iterationStatus.isEmpty()) {
                final HostPingIteration pingIteration = new HostPingIteration(iteration, iterationStatus);
                pingIteration.start();
                boolean interrupted = waitRandom(25000, "attempt " + iteration, random);
                if (interrupted) {pingIteration.interrupt();} else {
                    if (pingIteration.isAlive()) {
                        allUp = false;
                        pingIteration.interrupt();
                    } else {
                        if (pingIteration.isDone()) {
                            final Enumeration enumIter = iterationStatus.keys();
                            while (enumIter.hasMoreElements()) {
                                final Object key = enumIter.nextElement();
                                final Object val = iterationStatus.get(key);
                                hostsStatus.put(key, val);
                            }
                        }
                        allUp = false;
                    }
                }
            }
            return allUp;
        }

        /**
         * Sleeps baseTime plus a random offset from -1000 to 999 ms. Returns true if interrupted,
         * and false after a full sleep.
         */
        private boolean waitRandom(final long baseTime, final String context, final Random random) {
            boolean interrupted = true;
            try {
                final int delta = random.nextInt(2000);
                final long wait = baseTime + (delta - 1000);
                AppLog.logWithFlag("wait " + context + " for " + wait + " ms", true);
                sleep(wait);
                interrupted = false;
            } catch (final InterruptedException e) {
                AppLog.logWithFlag("Host ping interrupted at " + context + " wait", true);
            }
            return interrupted;
        }

        /**
         * Snapshot of the entries whose status is not "Up"; the source table is only read.
         */
        protected Hashtable copyNotUp(final Hashtable hostsStatus) {
            final Hashtable destHash = new Hashtable();
            final Enumeration enumIter = hostsStatus.keys();
            while (enumIter.hasMoreElements()) {
                final Object key = enumIter.nextElement();
                final String val = (String) hostsStatus.get(key);
                if (!val.equals("Up")) {
                    destHash.put(key, val);
                }
            }

            return destHash;
        }

        /**
         * Comma-separated host:port list of the entries not "Up", in Hashtable key order.
         */
        private String describeUnresolved(final Hashtable hostsStatus) {
            final StringBuffer buf = new StringBuffer();

            int i = 0;
            final Enumeration enumIter = hostsStatus.keys();
            while (enumIter.hasMoreElements()) {
                final StatusCode keyStatusCode = (StatusCode) enumIter.nextElement();
                final String val = (String) hostsStatus.get(keyStatusCode);
                if (!val.equals("Up")) {
                    if (i != 0) {
                        buf.append(",");
                    }
                    buf.append(formatHostPort(keyStatusCode));

                    i++;
                }
            }

            return buf.toString();
        }
    }

    /**
     * One probing round over a status table shared with its helper threads. A table holding one
     * host is probed on this thread. Larger tables get one thread per host, started without
     * joining, so this thread may end before the pings do.
     */
    private class HostPingIteration extends DumpableThread {
        private final int iteration;
        private final Hashtable hostStatus;
        private int pendingPings;

        private HostPingIteration(final int iteration, final Hashtable hostStatus) {
            super("HB Ping iteration " + iteration);
            this.iteration = iteration;
            this.hostStatus = hostStatus;
        }

        /**
         * Read by runAttempt after this thread ends. The count stays non-zero while spawned pings
         * are unfinished, or after a ping skipped for lack of coverage.
         */
        private boolean isDone() {return pendingPings == 0;}

        @Override
        public void runTarget() {
            AppLog.logWithFlag("Host ping iteration " + iteration + " started", true);
            final Enumeration enumIter = hostStatus.keys();
            while (enumIter.hasMoreElements()) {
                final StatusCode keyStatusCode = (StatusCode) enumIter.nextElement();
                final String val = (String) hostStatus.get(keyStatusCode);
                if (!val.equals("Up")) {
                    // With a single host no extra thread is made, and a stop request is honoured
                    // before probing.
                    if (hostStatus.size() <= 1) {
                        if (!isAlive() || !isRunning()) {
                            AppLog.logWithFlag("Host ping iteration " + iteration + " interrupted", true);
                            break;
                        }
                        pingHost(keyStatusCode);
                    } else {
                        AppLog.logWithFlag("starting thread to ping " + keyStatusCode + "...", true);
                        new DumpableThread("HB Ping iteration " + iteration + " " + keyStatusCode.getMessage()) {
                            @Override
                            public void runTarget() {
                                pingHost(keyStatusCode);
                            }

                            @Override
                            protected void onUncaughtError(final Throwable t) {
                                String message = "Host ping iteration " + iteration + " - Pinging " + keyStatusCode.getMessage() + ":" +
                                                 keyStatusCode.getCode() + " error: " + t;
                                AppLog.logError(message, t);
                            }
                        }.start();
                    }
                }
            }
        }

        /**
         * Counts the ping as pending until its status is written. With coverage off it returns at
         * once without a status, leaving the count raised, so isDone stays false.
         */
        private void pingHost(final StatusCode host) {
            pendingPings++;
            if (!m_coverageEnabled) {
                AppLog.logWithFlag("Host ping iteration " + iteration + " stopped - No connection", true);
                return;
            }
            final boolean pingSuccess = isHostReachable(host);
            AppLog.logWithFlag("Host ping iteration " + iteration + " - Pinging " + host.getMessage() + ":" + host.getCode() + "=" +
                               pingSuccess, true);
            // Each ping thread writes only its own key into the shared Hashtable.
            hostStatus.put(host, pingSuccess ? "Up" : "Down");
            pendingPings--;
        }
    }

    /**
     * Filters each product type's gateway list down to the names that resolve to a valid address,
     * writing each result back into the given map. When done, it marks resolution finished and
     * tries to start the ping.
     */
    private class HostResolver extends DumpableThread {
        private final Map<ProductType, List<String>> hostsByUserType;

        private HostResolver(final Map<ProductType, List<String>> hostsByUserType) {
            super("DNS Resolver");
            this.hostsByUserType = hostsByUserType;
        }

        @Override
        public void runTarget() {
            AppLog.logWithFlag("Host resolver started", true);
            final List<String> resolvedHosts = new ArrayList<String>();
            final List<String> unresolvedHosts = new ArrayList<String>();

            // Resolve a host name that should not exist to detect DNS hijacking
            final HostEndpoint hijackedHost = hostsByUserType.size() > 0 ? resolveHost("gw1_hb99.gateway.example") : null;
            // A non-null probe result becomes the hijack reference passed to isAddressValid; null
            // disables that check.
            if (hijackedHost != null) {
                AppLog.logWithFlag("Hijacked address:" + hijackedHost, true);
            }
            boolean interrupted = false;
            for (final ProductType type : hostsByUserType.keySet()) {
                final List<String> hosts = hostsByUserType.get(type);
                final List<String> resolved = new ArrayList<String>();
                if (!hosts.isEmpty()) {
                    resolved.add(hosts.get(0)); // Initial host name is kept with no verification
                    for (int i = 1; i < hosts.size(); i++) {
                        if (!isAlive() || !isRunning()) {
                            AppLog.logWithFlag("Host resolver interrupted", true);
                            interrupted = true;
                            break;
                        }
                        final String host = hosts.get(i);
                        // Results are cached across product types, so a name shared by several
                        // lists is looked up once. A failed name is dropped without a retry.
                        if (resolvedHosts.contains(host)) {
                            resolved.add(host);
                        } else if (unresolvedHosts.contains(host)) {
                            continue;
                        } else {
                            final StatusCode hostSC = parseDefaultHostPort(host);
                            StatusCode hostWithAdjustedPort = adjustPortForSsl(hostSC, isSslHost(formatHostPort(hostSC)));
                            // Blocks once while coverage is off, until setCoverage(true) notifies.
                            // An interrupt here ends the whole run.
                            synchronized (m_connectLock) {
                                if (!m_coverageEnabled) {
                                    try {
                                        AppLog.logWithFlag("No connection, waiting till restored", true);
                                        m_connectLock.wait();
                                    } catch (final InterruptedException e) {
                                        AppLog.logWithFlag("Host resolver interrupted", true);
                                        interrupted = true;
                                        break;
                                    }
                                }
                            }
                            // Only the name is looked up; the SSL-adjusted port plays no part in
                            // the DNS query.
                            final HostEndpoint resolvedIp = resolveHost(hostWithAdjustedPort.getMessage());
                            if (resolvedIp == null || !isAddressValid(resolvedIp, hijackedHost)) {
                                unresolvedHosts.add(host);
                            } else {
                                resolvedHosts.add(host);
                                resolved.add(host);
                            }
                        }
                    }
                }
                // An interrupted type keeps its unfiltered list, and the later types are not
                // processed.
                if (interrupted) {
                    break;
                }
                hostsByUserType.put(type, resolved);
                // The active user type's host list is rebuilt at once from the filtered names.
                if (m_userType == type) {
                    m_hostList = getHostsFor(m_userType);
                }
            }

            // Completion is recorded only by the current resolver. maybeStartPing runs either way
            // and checks the flag itself.
            if (isAlive() && isRunning()) {
                synchronized (m_pingLock) {
                    if (m_resolverThread == this) {
                        m_resolveFinished = true;
                        AppLog.logWithFlag("Host resolver finished:\n" + describeGateways(hostsByUserType), true);
                    }
                }
                maybeStartPing();
            }
        }
    }
}
