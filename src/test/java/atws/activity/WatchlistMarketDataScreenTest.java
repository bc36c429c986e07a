package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.quote.QuotePersistentItem;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import standin.TradingServer;

/**
 * Logged in to the stand-in: a watchlist row shows last, change, change % and volume of one market
 * data reply, drawn collapsed; tapped twice (expand, open) its contract details show the symbol as
 * title and the quote, the volume in the market data section once it is expanded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistMarketDataScreenTest {

    private static final String QUOTE = "|55=AAPL|6070=STK|31=189.50|82=+1.25|83=+0.66%|87=52.3M";

    @Test
    public void rowShowsTheQuoteAndOpensContractDetailsShowingIt() throws Exception {
        // view animations do not run here: pages switch at once, as with animations turned off
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        TradingServer server = ServerLogin.server();
        // the login's reply names the chart periods the user may see ('|' written as a JSON escape)
        server.reply("A", "108=30|7098=60|7005=U1234567|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}");
        ServerLogin.logIn(server, "trader");
        Intent next = ServerLogin.nextScreen(5000);
        assertNotNull(next);
        // the user's watchlist as kept from an earlier session: two stocks
        QuotePage page = new QuotePage("Tech", false);
        for (int conid : new int[]{265598, 8314}) {
            QuotePersistentItem item = new QuotePersistentItem(conid, "SMART");
            item.setSecType("STK");
            page.addQuote(item);
        }
        WatchlistSyncHelper.getStorage().saveItems(List.of(new WatchlistPersistentItem(page)), null);
        QuotesActivity screen = Robolectric.buildActivity(QuotesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "52.3M");
        assertTrue(shown.toString(), shown.containsAll(List.of("189.50", "+1.25", "+0.66%", "52.3M")));
        // plain rows are drawn collapsed: no chart is asked for and none is waited for
        assertFalse(shown.toString(), shown.toString().contains("loading chart"));

        // the first tap expands the row, the second opens its contract details
        tapRowShowing(screen, "189.50");
        tapRowShowing(screen, "189.50");
        next = ServerLogin.nextScreen(2000);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        shown = waitFor(details.getWindow().getDecorView(), "+0.66%");
        assertTrue(shown.toString(), shown.containsAll(List.of("AAPL", "189.50", "+1.25", "+0.66%")));
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(details.getWindow().getDecorView(), TextView.class, texts);
        View view = texts.stream().filter(t -> "Market data".equals(t.getText().toString())).findFirst().get();
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        shown = waitFor(details.getWindow().getDecorView(), "52.3M");
        assertTrue(shown.toString(), shown.contains("52.3M"));
    }

    /** The body of the last market-data request the stand-in received. */
    static String lastQuoteRequest(TradingServer server) {
        String request = null;
        for (String body : server.received()) {
            String conidex = TradingServer.field(body, "7094");
            request = "I".equals(TradingServer.field(body, "35")) && conidex != null && conidex.startsWith("265598") ? body : request;
        }
        return request;
    }

    /** Taps the table row that shows the text, as the user does. */
    static void tapRowShowing(QuotesActivity screen, String text) throws InterruptedException {
        waitFor(screen.findViewById(R.id.swiper), text);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(((android.widget.ViewFlipper) screen.findViewById(R.id.swiper)).getCurrentView(), TextView.class, texts);
        View view = texts.stream().filter(t -> text.equals(t.getText().toString())).findFirst().get();
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown under the view once the awaited one shows (or after two seconds). */
    static List<String> waitFor(View root, String awaited) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains(awaited); i++) {
            Thread.sleep(20);
            // the table's updates are paced: the screen's clock runs on while waiting
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(root, TextView.class, texts);
            shown.clear();
            for (TextView text : texts) {
                if (text.isShown()) {
                    shown.add(text.getText().toString());
                }
            }
        }
        return shown;
    }
}
