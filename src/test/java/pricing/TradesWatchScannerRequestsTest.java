package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.FixFieldMap;
import messages.core.FixTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import scanner.ScannerParamsCallback;
import trades.TradeCallback;
import trades.TradeHandler;
import watch.WatchCallback;
import watch.WatchItem;

/** Trades, watchlist and scanner requests: what TradingControl sends, and where the reply ends up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class TradesWatchScannerRequestsTest {

    private LoopbackSession session;
    private final TradingControl control = TradingControl.getInstance();
    private final List<Object> received = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        session = LoopbackSession.install();
    }

    @After
    public void disconnect() throws Exception {
        LoopbackSession.uninstall();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    private static String fields(String... parts) {
        return String.join("|", parts);
    }

    private String lastRequestId() {
        return session.lastSent().getFieldValue(320);
    }

    @Test
    public void tradesRequestAndExecutionReply() {
        control.requestTrades(new trades.TradeRequest("U1", 7), new TradeCallback() {
            @Override public void onTrade(TradeHandler.Trade trade) { received.add(trade); }
            @Override public void onError(String error) { received.add(error); }
        });
        FixFieldMap sent = session.lastSent();
        assertEquals("TR", sent.getFieldValue(35));
        assertEquals("U1", sent.getFieldValue(1));
        assertEquals("7", sent.getFieldValue(FixTags.tradesDays.getTag()));
        session.reply("TR", lastRequestId(), fields(f(FixTags.executionId, "E1"), f(FixTags.side, "S"),
                f(FixTags.formattedSize, "100"), f(FixTags.price, "101.5"), f(FixTags.commission, "1.25")));
        TradeHandler.Trade trade = (TradeHandler.Trade) received.get(0);
        assertEquals("E1", trade.executionId());
        assertEquals(Character.valueOf('S'), trade.side());
        assertEquals("101.5", trade.price());
        assertEquals(1.25, trade.commission(), 0);
    }

    @Test
    public void watchlistRequestListsEveryItemAndReplyGivesTheAction() {
        control.requestWatchList(Arrays.asList(new WatchItem("1", "Tech", "h1"), new WatchItem("2", "Banks", "h2")),
                new WatchCallback() {
                    @Override public void onWatch(String action, WatchItem item) { received.add(action + ":" + item.name()); }
                    @Override public void onError(String error) { received.add(error); }
                });
        String text = session.lastSentText();
        assertTrue(text.contains("\u0001" + f(FixTags.watchlistName, "Tech") + "\u0001"));
        assertTrue(text.contains("\u0001" + f(FixTags.watchlistName, "Banks") + "\u0001"));
        session.reply("WL", lastRequestId(), fields(f(FixTags.watchlistAction, "U"), f(FixTags.watchlistId, "2"),
                f(FixTags.watchlistName, "Banks")));
        assertEquals(Arrays.asList("U:Banks"), received);
    }

    @Test
    public void scannerParamsReplyGivesEveryOfferedValue() {
        control.requestScannerParams(true, new ScannerParamsCallback() {
            @Override public void onParams(String[] instruments, String[] scanTypes, String[] locations) {
                received.add(Arrays.asList(instruments) + " " + Arrays.asList(scanTypes));
            }
            @Override public void onError(String error) { received.add(error); }
        });
        assertEquals("SP", session.lastSent().getFieldValue(35));
        session.reply("SP", lastRequestId(), fields(f(FixTags.instrumentType, "STK"), f(FixTags.instrumentType, "FUT"),
                f(FixTags.scanType, "TOP_PERC_GAIN")));
        assertEquals(Arrays.asList("[STK, FUT] [TOP_PERC_GAIN]"), received);
    }
}
