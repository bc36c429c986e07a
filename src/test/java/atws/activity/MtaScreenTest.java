package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.mta.MtaActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsApp;
import standin.TradingServer;

/** The trading assistant, opened from the navigation menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class MtaScreenTest {

    /** Logged in to the stand-in, from the menu row: trade notifications switched off, the next menu row saves the alert without them, and the save's reply lets the row open. */
    @Test
    public void tradeNotificationsSwitchedOffAreSavedBeforeTheNextMenuRow() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=32"); // trading assistant allowed (7007 bit 5)
        // the assistant's alert (load, 6040=d) with a trade condition; the save (6040=s) answered with its id
        server.reply("t?6040=d", "6040=d|11=9|7253=55834574848|6265=1|6128=0|6224=0|6227=0|7096=0|6136=1|6222=5");
        server.reply("t?6040=s", "6040=s|11=9|7000=1");
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        ServerLogin.nextScreen(5000); // the watchlists, which the main screen goes on to
        MtaActivity screen = WatchlistCloudScreenTest.openFromMenu(main, "Trading assistant", MtaActivity.class);
        idle(500);
        // each section's header above its switch, and the account's daily P&L label before its currency
        assertEquals("[Market, Account, Position, Trade, Daily P&L (USD)]", IntStream.of(atws.app.R.id.mkt_notif_lbl, atws.app.R.id.acct_notif_lbl,
                atws.app.R.id.pos_notif_lbl, atws.app.R.id.trade_notif_lbl, atws.app.R.id.acct_daily_pnl_label)
                .mapToObj(id -> ((TextView) screen.findViewById(id)).getText().toString()).collect(Collectors.toList()).toString());
        TextView status = screen.findViewById(atws.app.R.id.mta_trad_status);
        assertEquals(screen.getString(atws.app.R.string.ON), status.getText().toString());
        assertEquals("the load sends nothing back", 0, saves(server).size());

        screen.findViewById(atws.app.R.id.trade_notif).performClick();
        assertEquals(screen.getString(atws.app.R.string.OFF), status.getText().toString());
        Menu menu = ((NavigationView) screen.findViewById(atws.app.R.id.nav_menu_nav_view)).getMenu();
        menu.performIdentifierAction(WatchlistCloudScreenTest.find(menu, "Portfolio").getItemId(), 0);
        idle(500);
        List<String> saves = saves(server);
        assertEquals(1, saves.size());
        assertEquals("0", TradingServer.field(saves.get(0), "6136")); // no condition left
        assertTrue("the row opens once the save is answered", screen.isFinishing());
    }

    private static List<String> saves(TradingServer server) {
        return server.received().stream().filter(b -> "t".equals(TradingServer.field(b, "35")) && "s".equals(TradingServer.field(b, "6040"))).collect(Collectors.toList());
    }

    private static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
