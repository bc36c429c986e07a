package atws.activity.login;

/**
 * A screen that takes part in the second factor authentication; the login flow keeps it while
 * the authentication runs and closes it when done.
 */
public interface AuthScreen {

    boolean isAuthActive();

    void closeScreen();
}
