package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.calendar.CalendarActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.video.VideoActivity;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;

/** Screens showing a web app the server hands over: the page of the reply is loaded into the screen's web view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WebAppScreensTest {

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** Opens the screen from the menu, checks the web app it asked for and answers with the app's page. */
    private static String openAndServe(Class<? extends Activity> screen, Intent intent, String file, String service) throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        Activity activity = Robolectric.buildActivity(screen, intent.putExtra("from_nav_menu", true)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!activity.isFinishing());
        FixFieldMap sent = session.lastSent();
        assertEquals(service, sent.getFieldValue(6040));
        JSONObject request = new JSONObject(sent.getFieldValue(8082));
        assertEquals(file, request.getJSONObject("P").getJSONArray("FL").getJSONObject(0).getString("FN"));

        String html = "<html><body>" + file + " page</body></html>";
        String fd = Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_WRAP);
        session.replyFields("JP", sent.getFieldValue(320), "6040=" + service,
                "8082={\"T\":\"DL\",\"V\":\"1\",\"P\":{\"FL\":[{\"FN\":\"" + file + "\",\"FV\":\"7\",\"FD\":\"" + fd + "\"}]}}");
        ShadowLooper.idleMainLooper();
        List<WebView> views = new ArrayList<>();
        OtherScreensTest.collect(activity.getWindow().getDecorView(), WebView.class, views);
        assertEquals(1, views.size());
        return shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data;
    }

    /** The calendar opened from the menu shows the calendar page of the server's reply. */
    @Test
    public void calendarShowsTheCalendarPageOfTheReply() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("CALENDAR_EXTRA", "CALENDAR_EXTRA");
        assertEquals("<html><body>calendar.html page</body></html>", openAndServe(CalendarActivity.class, intent, "calendar.html", "CALENDAR"));
    }

    /** The video screen opened from the menu shows the video page of the server's reply. */
    @Test
    public void videoShowsTheVideoPageOfTheReply() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("no_collapse", "true").putExtra("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");
        assertEquals("<html><body>video.html page</body></html>", openAndServe(VideoActivity.class, intent, "video.html", "VIDEO"));
    }

    /** The swift order ticket opened for a contract shows the ticket page of the server's reply. */
    @Test
    public void swiftOrderShowsTheTicketPageOfTheReply() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwiftOrderActivity.class)
                .putExtra("atws.activity.symbol", "AAPL").putExtra("atws.activity.secType", "STK")
                .putExtra("atws.activity.conidExchange", "265598@SMART").putExtra("atws.contractdetails.misc", "");
        assertEquals("<html><body>swift.html page</body></html>", openAndServe(SwiftOrderActivity.class, intent, "swift.html", "SWIFT"));
    }
}
