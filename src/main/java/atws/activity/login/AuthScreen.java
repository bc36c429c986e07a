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
     * True when the main screen is to follow the screen's passed login (the login flow's forDemo);
     * by default the screen only closes.
     */
    default boolean isDemo() {
        return false;
    }
}
