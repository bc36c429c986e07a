package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.util.List;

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
 * Logged in to the stand-in: the only row of a watchlist is expanded as the page loads, so one tap
 * opens its contract details (the page reloaded on resume keeps that row expanded); the expanded row
 * shows the position and unrealized P&L it is fed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistSingleRowScreenTest {

    @Test
    public void singleRowOpensContractDetailsOnTap() throws Exception {
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = oneRowWatchlist(server);
        server.push("i", "6119=" + TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119")
                + "|55=AAPL|6070=STK|31=189.50|86=189.60|76=100|75=+250.00|7058=NQ");
        // the expanded row's position and unrealized P&L are the record's own, not its ask and exchange codes
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "+250.00");
        assertEquals(shown.toString(), "100", shown.get(shown.indexOf("Pos") + 1));
        WatchlistMarketDataScreenTest.tapRowShowing(screen, "189.50");
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("contract details opened", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
    }

    /** Logs in to the stand-in and opens the watchlist kept with one stock (265598 on SMART). */
    static QuotesActivity oneRowWatchlist(TradingServer server) throws Exception {
        ServerLogin.logIn(server, "trader");
        Intent next = ServerLogin.nextScreen(5000);
        QuotePage page = new QuotePage("One", false);
        QuotePersistentItem item = new QuotePersistentItem(265598, "SMART");
        item.setSecType("STK");
        page.addQuote(item);
        WatchlistSyncHelper.getStorage().saveItems(List.of(new WatchlistPersistentItem(page)), null);
        QuotesActivity screen = Robolectric.buildActivity(QuotesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
