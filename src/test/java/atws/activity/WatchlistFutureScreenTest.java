package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.ContractSelectActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/**
 * Logged in to the stand-in: a future added to the watchlist by the contract search, as the page menu's Add instrument
 * opens it, shows its market data in its row; tapped, the row opens the future's details with their Futures button. A
 * company tapped among that search's results is searched for by its conid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistFutureScreenTest {

    /** A future added by the contract search from the page menu's Add instrument: its row, named by the select reply's symbol,
     *  tapped twice, opens its details under that title, whose Futures button, shown as the data lists future spreads, opens
     *  the spreads, asked for on the future's exchange. */
    @Test
    public void futureAddedBySearchOpensDetailsWithFutureSpreads() throws Exception {
        TradingServer server = ServerLogin.server();
        // the search's match, a future of one month; the month's one contract; the details of the future
        server.reply("e", "7051=E-MINI NASDAQ 100|55=NQ|7221=CME|6457=11004972|6070=FUT|6008=11004972|6072=20270319|6004=CME");
        server.reply("h?6072=20270319", "6008=563947738|6070=FUT|55=NQ|7221=CME|7219=NQ|7220=MAR 27");
        server.reply("h?6040=B", "7051=E-MINI NASDAQ 100|55=NQ|7221=CME|6070=FUT");
        ActivityController<QuotesActivity> watchlists = WatchlistMarketDataScreenTest.watchlist(server);
        QuotesActivity screen = watchlists.get();
        ShadowActivity.IntentForResult toSearch = addInstrument(screen);
        watchlists.pause().stop();
        ActivityController<QueryContractActivity> searchScreen = Robolectric.buildActivity(QueryContractActivity.class, toSearch.intent).setup();
        QueryContractActivity search = searchScreen.get();
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("NQ");
        search.findViewById(R.id.searchTool).performClick();
        View page = ContractSelectScreensTest.firstResultsPage(search);
        WatchlistMarketDataScreenTest.rowShowing(page.findViewById(R.id.derivativesList), "Futures").performClick();
        // the select screen shows the future's exchange and month, and takes the month's one contract
        ShadowActivity.IntentForResult toSelect = null;
        for (int i = 0; i < 250 && toSelect == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            toSelect = Shadows.shadowOf(search).getNextStartedActivityForResult();
        }
        assertEquals(ContractSelectActivity.class.getName(), toSelect.intent.getComponent().getClassName());
        searchScreen.pause().stop();
        ContractSelectActivity select = Robolectric.buildActivity(ContractSelectActivity.class, toSelect.intent).setup().get();
        for (int i = 0; i < 500 && !select.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the select screen took the contract", select.isFinishing());
        Shadows.shadowOf(search).receiveResult(toSelect.intent, Shadows.shadowOf(select).getResultCode(), Shadows.shadowOf(select).getResultIntent());
        searchScreen.restart().resume();
        for (int i = 0; i < 500 && !search.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the search returned the contract", search.isFinishing());
        Shadows.shadowOf(screen).receiveResult(toSearch.intent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        watchlists.restart().resume();
        while (ServerLogin.nextScreen(1) != null) {
            // the screens started meanwhile, opened above
        }

        // the added row's market data lists the future spreads (6078)
        String quote = "|55=NQ|6070=FUT|31=21,345.25|82=+40.50|6078=FUT;FOP";
        server.push("i", "6119=" + quoteId(server) + quote);
        // the row names the future by the symbol of the select reply (7219), with no quote carrying it
        WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "21,345.25");
        WatchlistMarketDataScreenTest.cellWithinItsRow(screen.findViewById(R.id.swiper), "NQ");
        WatchlistMarketDataScreenTest.tapRowShowing(screen, "21,345.25");
        WatchlistMarketDataScreenTest.tapRowShowing(screen, "21,345.25");
        Intent next = ServerLogin.nextScreen(2000);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + quoteId(server) + quote);
        WatchlistMarketDataScreenTest.waitFor(details.getWindow().getDecorView(), "21,345.25");
        assertEquals("NQ", ((TextView) details.getWindow().getDecorView().findViewById(R.id.title)).getText().toString());
        View futures = details.findViewById(R.id.futures_button);
        assertTrue("futures button shown", futures.isShown());
        futures.performClick();
        Intent spreads = ServerLogin.nextScreen(2000);
        assertEquals(FutureSpreadActivity.class.getName(), spreads.getComponent().getClassName());
        // the spreads are asked for the future on its exchange
        Robolectric.buildActivity(FutureSpreadActivity.class, spreads).setup();
        assertEquals("563947738@CME", TradingServer.field(request(server, "Q"), "7094"));
    }

    /** A company among the search's results (the login lets the user search by company name, 7007 bit 44), tapped, is
     *  searched for by its conid as the search key (7077) with no symbol, and its contracts show; the typed text went out
     *  as a symbol (55) with the types searched (7240). */
    @Test
    public void companyTappedInTheSearchIsSearchedForByItsConid() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("e?55=International", "7051=INTERNATIONAL PAPER CO|55=IP|7077=IP|6457=13580|7240=STK");
        server.reply("e?7077=13580", "7051=INTERNATIONAL PAPER CO|55=IP|7221=NYSE|6457=13580|6070=STK|6008=13580|7094=13580@SMART");
        ActivityController<QuotesActivity> watchlists = WatchlistMarketDataScreenTest.watchlist(server, "|7007=17592186044416");
        ShadowActivity.IntentForResult toSearch = addInstrument(watchlists.get());
        watchlists.pause().stop();
        QueryContractActivity search = Robolectric.buildActivity(QueryContractActivity.class, toSearch.intent).setup().get();
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("International");
        search.findViewById(R.id.searchTool).performClick();
        String typed = ServerLogin.received(server, b -> "e".equals(TradingServer.field(b, "35")) && "International".equals(TradingServer.field(b, "55")));
        assertNotNull(typed, TradingServer.field(typed, "7240"));
        View page = ContractSelectScreensTest.firstResultsPage(search);
        WatchlistMarketDataScreenTest.rowShowing(page, "INTERNATIONAL PAPER CO").performClick();
        String tapped = ServerLogin.received(server, b -> "e".equals(TradingServer.field(b, "35")) && b.contains("=13580"));
        assertEquals(tapped, "13580", TradingServer.field(tapped, "7077"));
        assertNull(tapped, TradingServer.field(tapped, "55"));
        WatchlistMarketDataScreenTest.waitFor(search.findViewById(R.id.contract_pager), "Stock");
        View results = ContractSelectScreensTest.firstResultsPage(search);
        WatchlistMarketDataScreenTest.rowShowing(results.findViewById(R.id.derivativesList), "Stock");
    }

    /** Opens the page menu (its ⋮) of the watchlist and taps Add instrument: the contract search it starts. */
    private static ShadowActivity.IntentForResult addInstrument(QuotesActivity screen) throws Exception {
        screen.getWindow().getDecorView().findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        Dialog menu = LogoutScreenTest.shownDialog(screen, 82);
        ShadowLooper.idleMainLooper();
        WatchlistMarketDataScreenTest.rowShowing(menu.getWindow().getDecorView(), "Add instrument").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult toSearch = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QueryContractActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        return toSearch;
    }

    /** The quote id of the last market-data request for the future, once one is received. */
    private static String quoteId(TradingServer server) throws InterruptedException {
        return TradingServer.field(request(server, "I"), "6119");
    }

    /** The last request of the type for the future that the stand-in received, once one is. */
    private static String request(TradingServer server, String type) throws InterruptedException {
        String request = null;
        for (int i = 0; i < 250 && request == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (String body : server.received()) {
                String conidex = TradingServer.field(body, "7094");
                request = type.equals(TradingServer.field(body, "35")) && conidex != null && conidex.startsWith("563947738") ? body : request;
            }
        }
        assertNotNull(type + " asked for the future", request);
        return request;
    }

}
