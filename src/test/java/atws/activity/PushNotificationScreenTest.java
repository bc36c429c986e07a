package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.fyi.NotificationActivity;
import atws.app.TwsApp;
import atws.shared.gcm.GcmMessagesListenerService;
import standin.TradingServer;

/** A pushed FYI notification, delivered while logged out and tapped once logged in to the trading server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PushNotificationScreenTest {

    /** The tap opens the notifications screen of the app (the launcher, which restarts the process, is not what it opens)
     *  on the notifications list with the tapped notification opened: its details shown. */
    @Test
    public void tappedPushOpensTheNotificationsScreenOnItsItem() throws Exception {
        OtherScreensTest.startApp();
        Bundle push = new Bundle();
        push.putString("title", "Trades");
        push.putString("message", "Order filled");
        push.putString("ibllc", "{\"ID\":\"p77\",\"badge\":1}");
        GcmMessagesListenerService.notifyRegularGcm(push);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);

        // the list's requests answered: the kinds of notification, the user's settings of them (none kept), the notifications
        TradingServer server = ServerLogin.server();
        server.reply("JP?8082={\"T\":21,\"V\":1,\"P\":{\"S\":\"L\"}}", "8082={\"T\":22,\"V\":1,\"P\":{}}");
        server.reply("JP?8082={\"T\":23,\"V\":1,\"P\":{\"S\":\"R\"}}", "8082={\"T\":24,\"V\":1,\"P\":{}}");
        server.reply("JP", "8082={\"T\":\"N\",\"V\":1,\"P\":{\"MO\":true,\"BN\":2,\"E\":["
                + "{\"ID\":\"p76\",\"D\":1765600000,\"MS\":\"Margin call\",\"MD\":\"Add funds\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"},"
                + "{\"ID\":\"p77\",\"D\":1765600100,\"MS\":\"Order filled\",\"MD\":\"Bought 100 IBM at 150.00\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"}]}}");
        ServerLogin.logIn(server, "user1");
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p77", tap.getStringExtra("atws.fyi.log_id"));
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        // the notifications list is the page shown, and the tapped notification's details are open in it
        ViewPager pages = screen.findViewById(atws.app.R.id.viewpager);
        ListView list = screen.findViewById(atws.app.R.id.fyi_list_view);
        List<String> details = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        while (!details.contains("Bought 100 IBM at 150.00") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            details.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView detail = list.getAdapter().getView(i, null, list).findViewById(atws.app.R.id.fyi_expand_details);
                if (detail != null && detail.getVisibility() == View.VISIBLE) details.add(detail.getText().toString());
            }
        }
        assertEquals("the notifications page (the first) shown", 0, pages.getCurrentItem());
        assertEquals(Arrays.asList("Bought 100 IBM at 150.00"), details);
    }
}
