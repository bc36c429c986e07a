package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.quotes.QuotesActivity;
import atws.app.ProgramStartTest;
import atws.app.R;
import atws.shared.persistent.AppPreferences;
import standin.TradingServer;

/**
 * A server that stops answering the app's heartbeats (35=u 6040=H): once they go unanswered for
 * the login's heartbeat timeout, the app drops the connection and logs in again (7079=4), and the
 * login's own requests follow on the new connection, with the watchlist the app opened after the
 * first login still shown. The next loss, seconds after the new socket's opening, logs in again to
 * the same server, where the app stays once the heartbeats are answered again. The watchlist's row
 * asks for its market data again after each new login and shows the quote pushed after the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatReconnectScreenTest {

    private static List<String> types(List<String> bodies) {
        List<String> types = new ArrayList<>();
        for (String b : bodies) {
            types.add(TradingServer.field(b, "35") + ("A".equals(TradingServer.field(b, "35")) ? "/" + TradingServer.field(b, "7079") : ""));
        }
        return types;
    }

    @Test
    public void unansweredHeartbeatsLeadToTheReconnect() throws Exception {
        // the default replies without the heartbeat's answer: a server that is lost
        Path replies = Files.createTempFile("no-heartbeat", ".txt");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(TradingServer.DEFAULT_REPLIES)) {
            if (!line.startsWith("u?6040=H")) {
                lines.add(line);
            }
        }
        Files.write(replies, lines);
        TradingServer server = new TradingServer(replies);
        // heartbeat every second, 2 seconds for its answer
        server.reply("A", "108=1|7098=2|7005=U1234567");
        // from the launcher to the login screen, the host setting pointing at the stand-in, and the login
        AppPreferences.instance.setFarm("localhost:" + server.port());
        ServerLogin.typeAndLogIn(LogoutScreenTest.loginScreenFromTheLauncher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)), "user1", "secret");
        ProgramStartTest.start(ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS));
        // the watchlist that the main screen opens, on the user's stored page: its rows subscribe again at each new login
        Intent watchlist = ServerLogin.nextScreen(5000);
        assertNotNull(watchlist);
        WatchlistMarketDataScreenTest.storedPage();
        QuotesActivity screen = Robolectric.buildActivity(QuotesActivity.class, watchlist).setup().get();

        int reconnect = -1;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (reconnect < 0 || types(server.received()).stream().skip(reconnect).noneMatch("SF"::equals))) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            reconnect = types(server.received()).indexOf("A/4");
        }
        List<String> received = types(server.received());
        assertTrue(received.toString(), reconnect > 0);
        // the last message before the reconnect, the watchlist's subscriptions aside (a loaded machine opens it late)
        List<String> before = received.subList(0, reconnect).stream().filter(type -> !"I".equals(type)).collect(Collectors.toList());
        assertEquals("heartbeats before the reconnect: " + received, "u", before.get(before.size() - 1));
        // the new session's login chain goes on (the login's completion ran on the worker thread
        // without an uncaught error): its columns descriptor and tour file requests
        assertTrue(received.toString(), received.subList(reconnect, received.size()).containsAll(List.of("DS", "SF", "I")));

        // that session's heartbeats go unanswered too: a loss within seconds of its socket's opening, and the app
        // logs in again to the same server (the host setting's); the server then answers again and the app stays
        int again = -1;
        end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && again < 0) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            received = types(server.received());
            again = received.subList(reconnect + 1, received.size()).indexOf("A/4");
        }
        server.reply("u?6040=H", "6040=h");
        assertTrue("logged in again after the second loss: " + received, again >= 0);
        again += reconnect + 1;
        end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && types(server.received()).stream().skip(again).noneMatch("SF"::equals)) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        received = types(server.received());
        assertTrue(received.toString(), received.subList(again, received.size()).containsAll(List.of("DS", "SF", "I")));
        // the shown AAPL row, asked for again on the new connection, shows the quote pushed then
        String quote = WatchlistMarketDataScreenTest.lastQuoteRequest(server);
        server.push("i", "6119=" + TradingServer.field(quote, "6119") + "|55=AAPL|6070=STK|31=190.75");
        WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.swiper), "190.75");
        WatchlistMarketDataScreenTest.cellWithinItsRow(((ViewFlipper) screen.findViewById(R.id.swiper)).getCurrentView(), "190.75");
        end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("no further login once answered: " + types(server.received()), again, types(server.received()).lastIndexOf("A/4"));
    }
}
