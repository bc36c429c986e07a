package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.fyi.NotificationActivity;
import atws.app.TwsApp;
import atws.shared.fyi.FyiType;
import standin.TradingServer;

/** The notifications list, logged in to the trading server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class NotificationListScreenTest {

    /** The server answers the list's requests (the kinds of notification, the user's settings of them, the notifications); the list shows the notifications. */
    @Test
    public void notificationsListShowsItsItems() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("JP", "8082={\"T\":\"N\",\"V\":1,\"P\":{\"MO\":true,\"BN\":2,\"E\":["
                + "{\"ID\":\"a1\",\"D\":1765600000,\"MS\":\"Order filled\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"},"
                + "{\"ID\":\"a2\",\"D\":1765600100,\"MS\":\"Margin call\",\"FC\":\"TR\",\"FN\":\"Trades\",\"FD\":\"ORDERS\"}]}}");
        ListView list = openList(server);
        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        while (!shown.contains("Margin call") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
                for (TextView t : texts) shown.add(t.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains("Order filled") && shown.contains("Margin call"));
    }

    /** No notifications in the server's answer: the list's place tells so (the model's text), no longer loading. */
    @Test
    public void emptyListSaysSo() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("JP", "8082={\"T\":\"N\",\"V\":1,\"P\":{\"MO\":false,\"BN\":0,\"E\":[]}}");
        TextView empty = (TextView) openList(server).getEmptyView();
        String none = RuntimeEnvironment.getApplication().getString(atws.app.R.string.FYI_NO_NOTIFICATIONS);
        long end = System.currentTimeMillis() + 5000;
        while (!none.contentEquals(empty.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("empty text not shown", empty.isShown());
        assertEquals(none, empty.getText().toString());
    }

    /** Logs in and opens the notifications list as the menu does; the server answers the kinds of notification and the user's settings of them. */
    private static ListView openList(TradingServer server) throws Exception {
        server.reply("JP?8082={\"T\":21,\"V\":1,\"P\":{\"S\":\"L\"}}", "8082={\"T\":22,\"V\":1,\"P\":{}}");
        server.reply("JP?8082={\"T\":23,\"V\":1,\"P\":{\"S\":\"R\"}}", "8082={\"T\":24,\"V\":1,\"P\":{}}");
        ServerLogin.logIn(server, "user1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("from_nav_menu", true).putExtra("atws.fyi.notification_mode", FyiType.FYI);
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get().findViewById(atws.app.R.id.fyi_list_view);
    }
}
