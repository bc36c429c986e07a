/*
 * Checks what the client sets up once the server confirms a login, using a LoopbackSession in
 * place of the server. The test places a user session into the client by reflection, starts the
 * app data and FYI handling, and answers the login message the client sends. It then waits until
 * an FYI session init has been sent, and checks the per-user storage and the FYI manager.
 */
package atws.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.StringUtils;
import app.dispatch.ClientSessionInit;
import app.login.UserCredentials;
import app.session2.UserSession;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.shared.app.BaseClient;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.connect.ProductType;
import com.connection.connect.Message2;
import pricing.LoopbackSession;

/** What the app sets up when the server confirms a login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginCompletedTest {

    /**
     * Uninstalls the session and resets user storage, so later tests start without this login's
     * state.
     */
    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** The server's login reply leaves the user's own storage ready and the FYI subscription started. */
    @Test
    public void loginReplySetsUpUserStorageAndFyi() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        SessionClient client = SessionClient.getInstance();
        Field user = BaseClient.class.getDeclaredField("userSession");
        // userSession is set by reflection, giving the client a user's session before the login
        // reply arrives.
        user.setAccessible(true);
        UserCredentials credentials = new UserCredentials("user1", "pw", null, false);
        user.set(client, new UserSession(credentials, false, ProductType.PROD, true, false));
        client.initFyiAndAppData();   // as the login screen does
        client.getAppData().onConnected(0L, false);
        // The login's request id, read from field 320, lets the reply answer that login.
        String loginId = session.lastSent().getFieldValue(320);
        assertNotNull("login sent", loginId);

        session.reply(session.lastSent().getFieldValue(35), loginId, "108=30|7098=60");
        // Polls for up to ten seconds, running main-looper tasks every 20 ms, until a
        // ClientSessionInit has been sent; the final assertion fails if the deadline passes first.
        long end = System.currentTimeMillis() + 10000;
        while (!hasSessionInit(session) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // the storage is the user's own: what it keeps lands in the file named for the login
        UserPersistentStorage.getUserSettings().setLoggedIn(true);
        // Passes only if setLoggedIn wrote true under HAS_LOGGED_IN in the file that
        // getStorageName gives for the transformed login name; the default false covers a missing
        // file or key.
        assertTrue("user storage", RuntimeEnvironment.getApplication().getSharedPreferences(
                UserPersistentStorage.getStorageName(StringUtils.obfuscate("user1")), 0).getBoolean("HAS_LOGGED_IN", false));
        assertTrue("FYI connected", client.getFyiManager().isActive());
        assertTrue("FYI session init sent", hasSessionInit(session));
    }

    /**
     * Scans every message the session has sent and returns true at the first ClientSessionInit; an
     * empty list gives false.
     */
    private static boolean hasSessionInit(LoopbackSession session) {
        for (Message2 message : session.sent()) {
            if (message instanceof ClientSessionInit) {
                return true;
            }
        }
        return false;
    }
}
