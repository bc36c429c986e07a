package stats;

/**
 * Statistics of one login session: when it began. Reset on logout, so a new session starts
 * counting from then.
 */
public class SessionStats {
    private volatile long startTime;

    private SessionStats() {
        reset();
    }

    public static SessionStats create() {
        return new SessionStats();
    }

    public long durationMs() {
        return System.currentTimeMillis() - startTime;
    }

    public void reset() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "SessionStats[durationMs=" + durationMs() + "]";
    }
}
