package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.shared.persistent.AppPreferences;
import standin.TradingServer;

/** Logs in from the login screen to the trading server's stand-in on this machine, as a user does. */
public final class ServerLogin {

    private static TradingServer server;
    /** Whether log in was tapped before in this run of the app (a test class's JVM). */
    private static boolean loggedIn;
    /** How long a login may take to bring its next screen: the stand-in's replies, and before them the app's pause before it
     *  connects. A login again in one run of the app with no logout between (a test class's earlier tests) is a reconnect to
     *  the app, which waits its backoff first: up to 82 s (ConnectBackoff). */
    public static final long LOGIN_WAIT_MS = 90000;

    private ServerLogin() {
    }

    /** One stand-in with the default replies for a test class: the app keeps the host it chose. */
    public static TradingServer server() throws Exception {
        if (server == null) {
            server = new TradingServer(null);
        }
        return server;
    }

    /** The login screen after the app's start-up, the host setting pointing at the stand-in. */
    public static LoginActivity loginScreen(TradingServer server) throws Exception {
        OtherScreensTest.startApp();
        AppPreferences.instance.setFarm("localhost:" + server.port());
        return OtherScreensTest.open(LoginActivity.class);
    }

    /** Types the user's name and a password on the login screen and taps log in. */
    public static void typeAndLogIn(LoginActivity screen, String user, String password) throws Exception {
        ((EditText) screen.findViewById(atws.app.R.id.edit_username)).setText(user);
        ((EditText) screen.findViewById(atws.app.R.id.edit_password)).setText(password);
        tapLogIn(screen);
    }

    /** Taps log in. A user who logs in again in one run of the app has seen what came of the last login and typed
     *  again on the login screen: that takes longer than the second within which the app drops a new attempt. */
    public static void tapLogIn(Activity screen) throws Exception {
        if (loggedIn) {
            userReads();
        }
        loggedIn = true;
        screen.findViewById(atws.app.R.id.login_button).performClick();
    }

    /** The time a user takes to read what the last login brought before logging in again: longer than the second within
     *  which the app drops a new attempt. */
    public static void userReads() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Logs in and returns the main screen that the app opens once the stand-in's replies are in. */
    public static NavMenuBlankActivity logIn(TradingServer server, String user) throws Exception {
        typeAndLogIn(loginScreen(server), user, "secret");
        Intent next = nextScreen(LOGIN_WAIT_MS);
        assertNotNull("a screen after login", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NavMenuBlankActivity.class, next).setup().get();
    }

    /** The last message that the stand-in received and the test wants, waiting (up to five seconds) for the app to send one. */
    public static String received(TradingServer server, java.util.function.Predicate<String> wanted) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        java.util.Optional<String> last;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            last = server.received().stream().filter(wanted).reduce((first, second) -> second);
        } while (last.isEmpty() && System.currentTimeMillis() < end);
        return last.orElseThrow(() -> new AssertionError("not received: " + server.received()));
    }

    /** The screen the app starts next, waiting for the stand-in's replies to be worked through. */
    public static Intent nextScreen(long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }
}
