package notifications;

/**
 * Which kinds of notifications the client wants pushed during the session, as a bit mask sent at
 * login.
 */
public class NotificationOptions {
    public static final long NOTICES = 1L;
    public static final long PROMPTS = 1L << 1;
    public static final long BULLETINS = 1L << 2;
    public static final long MESSAGES = 1L << 3;

    private final long mask;

    public NotificationOptions(long mask) {
        this.mask = mask;
    }

    public long mask() {
        return mask;
    }
}
