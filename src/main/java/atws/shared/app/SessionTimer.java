package atws.shared.app;

/**
 * Times of the current session: when it started and when the last seamless authentication
 * happened.
 */
public final class SessionTimer {

    private static volatile long sessionStart = System.currentTimeMillis();
    private static volatile long seamlessAuthTime;

    private SessionTimer() {
    }

    /** Restarts the session time; a new login or a switch to read-write does this. */
    public static void reset() {
        sessionStart = System.currentTimeMillis();
    }

    public static long elapsedSinceSessionStart() {
        return System.currentTimeMillis() - sessionStart;
    }

    /** Records that a seamless authentication has just happened. */
    public static void markSeamlessAuth() {
        seamlessAuthTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last seamless authentication; Long.MAX_VALUE when there was none.
     */
    public static long elapsedSinceSeamlessAuth() {
        long time = seamlessAuthTime;
        return time == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - time;
    }
}
