package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import atws.activity.fyi.NotificationActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.ProgramStartTest;
import atws.app.TwsApp;
import atws.shared.gcm.GcmMessagesListenerService;
import atws.shared.persistent.AppPreferences;
import standin.TradingServer;

/** A pushed FYI notification, delivered while logged out and tapped once logged in to the trading server's stand-in, or tapped before the login. */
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

        TradingServer server = ServerLogin.server();
        answerTheNotificationsList(server);
        ServerLogin.logIn(server, "user1");
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p77", tap.getStringExtra("atws.fyi.log_id"));
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        assertEquals(Arrays.asList("Bought 100 IBM at 150.00"), openedDetails(screen, "Bought 100 IBM at 150.00"));
    }

    /** A pushed general message, with its data id, is shown headed by its text, not by the id. */
    @Test
    public void generalMessagePushIsHeadedByItsText() throws Exception {
        OtherScreensTest.startApp();
        Intent message = new Intent(RuntimeEnvironment.getApplication(), GcmMessagesListenerService.class)
                .putExtra("ibllc", "{\"id\":\"g42\",\"genericmessage.generic_message\":\"Your statement is ready\"}");
        Robolectric.buildService(GcmMessagesListenerService.class, message).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your statement is ready", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The details shown on the notifications list, the page shown (the first), once the expected ones are in. */
    private static List<String> openedDetails(NotificationActivity screen, String expected) throws Exception {
        ViewPager pages = screen.findViewById(atws.app.R.id.viewpager);
        ListView list = screen.findViewById(atws.app.R.id.fyi_list_view);
        List<String> details = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        while (!details.contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            details.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView detail = list.getAdapter().getView(i, null, list).findViewById(atws.app.R.id.fyi_expand_details);
                if (detail != null && detail.getVisibility() == View.VISIBLE) details.add(detail.getText().toString());
            }
        }
        assertEquals("the notifications page (the first) shown", 0, pages.getCurrentItem());
        return details;
    }

    /** Tapped while logged out, on the login screen that the launcher brought: the notifications screen finishes
     *  at once, asking for the login; once logged in on that login screen (which Android shows again), the app opens
     *  the notifications screen on the tapped notification, its details shown, and marks it read on the server. */
    @Test
    @Config(instrumentedPackages = "atws.app") // a sandbox of its own: the app starts from its launcher (LogoutScreenTest)
    public void pushTappedBeforeLoginOpensAfterIt() throws Exception {
        TradingServer server = ServerLogin.server();
        answerTheNotificationsList(server);
        AppPreferences.instance.setFarm("localhost:" + server.port());
        LoginActivity login = LogoutScreenTest.loginScreenFromTheLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // the push handed to the app's listener service by the push messaging host
        Intent message = new Intent(RuntimeEnvironment.getApplication(), GcmMessagesListenerService.class)
                .putExtra("title", "Trades").putExtra("message", "Order filled").putExtra("ibllc", "{\"ID\":\"p77\",\"badge\":1}");
        Robolectric.buildService(GcmMessagesListenerService.class, message).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // the tap: the screen finishes in its creation, asking for the login (on a device it is then destroyed,
        // neither started nor resumed, and the login screen below it is shown again)
        ActivityController<NotificationActivity> tapped = Robolectric.buildActivity(NotificationActivity.class, tap).create();
        assertTrue(tapped.get().isFinishing());
        tapped.destroy();
        assertEquals(login.getString(atws.app.R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), ShadowToast.getTextOfLatestToast());
        ServerLogin.typeAndLogIn(login, "user1", "secret");
        Intent main = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertEquals(NavMenuBlankActivity.class.getName(), main.getComponent().getClassName());
        ProgramStartTest.start(main);
        Intent opened = ServerLogin.nextScreen(5000);
        assertEquals("the main screen opens the notifications", NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals(Arrays.asList("Bought 100 IBM at 150.00"), openedDetails(screen, "Bought 100 IBM at 150.00"));
        long end = System.currentTimeMillis() + 5000;
        while (!markedRead(server, "p77") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("p77 marked read: " + server.received(), markedRead(server, "p77"));
    }

    /** The app's request that marks the notification read (its JSON type 4, R=1) has reached the server. */
    private static boolean markedRead(TradingServer server, String id) {
        for (String body : server.received()) {
            String json = "JP".equals(TradingServer.field(body, "35")) ? TradingServer.field(body, "8082") : null;
            if (json != null && json.startsWith("{\"T\":4,") && json.contains("\"ID\":\"" + id + "\",\"R\":1")) {
                return true;
            }
        }
        return false;
    }

    /** The notifications list's requests answered: the kinds of notification, the user's settings of them (none kept), the notifications. */
    private static void answerTheNotificationsList(TradingServer server) {
        server.reply("JP?8082={\"T\":21,\"V\":1,\"P\":{\"S\":\"L\"}}", "8082={\"T\":22,\"V\":1,\"P\":{}}");
        server.reply("JP?8082={\"T\":23,\"V\":1,\"P\":{\"S\":\"R\"}}", "8082={\"T\":24,\"V\":1,\"P\":{}}");
        server.reply("JP", "8082={\"T\":\"N\",\"V\":1,\"P\":{\"MO\":true,\"BN\":2,\"E\":["
                + "{\"ID\":\"p76\",\"D\":1765600000,\"MS\":\"Margin call\",\"MD\":\"Add funds\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"},"
                + "{\"ID\":\"p77\",\"D\":1765600100,\"MS\":\"Order filled\",\"MD\":\"Bought 100 IBM at 150.00\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"}]}}");
    }
}
