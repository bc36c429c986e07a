package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/** Logged in to the stand-in: a position pushed for the portfolio, touched, opens its contract details (future spreads, combo legs, related positions). */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, 1080x1920: the portfolio header leaves the rows room
@Config(application = TwsApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class PortfolioDetailsScreenTest {

    @After
    public void stop() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    /** A future's row, touched on its price, opens its details, whose futures button opens the future spreads. */
    @Test
    public void futureRowOpensDetailsWithFutureSpreads() throws Exception {
        ContractDetailsActivity2 details = detailsOfPosition("5,012.25", "7094=495512563@CME|6070=FUT|7512=2|55=ES|7219=ES|7220=MAR 27|7221=CME|6078=FUT;FOP|76=2|73=501,225|77=+500|31=5,012.25");
        // the quote ticks on, as a server's does, until the details show it (their subscription may come after the first tick)
        List<String> shown = List.of();
        for (int tick = 0; tick < 5 && !shown.contains("5,012.25"); tick++) {
            server.push("i", "6119=" + quoteId("495512563") + "|55=ES|6070=FUT|31=5,012.25|82=+12.50|6078=FUT;FOP");
            shown = WatchlistMarketDataScreenTest.waitFor(details.getWindow().getDecorView(), "5,012.25");
        }
        assertTrue(shown.toString(), shown.contains("ES") && shown.contains("5,012.25"));
        View futures = details.findViewById(R.id.futures_button);
        assertTrue("futures button shown", futures.isShown());
        futures.performClick();
        Intent spreads = ServerLogin.nextScreen(2000);
        assertEquals(atws.activity.futurespread.FutureSpreadActivity.class.getName(), spreads.getComponent().getClassName());
    }

    /** A combo's row opens its details, whose legs section shows a row a leg and whose Legs button opens the legs with their quotes. */
    @Test
    public void comboRowOpensDetailsWithLegs() throws Exception {
        ContractDetailsActivity2 details = detailsOfPosition("IBM", "7094=28812380;;;1001/1,1002/-1@SMART|6070=BAG|7512=2|55=IBM|7219=IBM|7220=Vertical|76=1|73=390|77=+10");
        assertEquals("2", ((TextView) details.findViewById(R.id.legs_sum)).getText().toString());
        android.view.ViewGroup legs = details.findViewById(R.id.legs_details_description);
        assertEquals(2, legs.getChildCount());
        List<String> words = new ArrayList<>();
        List<TextView> cells = new ArrayList<>();
        OtherScreensTest.collect(legs, TextView.class, cells);
        cells.stream().filter(t -> t.getVisibility() == View.VISIBLE).forEach(t -> words.add(t.getText().toString()));
        assertEquals(List.of("Buy", "1", "1001", "Sell", "1", "1002"), words);
        List<Button> buttons = new ArrayList<>();
        OtherScreensTest.collect(details.getWindow().getDecorView(), Button.class, buttons);
        buttons.stream().filter(b -> b.getId() == R.id.legs_details_button).findFirst().get().performClick();
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("legs opened", next);
        ComboLegsQuotesActivity screen = Robolectric.buildActivity(ComboLegsQuotesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // the legs are asked for within their combo, a quote id each
        List<String> ids = new ArrayList<>();
        for (String body : server.received()) {
            if (body.contains("7238=28812380;;;1001/1,1002/-1")) {
                Matcher id = Pattern.compile("6119=(Q\\d+)").matcher(body);
                while (id.find()) {
                    ids.add(id.group(1));
                }
            }
        }
        assertEquals(ids.toString(), 2, ids.size());
        server.push("i", "6119=" + ids.get(0) + "|55=IBM JAN27 190 C|31=12.20");
        server.push("i", "6119=" + ids.get(1) + "|55=IBM JAN27 195 C|31=8.40");
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "8.40");
        assertTrue(shown.toString(), shown.contains("12.20") && shown.contains("8.40"));
    }

    /** A stock's record names its related positions: its section, expanded by a tap on its title, shows a row a position with its symbol and values, within the row. */
    @Test
    public void relatedPositionsShowWithTheirValues() throws Exception {
        ContractDetailsActivity2 details = detailsOfPosition("NVDA", "7094=4815747@SMART|6070=STK|7512=2|55=NVDA|76=10|73=1,402|77=+20|31=140.20");
        server.push("i", "6119=" + quoteId("4815747") + "|55=NVDA|6070=STK|76=10|31=140.20|7617=4815747@SMART,495512563@CME");
        RecyclerView list = details.findViewById(R.id.related_positions_list);
        View section = (View) list.getParent().getParent();
        // the section shows once the record names the positions: its title counts them
        assertTrue(WatchlistMarketDataScreenTest.waitFor(section, "2").contains("2"));
        section.findViewById(R.id.sectionTitleContainer).performClick();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + quoteId("495512563") + "|55=ES|6070=FUT|76=2|31=5,012.25");
        WatchlistMarketDataScreenTest.waitFor(list, "5,012.25");
        for (String cell : List.of("NVDA", "10", "140.20", "ES", "5,012.25")) {
            WatchlistMarketDataScreenTest.cellWithinItsRow(list, cell);
        }
    }

    private TradingServer server;

    /** Logs in, opens the portfolio from the menu row, pushes the position as its snapshot's one row, touches its cell showing the text until its details open. */
    private ContractDetailsActivity2 detailsOfPosition(String tapped, String position) throws Exception {
        server = ServerLogin.server();
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        PortfolioActivity screen = WatchlistCloudScreenTest.openFromMenu(main, "Portfolio", PortfolioActivity.class);
        String request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (String body : server.received()) {
                request = "S".equals(TradingServer.field(body, "6040")) ? body : request;
            }
        }
        assertNotNull("portfolio subscribed", request);
        server.push(TradingServer.field(request, "35"), "320=" + TradingServer.field(request, "320") + "|6040=S|9901=0|9911=1|9913=r1|6119=0|" + position);
        Intent next = null;
        for (int tap = 0; tap < 2 && next == null; tap++) {
            tapRowShowing(screen, tapped);
            next = ServerLogin.nextScreen(500);
        }
        assertNotNull("contract details opened", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    private String quoteId(String conid) {
        String request = null;
        for (String body : server.received()) {
            String conidex = TradingServer.field(body, "7094");
            request = "I".equals(TradingServer.field(body, "35")) && conidex != null && conidex.startsWith(conid) ? body : request;
        }
        assertNotNull("market data asked for " + conid, request);
        return TradingServer.field(request, "6119");
    }

    private static void tapRowShowing(PortfolioActivity screen, String text) throws Exception {
        WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.portfolio_list), text);
        // touched where it lies, within its row
        OptionExerciseScreenTest.tap(screen, WatchlistMarketDataScreenTest.cellWithinItsRow(screen.findViewById(R.id.portfolio_list), text));
    }
}
