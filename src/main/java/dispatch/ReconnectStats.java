package dispatch;

/**
 * Counts, for the life of the process, how often a connection dropped right after a login was
 * sent.
 */
public final class ReconnectStats {
    private static final ReconnectStats INSTANCE = new ReconnectStats();
    private int loginDrops;

    private ReconnectStats() {
    }

    public static ReconnectStats instance() {
        return INSTANCE;
    }

    public synchronized void onLoginDropped() {
        loginDrops++;
    }

    public synchronized int loginDrops() {
        return loginDrops;
    }
}
