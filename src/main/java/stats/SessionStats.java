package stats;

/**
 * Counts what happened in one login session: messages sent and received, and when the session
 * began. Reset on logout.
 */
public class SessionStats {
    private long startTime;
    private long sent;
    private long received;

    private SessionStats() {
        reset();
    }

    public static SessionStats create() {
        return new SessionStats();
    }

    public synchronized void onSent() {
        sent++;
    }

    public synchronized void onReceived() {
        received++;
    }

    public synchronized long sent() {
        return sent;
    }

    public synchronized long received() {
        return received;
    }

    public synchronized long durationMs() {
        return System.currentTimeMillis() - startTime;
    }

    public synchronized void reset() {
        startTime = System.currentTimeMillis();
        sent = 0;
        received = 0;
    }

    @Override
    public synchronized String toString() {
        return "SessionStats[sent=" + sent + ", received=" + received + ", durationMs=" + durationMs() + "]";
    }
}
