package atws.activity.login;

/**
 * A screen that takes part in the second factor authentication; the login flow keeps it while
 * the authentication runs and closes it when done.
 */
public interface AuthScreen {

    boolean isAuthActive();

    void closeScreen();

    /**
     * The login finished; by default the screen is no longer needed.
     */
    default void onLoginSucceeded() {
        closeScreen();
    }

    /**
     * True when the screen took part in a demo login; auth screens serve real logins by default.
     */
    default boolean isDemo() {
        return false;
    }
}
