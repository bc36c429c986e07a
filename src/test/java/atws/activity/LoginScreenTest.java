package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsApp;
import atws.shared.persistent.KnownUserStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/** The login screen's login, over a socket to a server on this machine, to the first screen after it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginScreenTest {

    @After
    public void tearDown() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    private static LoginActivity logIn(String user, String password, String loginReply) throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", loginReply);
        LoginActivity screen = ServerLogin.loginScreen(server);
        ServerLogin.typeAndLogIn(screen, user, password);
        return screen;
    }

    /** Log in: the login goes out with the name typed, and once the server's replies are in, the main screen opens. */
    @Test
    public void loginOnTheLoginScreenOpensTheMainScreen() throws Exception {
        int before = ServerLogin.server().received().size();
        logIn("user1", "secret", "108=30|7098=60");

        Intent next = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after login", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
        String login = ServerLogin.server().received().get(before);
        assertTrue(login, TradingServer.field(login, "96").startsWith("Suser1/"));
        assertFalse("main screen shows", Robolectric.buildActivity(NavMenuBlankActivity.class, next).setup().get().isFinishing());
        // the user is known now: the next login does not ask for a first-time setup
        assertFalse(PersistentStorageImpl.getInstance().isUnknownUser(new KnownUserStorage.KnownUser("user1")));
    }

    /** A refused login keeps the user on the login screen, the password wiped and the reason shown: the server's text
     *  for a code the app does not know; the app's own words for a code it knows, with the link to the URL sent with it,
     *  or sent without a text; an SSL mismatch's question, whose Yes logs in again without SSL. */
    @Test
    public void refusedLoginStaysOnTheLoginScreenWithTheReason() throws Exception {
        LoginActivity screen = logIn("user1", "wrong", "7000=0|7014=2|58=Login refused by the server");
        Dialog dialog = dialogShowing("Login refused by the server");

        assertNull("no screen after a refused login", ServerLogin.nextScreen(5000));
        assertFalse(screen.isFinishing());
        assertEquals("", ((EditText) screen.findViewById(atws.app.R.id.edit_password)).getText().toString());

        tapOk(dialog);
        // a refusal with a link: the app's words, their link to the server's URL
        ServerLogin.server().reply("A", "7000=0|7014=15|7259=https://localhost/paper");
        ServerLogin.typeAndLogIn(screen, "user1", "wrong");
        dialog = dialogShowing("There is no paper trading account for this user.\nRequest a paper trading account");
        TextView text = texts(dialog).stream().filter(t -> t.getText().toString().startsWith("There is")).findFirst().get();
        assertTrue("laid out", text.getWidth() > 0 && text.getHeight() > 0);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://localhost/paper", links.length == 1 ? links[0].getURL() : Arrays.toString(links));

        tapOk(dialog);
        ServerLogin.server().reply("A", "7000=0|7014=1");
        ServerLogin.typeAndLogIn(screen, "user1", "wrong");
        tapOk(dialogShowing("Invalid username or password.\nPlease check the \"Caps Lock\" key"));
        // an SSL mismatch (495) on a host that does not require SSL: the offer to log in without it; Yes logs in again,
        // the same user without SSL, to the main screen
        ServerLogin.server().reply("A", "7000=0|7014=495");
        ServerLogin.typeAndLogIn(screen, "user1", "wrong");
        dialog = dialogShowing("A secure (SSL) connection to the server is not possible for this login.");
        int before = ServerLogin.server().received().size();
        ServerLogin.server().reply("A", "108=30|7098=60");
        ServerLogin.userReads();
        tap(dialog, "Yes");
        Intent next = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        List<String> sent = new ArrayList<>(ServerLogin.server().received().subList(before, ServerLogin.server().received().size()));
        assertTrue("the login again, the same user: " + sent, sent.stream().map(m -> TradingServer.field(m, "96")).anyMatch(u -> u != null && u.startsWith("Suser1/")));
        assertNotNull("a screen after the login again", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A login the server answers as a competing session (7501=1): the question in words, whose Ok logs in here, to the main screen. */
    @Test
    public void competingSessionAsksAndOkLogsInHere() throws Exception {
        logIn("user1", "secret", "7000=0|7501=1");
        Dialog dialog = dialogShowing("This user name is already logged in to another session. Log in here?");
        ServerLogin.server().reply("A", "108=30|7098=60");
        ServerLogin.userReads();
        tap(dialog, "Ok");
        Intent next = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after Ok", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Logged in, the server's own heartbeat, with no request id (35=u 6040=H, no 320), is answered with the heartbeat reply (6040=h). */
    @Test
    public void serversHeartbeatIsAnsweredOnceLoggedIn() throws Exception {
        logIn("user1", "secret", "108=30|7098=60");
        assertNotNull("a screen after login", ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS));
        ServerLogin.server().push("u", "6040=H");
        ServerLogin.received(ServerLogin.server(), body -> "u".equals(TradingServer.field(body, "35")) && "h".equals(TradingServer.field(body, "6040")));
    }

    private static void tapOk(Dialog dialog) {
        tap(dialog, "OK");
    }

    private static void tap(Dialog dialog, String button) {
        texts(dialog).stream().filter(t -> button.equals(t.getText().toString())).findFirst().get().performClick();
    }

    /** The app's latest dialog once it shows a text that starts with the one given, waiting for it as for a screen after a login. */
    private static Dialog dialogShowing(String text) throws Exception {
        long end = System.currentTimeMillis() + ServerLogin.LOGIN_WAIT_MS;
        Dialog dialog;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        } while (!showing(dialog, text) && System.currentTimeMillis() < end);
        assertTrue(text + " shown: " + (dialog == null ? null : shown(dialog)), showing(dialog, text));
        return dialog;
    }

    private static boolean showing(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && texts(dialog).stream().anyMatch(t -> t.isShown() && t.getText().toString().startsWith(text));
    }

    private static List<TextView> texts(Dialog dialog) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        return texts;
    }

    private static List<String> shown(Dialog dialog) {
        return texts(dialog).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }
}
