package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.quote.QuotePersistentItem;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.chart.ChartView;
import atws.shared.persistent.WatchlistPersistentItem;
import chart.BarRenderer;
import chart.ChartSeries;
import standin.TradingServer;

/**
 * Logged in to the stand-in: the only row of a watchlist is expanded as the page loads, so one tap
 * opens its contract details (the page reloaded on resume keeps that row expanded); the expanded row
 * shows the position and unrealized P&L it is fed (the position apart from its label) and, subscribed as a touched row is, today's and
 * the 52-week high and low, each value apart from the other,
 * and contract details' position section the daily P&L; its chart ends with a close streamed after the chart's reply.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, 1080x1920
@Config(application = TwsApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchlistSingleRowScreenTest {

    @Test
    // the texts measured and drawn as on a device
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void singleRowOpensContractDetailsOnTap() throws Exception {
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = oneRowWatchlist(server);
        server.push("i", "6119=" + TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119")
                + "|55=AAPL|6070=STK|31=189.50|86=189.60|76=100|75=+250.00|7058=NQ");
        // the expanded row's position and unrealized P&L are the record's own, not its ask and exchange codes
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "+250.00");
        assertEquals(shown.toString(), "100", shown.get(shown.indexOf("Pos") + 1));
        WatchlistMarketDataScreenTest.textsApart(screen.findViewById(R.id.position_prefix), screen.findViewById(R.id.position));
        // as a touched row's, the record of the row the app expanded is asked for the expanded part's fields too: a mask holding
        // the bits of the first one sent for it and more; today's high and low pushed on it show within the expanded row
        Predicate<String> quote = b -> "I".equals(TradingServer.field(b, "35")) && "265598@SMART".equals(TradingServer.field(b, "7094"));
        Function<String, BigInteger> mask = b -> new BigInteger(1, Base64.getDecoder().decode(TradingServer.field(b, "7176")));
        BigInteger first = mask.apply(server.received().stream().filter(quote).findFirst().get());
        ServerLogin.received(server, quote.and(b -> mask.apply(b).and(first).equals(first) && !mask.apply(b).equals(first)));
        server.push("i", "6119=" + TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119") + "|70=191.05|71=187.35|7293=199.62|7294=164.08");
        shown = WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "164.08");
        assertEquals(shown.toString(), List.of("191.05", "187.35"), shown.subList(shown.indexOf("Today H/L") + 1, shown.indexOf("Today H/L") + 3));
        // each pair, high and low, drawn apart and within the window
        WatchlistMarketDataScreenTest.textsApart(screen.findViewById(R.id.value_1_1), screen.findViewById(R.id.value_1_2));
        WatchlistMarketDataScreenTest.textsApart(screen.findViewById(R.id.value_2_1), screen.findViewById(R.id.value_2_2));
        WatchlistMarketDataScreenTest.cellWithinItsRow(((ViewFlipper) screen.findViewById(R.id.swiper)).getCurrentView(), "187.35");
        WatchlistMarketDataScreenTest.tapRowShowing(screen, "189.50");
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("contract details opened", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        // the server answers the details' subscription with the record's values
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119")
                + "|31=189.50|87=52.3M|78=+120.00|72=100|76=100");
        List<String> inDetails = WatchlistMarketDataScreenTest.waitFor(details.getWindow().getDecorView(), "+120.00");
        // the position section's daily P&L is the record's own (78), not its volume (87)
        assertEquals(inDetails.toString(), "+120.00", inDetails.get(inDetails.indexOf(details.getString(R.string.PnL)) + 1));
    }

    @Test
    public void expandedRowsChartDrawsAPriceStreamedAfterItsReply() throws Exception {
        TradingServer server = ServerLogin.server();
        // the expanded row's chart asks for closes and times (%c/%t); its reply names the series that the updates carry
        server.reply("w", "6119=S1|7127=100|7116=20270115-14:30:00|7131=2h|7136=60|7130=18900/0;18920/1;18940/2;18960/3;18980/4;");
        QuotesActivity screen = oneRowWatchlist(server);
        // the row's quote in, the expanded row asks for its chart
        server.push("i", "6119=" + TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119") + "|55=AAPL|6070=STK|31=189.80");
        assertEquals(18980, lastClose(screen, 18980));
        // the next minute's close streamed: the chart ends with it
        server.push("w", "6119=S1|7028=1|7130=19000/5;");
        assertEquals(19000, lastClose(screen, 19000));
    }

    /** The last close that the row's chart paints, waiting (up to five seconds) for the awaited one. */
    private static long lastClose(QuotesActivity screen, long awaited) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        long close = -1;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            List<ChartView> views = new ArrayList<>();
            OtherScreensTest.collect(screen.findViewById(R.id.swiper), ChartView.class, views);
            if (!views.isEmpty() && views.get(0).getVisibility() == View.VISIBLE) {
                ChartSeries bars = ((BarRenderer) ChartScreenTest.painted(views.get(0)).getPainter().getRenderer()).getDataSet();
                close = bars.getCandle(bars.getSize() - 1).getClose();
            }
        } while (close != awaited && System.currentTimeMillis() < end);
        return close;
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
