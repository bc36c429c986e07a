package atws.shared.fyi;

/**
 * Unread FYI count as the navigation menu shows it; the same text as the notification badge.
 */
public final class FyiUnreadTracker {

    private static final FyiUnreadTracker INSTANCE = new FyiUnreadTracker();

    private FyiUnreadTracker() {
    }

    public static FyiUnreadTracker getInstance() {
        return INSTANCE;
    }

    public String getText() {
        return FyiCounter.getInstance().getText();
    }
}
