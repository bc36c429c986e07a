/*
 * Checks that the TipRanks screen, opened with a ticker and a widget, sends its request over a
 * LoopbackSession and reads the links from the faked reply. It then fetches a token from a local
 * HTTP server given as the api link and loads the coverage page with the ticker and the token.
 * tearDown uninstalls the session, clears the OCRA handler and the URL cache, and stops the token
 * server, so the next test shares none of this state.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.tipranks.TipRanksActivity;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.OcraHandler;

/** The analysts' page a contract's research panel opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class TipRanksScreenTest {

    private HttpServer tokenServer;

    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
        OcraHandler.getInstance().clear();
        TipRanksUrlFormer.clearCache();
        // stop(0) stops at once without waiting for open exchanges. The null check covers a test
        // that failed before creating the server.
        if (tokenServer != null) tokenServer.stop(0);
    }

    /** The screen asks the server for the analysts' links, fetches a token and loads the ratings page of the contract with it. */
    @Test
    public void analystRatingsPageLoadsForTheContractWithAFreshToken() throws Exception {
        // the token service, on this machine's loopback
        tokenServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to /token gets status 200 and the body "tok123". Its exact byte length is
        // given up front, and the exchange is then closed.
        tokenServer.createContext("/token", exchange -> {
            byte[] body = "tok123".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenServer.start();
        // The server was bound to port 0, so the system picked a free port; the api link is built
        // from the port actually bound.
        String api = "http://localhost:" + tokenServer.getAddress().getPort() + "/token";

        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipRanksActivity.class)
                .putExtra("tipranks_widget", "COVERAGE")
                .putExtra("tipranks_widget_availability", new CharSequence[] {"COVERAGE", "ANALYSIS"})
                .putExtra("ticker", "IBM");
        TipRanksActivity screen = Robolectric.buildActivity(TipRanksActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!screen.isFinishing());
        // The request the screen sent on creation; its field 7258 must name tipranks.
        FixFieldMap sent = session.lastSent();
        assertEquals("tipranks", sent.getFieldValue(7258));
        // The reply carries the request's field 320 value and lists four link groups. Each group
        // repeats 7258=tipranks, names the link in 58 and gives its URL in 7259. The api link is
        // the local token server.
        session.reply("B", sent.getFieldValue(320), "7258=tipranks|58=api|7259=" + api
                + "|7258=tipranks|58=support|7259=https://analysts.invalid/support/"
                + "|7258=tipranks|58=coverage|7259=https://analysts.invalid/coverage"
                + "|7258=tipranks|58=analyst|7259=https://analysts.invalid/analyst");

        WebView page = screen.findViewById(atws.app.R.id.tws_web_view);
        // The page loads only after the token is fetched, so the loop idles the main looper every
        // 20 ms for up to 10 s until the web view has a loaded URL.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(page).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String url = shadowOf(page).getLastLoadedUrl();
        // The expected URL is the coverage link with the intent's ticker and the token server's
        // body appended. The colour parameter's value is not checked.
        assertTrue(url, url != null && url.startsWith("https://analysts.invalid/coverage?ticker=IBM&token=tok123&color="));
    }
}
