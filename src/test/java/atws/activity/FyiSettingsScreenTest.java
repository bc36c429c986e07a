/*
 * Drives the notification settings screen over a loopback session after a login done by hand:
 * logIn initializes user storage, puts a UserSession into the client by reflection and connects
 * the FYI manager. Each test opens the screen and answers the app's last request twice through
 * replyJson, first with the kinds of notification, then with the user's settings for them. One
 * test checks the section built from that; the other toggles push, presses Back and answers the
 * requests that follow until the screen finishes.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import app.login.UserCredentials;
import app.session2.UserSession;
import atws.activity.fyi.FyiSettingsActivity;
import atws.app.SessionClient;
import atws.shared.app.BaseClient;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.connect.ProductType;
import notify.FyiManager;
import atws.app.TwsApp;
import pricing.LoopbackSession;

/** The notification settings, opened from the notifications screen's settings button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class FyiSettingsScreenTest {

    /**
     * Removes the loopback session each logIn installs; the tests keep it only in a local, so this
     * static call is what undoes it.
     */
    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** What the login leaves: a paid session of a user, its FYI subscription running. */
    static LoopbackSession logIn() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        Field user = BaseClient.class.getDeclaredField("userSession");
        user.setAccessible(true);
        // userSession is a private field of BaseClient, set here through reflection on the
        // SessionClient instance.
        user.set(SessionClient.getInstance(), new UserSession(new UserCredentials("user1", "pw", null, false), false, ProductType.PROD, true, false));
        FyiManager fyi = SessionClient.getInstance().getFyiManager();
        fyi.setCallback(SessionClient.getInstance().getIntroManager());
        fyi.connect(null);
        return session;
    }

    private static void replyJson(LoopbackSession session, String json) {
        // Answers whichever request was sent last, copying its field 320, so calls must follow the
        // order of the app's requests; idling the main looper lets the screen handle the reply
        // before the caller asserts.
        session.reply("JP", session.lastSent().getFieldValue(320), "8082=" + json);
        ShadowLooper.idleMainLooper();
    }

    /** Each kind of notification of the server's list shows as a section, switched as the user's settings say. */
    @Test
    public void settingsShowTheKindsOfNotificationOfTheReply() throws Exception {
        LoopbackSession session = logIn();
        FyiSettingsActivity screen = OtherScreensTest.open(FyiSettingsActivity.class);

        replyJson(session, "{\"T\":22,\"V\":1,\"P\":{\"E\":[{\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\",\"MT\":true}]}}");
        replyJson(session, "{\"T\":24,\"V\":1,\"P\":{\"E\":[{\"FC\":\"TR\",\"A\":false,\"MT\":true}]}}");

        ViewGroup sections = screen.findViewById(atws.app.R.id.container);
        // One entry with FC TR in the kinds reply gives one section, headed by its FN Trades; the
        // settings reply's A false for TR leaves its switch off.
        assertEquals(1, sections.getChildCount());
        assertEquals("Trades", ((TextView) sections.getChildAt(0).findViewById(atws.app.R.id.header)).getText().toString());
        assertFalse(((SwitchCompat) sections.getChildAt(0).findViewById(atws.app.R.id.on_off)).isChecked());
    }

    /** Push switched on and Back: the subscription stopped and started again, the screen closes on the server's OK of the start (T=1). */
    @Test
    public void pushSwitchedOnClosesOnceTheSubscriptionStarts() throws Exception {
        LoopbackSession session = logIn();
        FyiSettingsActivity screen = OtherScreensTest.open(FyiSettingsActivity.class);
        replyJson(session, "{\"T\":22,\"V\":1,\"P\":{\"E\":[{\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\",\"MT\":true}]}}");
        replyJson(session, "{\"T\":24,\"V\":1,\"P\":{\"E\":[{\"FC\":\"TR\",\"A\":false,\"MT\":true}]}}");

        screen.findViewById(atws.app.R.id.fyi_settings_push_notifications).performClick();
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The assertion message is the sent text, so a failure shows which request went out
        // instead.
        assertTrue(session.lastSentText(), session.lastSentText().contains("{\"T\":2,"));
        replyJson(session, "{\"T\":2,\"V\":1,\"OK\":1,\"P\":{}}");
        assertTrue(session.lastSentText(), session.lastSentText().contains("{\"T\":1,"));
        replyJson(session, "{\"T\":1,\"V\":1,\"OK\":1,\"P\":{}}");
        // the engine's worker hands the OK on; the screen closes once it reached the main thread
        for (long end = System.currentTimeMillis() + 5000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            // Up to 5 seconds of wall time; without these idle calls nothing posted to the main
            // looper would run and the screen could not finish.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.isFinishing());
    }
}
