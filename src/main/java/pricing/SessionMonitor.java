package pricing;

/**
 * Keeps the times of the session's login and of its drops, for the session statistics.
 */
public class SessionMonitor {
    private long loginTime;
    private long logoutTime;
    private long lastDisconnectTime;
    private int disconnects;
    private boolean loggedIn;

    public synchronized void onLoggedIn() {
        loggedIn = true;
        loginTime = System.currentTimeMillis();
    }

    public synchronized void onLoggedOut() {
        loggedIn = false;
        logoutTime = System.currentTimeMillis();
    }

    /**
     * A drop ends the login as well; it is counted only when a session was logged in.
     */
    public synchronized void onDisconnected() {
        lastDisconnectTime = System.currentTimeMillis();
        if (loggedIn) {
            disconnects++;
            loggedIn = false;
        }
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * How long the current login has lasted, or 0 while not logged in.
     */
    public synchronized long sessionDuration() {
        return loggedIn ? System.currentTimeMillis() - loginTime : 0L;
    }

    public synchronized long getLogoutTime() {
        return logoutTime;
    }

    public synchronized long getLastDisconnectTime() {
        return lastDisconnectTime;
    }

    public synchronized int getDisconnects() {
        return disconnects;
    }
}
