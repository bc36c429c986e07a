/*
 * Drives the watchlist library web screen over a loopback session that records the messages sent
 * and injects replies. The first test finds the WATCHLIST request the screen sends on opening,
 * answers it with a file list carrying a base64 page, and polls until the web view loads that
 * page. The second test opens the screen with a bare intent and checks its toolbar. The third
 * subscribes two listeners directly and checks that replies are routed by the session id in field
 * 7721. Each test installs its own session, and the @After hook removes it.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.app.TwsApp;
import atws.shared.watchlist.WatchlistStorage;
import messages.FixFieldMap;
import messages.MessageProxy;
import app.net2.ResponseListener;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The watchlist library, opened from the watchlists' "browse lists" menu item: a page the server hands over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistLibraryScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The screen opens a web app session for the chosen tab; the page of the server's file list is loaded into the web view. */
    @Test
    public void pageOfTheServersFilesIsShown() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        Intent intent = WatchlistLibraryWebAppActivity.createIntent(RuntimeEnvironment.getApplication())
                .putExtra("atws.activity.ccp_cloud.watchlist.tab", WatchlistStorage.WatchlistSource.USER);
        WatchlistLibraryWebAppActivity<?> screen = Robolectric.buildActivity(WatchlistLibraryWebAppActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        FixFieldMap opened = null;
        // Every sent message is parsed, and the last one whose 6040 is WATCHLIST is kept, since it
        // carries the fields the reply must echo.
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("WATCHLIST".equals(fields.getFieldValue(6040))) {
                opened = fields;
            }
        }
        assertNotNull("web app session opened: " + session.sent(), opened);

        String page = "<html><body>Popular lists</body></html>";
        // The reply echoes field 320 and the session id 7721 of the opening request; its 8082 JSON
        // lists one file whose FD holds the page as base64 without line breaks.
        session.reply("JP", opened.getFieldValue(320), "6040=WATCHLIST|7721=" + opened.getFieldValue(7721) + "|8082={\"T\":\"DL\",\"P\":{\"FL\":[{\"FN\":\"watchlist.html\",\"FV\":\"2\",\"FD\":\""
                + Base64.encodeToString(page.getBytes("UTF-8"), Base64.NO_WRAP) + "\"}]}}");
        WebView web = screen.findViewById(atws.app.R.id.tws_web_view);
        ShadowWebView shadow = Shadow.extract(web);
        // The page is loaded only after the reply is handled, so the main looper is idled in 20 ms
        // steps for up to five seconds before the assertion.
        long end = System.currentTimeMillis() + 5000;
        while (shadow.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("page loaded", shadow.getLastLoadDataWithBaseURL());
        assertTrue(shadow.getLastLoadDataWithBaseURL().data, shadow.getLastLoadDataWithBaseURL().data.contains("Popular lists"));
    }

    /** Opened as the watchlist tabs editor's add button opens it, an intent with no extras: its title bar's back icon takes the tap. */
    @Test
    public void openedWithoutExtrasItsBackIconTakesTheTap() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession.install();
        WatchlistLibraryWebAppActivity<?> screen = Robolectric.buildActivity(WatchlistLibraryWebAppActivity.class,
                WatchlistLibraryWebAppActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        List<atws.shared.ui.TwsToolbar> bars = new ArrayList<>();
        OtherScreensTest.collect(screen.getWindow().getDecorView(), atws.shared.ui.TwsToolbar.class, bars);
        // With exactly one toolbar in the window, the navigation view checked must be the title
        // bar's own.
        assertEquals(1, bars.size());
        assertTrue(bars.get(0).getNavigationView().hasOnClickListeners());
    }

    /** With two web app sessions of one service open, a reply reaches the session whose id it carries. */
    @Test
    public void replyReachesTheSessionItNames() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        List<String> received = new ArrayList<>();
        // Both listeners subscribe to the same WATCHLIST service with the same request, and differ
        // only in their ids.
        for (String id : new String[] {"s1", "s2"}) {
            TradingControl.getInstance().subscribe(new ResponseListener() {
                @Override
                public void onResponse(JSONObject fields, MessageProxy message) {
                    received.add(id);
                }

                @Override
                public void onText(String text) {
                }
            }, id, "{\"T\":\"DL\"}", "WATCHLIST", false);
        }
        // Replies go out in the opposite order to the subscriptions, and both echo field 320 of
        // the last sent message, so only 7721 tells them apart; routing by subscription order
        // would give s1, s2 instead.
        for (String id : new String[] {"s2", "s1"}) {
            session.reply("JP", session.lastSent().getFieldValue(320), "6040=WATCHLIST|7721=" + id + "|8082={\"T\":\"X\"}");
        }
        // No looper idling comes before this check, so it relies on each reply reaching its
        // listener before session.reply returns.
        assertEquals(Arrays.asList("s2", "s1"), received);
    }
}
