/*
 * Checks that contract details opened from a one-row watchlist load the performance web page that
 * the test server returns. The server's canned reply is registered first, carrying the page
 * Base64-encoded in a JSON file list. The test then taps the row and builds the details screen
 * from the resulting intent. It waits for the details' own quote request, answers that request
 * with a 6509 flag containing "d", and polls the web view until it has loaded data. The assertions
 * cover both the outgoing JP request and the loaded HTML.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/**
 * Logged in to the stand-in: contract details opened from a watchlist row ask for the performance
 * web app once the contract's market data flags it ("d" in 6509), and show the page the stand-in's
 * replies line gives for it in the performance section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PerformanceDetailsScreenTest {

    @Test
    public void performanceSectionShowsTheWebAppOfTheServer() throws Exception {
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        TradingServer server = ServerLogin.server();
        String page = "<html><body>Performance of AAPL</body></html>";
        // Registered before any screen exists, so the reply is ready whenever the details ask;
        // because FD holds the page Base64-encoded, the final assertion checks the decoded text
        // against the original string.
        server.reply("JP?6040=PERF", "6040=PERF|8082={\"T\":\"DL\",\"V\":\"1\",\"P\":{\"FL\":[{\"FN\":\"performance.html\",\"FV\":\"1\",\"FD\":\""
                + Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)) + "\"}]}}");
        QuotesActivity screen = WatchlistSingleRowScreenTest.oneRowWatchlist(server);
        String rowRequest = TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119");
        server.push("i", "6119=" + rowRequest + "|55=AAPL|6070=STK|31=189.50");
        WatchlistMarketDataScreenTest.tapRowShowing(screen, "189.50");
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("contract details opened", next);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        // contract details ask for the contract's market data under their own request id
        String detailsRequest = rowRequest;
        // Polls for at most 100 rounds of 20 ms (about 2 s) until the newest quote request carries
        // a 6119 id other than the row's; if none appears, the push below goes to the row's id.
        for (int i = 0; i < 100 && rowRequest.equals(detailsRequest); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            detailsRequest = TradingServer.field(WatchlistMarketDataScreenTest.lastQuoteRequest(server), "6119");
        }
        server.push("i", "6119=" + detailsRequest + "|55=AAPL|6070=STK|7539=AAPL|6509=Rd|31=189.50");
        ShadowWebView web = Shadows.shadowOf((WebView) details.findViewById(R.id.tws_web_view));
        // Waits up to 150 × 20 ms (about 3 s) for the web view to receive data through
        // loadDataWithBaseURL.
        for (int i = 0; i < 150 && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Takes the first received body whose 6040 is PERF, or an empty string, which then becomes
        // the failing assertion's message.
        String asked = server.received().stream().filter(b -> "PERF".equals(TradingServer.field(b, "6040"))).findFirst().orElse("");
        assertTrue(asked, "JP".equals(TradingServer.field(asked, "35")) && asked.contains("performance.html"));
        assertEquals(page, web.getLastLoadDataWithBaseURL().data);
    }
}
