package atws.shared.app;

/**
 * Whether the user cancelled the login that is running: set when the login is interrupted, cleared
 * when a new login starts; the login steps that are still on their way check it and stop.
 */
public final class LoginCancellation {

    private static volatile boolean cancelled;

    private LoginCancellation() {
    }

    public static void setCancelled(boolean value) {
        cancelled = value;
    }

    public static boolean isCancelled() {
        return cancelled;
    }
}
