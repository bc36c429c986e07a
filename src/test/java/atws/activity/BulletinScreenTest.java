/*
 * Logs a user in against the loopback session as the login screen does. The server then pushes a
 * pop-up bulletin while the account screen is open. The test checks that the bulletin's dialog
 * fragment appears and that its web view received the bulletin text. tearDown removes the session
 * and the stored user settings.
 */
package atws.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.login.UserCredentials;
import app.session2.UserSession;
import atws.activity.account.AccountActivity;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.shared.app.BaseClient;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.connect.ProductType;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** Bulletins the server sends during a session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class BulletinScreenTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** The login as the login screen runs it, answered by the server. */
    private static LoopbackSession logIn() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        SessionClient client = SessionClient.getInstance();
        // The user session is written straight into BaseClient's private field through reflection,
        // so that relogin has credentials to use.
        Field user = BaseClient.class.getDeclaredField("userSession");
        user.setAccessible(true);
        user.set(client, new UserSession(new UserCredentials("user1", "pw", null, false), false, ProductType.PROD, true, false));
        // Fyi and app data are set up first, then the app data is marked connected at time 0, and
        // then relogin sends the request answered on the next line.
        client.initFyiAndAppData();
        client.getAppData().onConnected(0L, false);
        client.relogin();
        // Answers the last sent message, echoing its type and its field 320.
        session.reply(session.lastSent().getFieldValue(35), session.lastSent().getFieldValue(320), "108=30|7098=60");
        // Waits up to 10 seconds, pumping the main looper every 20 ms, for the fyi manager to turn
        // active; on timeout the loop just ends and login returns anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!client.getFyiManager().isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return session;
    }

    /** A pop-up bulletin pushed by the server pops up over the screen shown, with the bulletin's text. */
    @Test
    public void popupBulletinShowsItsTextOverTheScreen() throws Exception {
        LoopbackSession session = logIn();
        AccountActivity screen = OtherScreensTest.open(AccountActivity.class);
        // Field 320 is null because the bulletin arrives as a push, not as an answer to a request.
        session.reply("y", null, FixTags.subType.getTag() + "=B|" + FixTags.serverId.getTag() + "=5|" + FixTags.infoType.getTag() + "=POPUP_TEXT|"
                + FixTags.title.getTag() + "=Exchange notice|" + FixTags.text.getTag() + "=Trading halts at noon");
        ShadowLooper.idleMainLooper();
        // The second idle advances the looper clock by 600 ms, so posts delayed by up to that long
        // run as well.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PopupBulletin");
        assertNotNull("bulletin popup", popup);
        WebView text = popup.getDialog().findViewById(atws.app.R.id.bulletin_web_view);
        // Takes the HTML that was last loaded into the web view through loadDataWithBaseURL.
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Trading halts at noon"));
    }
}
