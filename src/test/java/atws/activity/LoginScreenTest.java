package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.KnownUserStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;

/** The login screen's login, over a socket to a server on this machine, to the first screen after it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginScreenTest {

    private static final String SOH = "\u0001";

    /**
     * The server the login screen connects to, on this machine (the farm setting names it): it
     * reads the app's FIX frames and answers each message type with the fields set for it. One
     * for the whole class, since the app keeps the host it chose for the session's product.
     */
    private static final class LocalServer {
        final ServerSocket socket;
        final Map<String, String> replies = new HashMap<>();
        final List<String> received = new CopyOnWriteArrayList<>();

        LocalServer() throws Exception {
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        new Thread(() -> serve(client)).start();
                    }
                } catch (Exception closed) {
                    // the test run is over
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private void serve(Socket client) {
            try (Socket s = client) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                StringBuilder buf = new StringBuilder();
                byte[] bytes = new byte[8192];
                for (int n; (n = in.read(bytes)) > 0; ) {
                    buf.append(new String(bytes, 0, n, StandardCharsets.ISO_8859_1));
                    if (buf.indexOf("MMMM") == 0) {
                        return; // the SSL status probe: no answer, the app takes plain sockets
                    }
                    // "8=FIX.4.1|9=len|" body "10=sum|"
                    for (int second; (second = buf.indexOf(SOH, buf.indexOf(SOH) + 1)) > 0; ) {
                        int length = Integer.parseInt(buf.substring(buf.indexOf("9=") + 2, second));
                        if (buf.length() < second + 1 + length + 7) {
                            break;
                        }
                        answer(buf.substring(second + 1, second + 1 + length), out);
                        buf.delete(0, second + 1 + length + 7);
                    }
                }
            } catch (Exception dropped) {
                // the app closed the connection
            }
        }

        private void answer(String body, OutputStream out) throws Exception {
            received.add(body);
            String type = field(body, "35");
            String reply = replies.get(type);
            if (reply != null) {
                String text = "35=" + type + SOH + "320=" + field(body, "320") + SOH + reply.replace("|", SOH) + SOH;
                out.write(("8=FIX.4.1" + SOH + "9=" + text.length() + SOH + text + "10=000" + SOH).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        static String field(String body, String tag) {
            for (String f : body.split(SOH)) {
                if (f.startsWith(tag + "=")) {
                    return f.substring(tag.length() + 1);
                }
            }
            return null;
        }
    }

    private static LocalServer server;

    @After
    public void tearDown() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
        Thread.sleep(1000); // the client takes no second login attempt within a second
    }

    /** Types the user's name and password on the login screen and taps log in. */
    private static LoginActivity logIn(String user, String password, Map<String, String> replies) throws Exception {
        if (server == null) {
            server = new LocalServer();
        }
        server.replies.clear();
        server.replies.putAll(replies);
        server.received.clear();
        OtherScreensTest.startApp();
        AppPreferences.instance.setFarm("localhost:" + server.socket.getLocalPort());
        LoginActivity screen = OtherScreensTest.open(LoginActivity.class);
        ((EditText) screen.findViewById(atws.app.R.id.edit_username)).setText(user);
        ((EditText) screen.findViewById(atws.app.R.id.edit_password)).setText(password);
        screen.findViewById(atws.app.R.id.login_button).performClick();
        return screen;
    }

    /** The screen the app starts next, waiting for the server's replies to be worked through. */
    private static Intent nextScreen(long waitMs) throws Exception {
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

    /** Log in: the login goes out with the name typed, and once the server's replies are in, the main screen opens. */
    @Test
    public void loginOnTheLoginScreenOpensTheMainScreen() throws Exception {
        Map<String, String> replies = new HashMap<>();
        replies.put("A", "108=30|7098=60");                          // login accepted
        replies.put("DS", "8082={\"fields\":[],\"columns\":[]}");    // the columns descriptor
        replies.put("SF", "8082={}");                                 // the mobile tour file
        replies.put("B", "7258=mobile_tour|7259=http://127.0.0.1/tour"); // the mobile tour's link
        logIn("user1", "secret", replies);

        Intent next = nextScreen(20000);
        assertNotNull("a screen after login", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.received.get(0), LocalServer.field(server.received.get(0), "96").startsWith("Suser1/"));
        assertFalse("main screen shows", Robolectric.buildActivity(NavMenuBlankActivity.class, next).setup().get().isFinishing());
        // the user is known now: the next login does not ask for a first-time setup
        assertFalse(PersistentStorageImpl.getInstance().isUnknownUser(new KnownUserStorage.KnownUser("user1")));
    }

    /** A refused login keeps the user on the login screen, the password wiped and the server's reason shown. */
    @Test
    public void refusedLoginStaysOnTheLoginScreenWithTheReason() throws Exception {
        Map<String, String> replies = new HashMap<>();
        replies.put("A", "7014=1|58=Invalid user name or password");
        LoginActivity screen = logIn("user1", "wrong", replies);

        assertNull("no screen after a refused login", nextScreen(5000));
        assertFalse(screen.isFinishing());
        assertEquals("", ((EditText) screen.findViewById(atws.app.R.id.edit_password)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the reason is shown", dialog);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Invalid user name or password"));
    }
}
