package com.connection.connect;

/**
 * Host selection and reconnect backoff shared by the connections.
 */
public interface ConnectionLogic {

    /**
     * Moves to the next host of the rotation and returns its parameters.
     */
    ConnectionParams nextConnectionParams();

    void retryLastHost();

    /**
     * Milliseconds to wait before the next connect attempt.
     */
    long getNextDelay();

    /**
     * Marks that a socket is being opened now; waits are counted from this moment.
     */
    void resetBackoff();

    void nextAttempt();

    ConnectionParams getConnectionParams(ProductType userType, String hostString, boolean nextHost);

    /**
     * Socket timeout in milliseconds for the current backoff level.
     */
    long getBackoffTime();

    void stopThreads();

    void startResolver();

    void onLogin();

    void onLogout();

    void onRedirection(String redirectHostPort);

    void onRedirectionFailed();

    void onReconnectionAttempt();

    void onHostFailure(String host, String port, long delayMS);

    void setCoverage(boolean coverage);

    /**
     * Timeout in milliseconds for the current backoff level; not positive when none applies.
     */
    int getBackoffLevel();

    void onNSAuthorizationStart();

    int getAttemptCount();

    void logState();

    // The same operations under the names the application code uses.

    /**
     * Starts the gateway probing at application start.
     */
    default void initialize() {
        startResolver();
    }

    /**
     * Stops the helper threads at application end.
     */
    default void shutdown() {
        stopThreads();
    }

    /**
     * Forgets hosts, redirects and backoff, as after a logout.
     */
    default void reset() {
        onLogout();
    }

    default void setNetworkAvailable(boolean available) {
        setCoverage(available);
    }

    /**
     * The login succeeded.
     */
    default void startSession() {
        onLogin();
    }

    /**
     * Writes the host selection state to the log.
     */
    default void syncPositions() {
        logState();
    }

    default long getRetryDelay() {
        return getNextDelay();
    }

    /**
     * Forgets the host selection state before a new authentication.
     */
    default void clearState() {
        onLogout();
    }

    /**
     * Reports the progress of the connect attempts: the status text, the text of the first
     * attempt (null on later ones) and when the next attempt is due (epoch milliseconds).
     */
    default void showStatus(String status, String firstAttempt, long nextAttemptAt) {
        long wait = Math.max(0L, nextAttemptAt - System.currentTimeMillis());
        com.connection.util.AppLog.logWithFlag("Connect status: " + status
                + (firstAttempt != null ? " [" + firstAttempt + "]" : "") + ", next attempt in " + wait + "ms", true);
    }
}
