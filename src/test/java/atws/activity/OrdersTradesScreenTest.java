/*
 * Robolectric tests of the orders-and-trades screen. Each test opens the screen, answers its
 * orders ("ll") and trades ("j") requests with replies that carry the request's field 320, then
 * reads the list rows back. The first test starts the app itself and replies through a
 * LoopbackSession. The other two log in to a TradingServer and push replies to it. The helpers
 * find the last request of a message type, gather the TextViews of rows and column headers, and
 * wait until rows show in an expected order.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.allocation.Account;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app2.ComponentLocator;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;
import standin.TradingServer;

/** Orders and trades, opened from the navigation menu, lists the orders and the trades of its subscriptions' replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrdersTradesScreenTest {

    @After
    public void stop() throws Exception {
        // Runs after every test, including the two that log in to a TradingServer and never
        // install a loopback session.
        LoopbackSession.uninstall();
    }

    /**
     * Builds one "tag=value" pair from the tag's number; for example f(FixTags.size, 100) gives
     * the size tag's number, "=", then "100". The pairs are joined with "|" into reply bodies.
     */
    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    @Test
    public void ordersAndTradesOfTheRepliesAreListed() throws Exception {
        // Start-up comes first, waiting until the platform is initialised; only then is the
        // loopback session installed to take the screen's requests.
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // the menu's orders-and-trades item, as the navigation menu starts it
        Class<?> screenClass = ComponentLocator.getActivityProvider().getOrdersAndTradesActivity();
        assertEquals(OrdersTradesActivity.class, screenClass);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class);
        intent.putExtra("atws.activity.search.resetFilter", true);
        intent.putExtra("from_nav_menu", true);
        intent.putExtra("atws.intent.counter", 1);
        OrdersTradesActivity screen = Robolectric.buildActivity(OrdersTradesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // A screen that refuses to open finishes itself during setup, so isFinishing would already
        // be true here.
        assertFalse("orders and trades refused to show", screen.isFinishing());

        // One order: id 41, IBM, side B, 100 shares, Submitted. The rows are later checked for
        // "Buy" and "100".
        String ibm = String.join("|", f(FixTags.orderId, 41), f(FixTags.symbol, "IBM"),
                f(FixTags.side, "B"), f(FixTags.size, 100), f(FixTags.orderStatus, "Submitted"), f(FixTags.conidex, "8314@SMART"));
        // The reply takes the field 320 of the last "ll" request, so it answers the screen's own
        // orders subscription; the trades reply below does the same with the last "j" request.
        session.reply("ll", lastSent(session, "ll").getFieldValue(320), ibm);
        FixFieldMap trades = lastSent(session, "j");
        session.reply("j", trades.getFieldValue(320), String.join("|", f(FixTags.executionId, "E1"), f(FixTags.symbol, "MSFT"),
                f(FixTags.side, "S"), f(FixTags.size, 50), f(FixTags.price, "410.5"), f(FixTags.tradeTime, "20261213-14:30:00")));
        ShadowLooper.idleMainLooper();

        // Joins the texts of every adapter row, so one contains() check looks at all rows at once.
        String order = rows(screen.findViewById(R.id.live_orders_list));
        assertTrue(order, order.contains("IBM") && order.contains("Buy") && order.contains("100"));
        String trade = rows(screen.findViewById(R.id.trades_list));
        assertTrue(trade, trade.contains("MSFT") && trade.contains("Sell") && trade.contains("410.5"));
        // the trade's row, wider than the screen in its scrolled table, holds all its cells: none is cut at the screen's edge
        ViewGroup tradeRow = (ViewGroup) ((ListView) screen.findViewById(R.id.trades_list)).getChildAt(0);
        ViewGroup cells = tradeRow.findViewById(R.id.cell_container);
        View lastCell = cells.getChildAt(cells.getChildCount() - 1);
        // getLocationInWindow fills {x, y}; only x is compared. With the row at 0 and 1200 wide, a
        // last cell at 1100 and 120 wide ends at 1220 and fails.
        int[] cellAt = new int[2];
        int[] rowAt = new int[2];
        lastCell.getLocationInWindow(cellAt);
        tradeRow.getLocationInWindow(rowAt);
        assertTrue("last cell ends at x " + (cellAt[0] + lastCell.getWidth()) + ", its row at " + (rowAt[0] + tradeRow.getWidth()),
                cellAt[0] + lastCell.getWidth() <= rowAt[0] + tradeRow.getWidth());

        // the user taps the Trades tab, then the Orders tab, whose orders are asked for again
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The tab strip's first child holds the tab views: index 1 opens the Trades page and index
        // 0 the Orders page, as the pager's current item confirms.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(rows(screen.findViewById(R.id.trades_list)).contains("MSFT"));
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        // lastSent now finds the newest "ll" request, the one sent on returning to Orders, so the
        // repeated IBM order answers that request's 320.
        session.reply("ll", lastSent(session, "ll").getFieldValue(320), ibm);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(screen.findViewById(R.id.live_orders_list)).contains("IBM"));
    }

    /** Three live orders in one order-status message, listed in its order: IBM, MSFT, AAPL. */
    private static final String ORDERS = "6119=co|11=42|55=IBM|54=S|151=10|7108=Submitted|7094=8314@SMART|6070=STK|7113=LMT|7104=150.00|1=U1|7252=LMT"
            + "|11=41|55=MSFT|54=B|151=25|7108=Submitted|7094=272093@SMART|6070=STK|7113=LMT|7104=410.50|1=U1|7252=LMT"
            + "|11=43|55=AAPL|54=B|151=300|7108=Submitted|7094=265598@SMART|6070=STK|7113=LMT|7104=189.00|1=U1|7252=LMT";
    /**
     * The third order the tests expect: instruments sorted descending, and also the order in which
     * the trades are pushed. rowsInOrder awaits these when it is given no list.
     */
    private static final List<String> SYMBOLS = List.of("MSFT", "IBM", "AAPL");

    /** From the launcher: INSTRUMENT touched where it lies sorts the orders, touched again reverses them; an order update keeps that. */
    @Test
    public void headerTouchSortsTheOrdersThroughAnUpdate() throws Exception {
        TradingServer server = ServerLogin.server();
        OrdersTradesActivity screen = WatchlistCloudScreenTest.openFromMenu(ServerLogin.logIn(server, "trader"), "Orders and trades", OrdersTradesActivity.class);
        // The "320=<id>|" prefix of the first "ll" request the server received; every push starts
        // with it so the screen can match it to its subscription.
        String subscription = "320=" + TradingServer.field(ServerLogin.received(server, b -> "ll".equals(TradingServer.field(b, "35"))), "320") + "|";
        server.push("ll", subscription + ORDERS);
        ListView list = screen.findViewById(R.id.live_orders_list);
        // Before any touch the rows keep the message's order.
        assertEquals(List.of("IBM", "MSFT", "AAPL"), rowsInOrder(list, List.of("IBM", "MSFT", "AAPL")));
        OptionExerciseScreenTest.tap(screen, header(list, "INSTRUMENT"));
        // The first touch sorts ascending (AAPL, IBM, MSFT); the second, below, reverses to MSFT,
        // IBM, AAPL.
        assertEquals(List.of("AAPL", "IBM", "MSFT"), rowsInOrder(list, List.of("AAPL", "IBM", "MSFT")));
        OptionExerciseScreenTest.tap(screen, header(list, "INSTRUMENT"));
        assertEquals(SYMBOLS, rowsInOrder(list, SYMBOLS));
        // the same orders, MSFT's status changed and 5 filled: its row shows 5/25, still in the order the user chose
        server.push("ll", subscription + ORDERS.replace("MSFT|54=B|151=25|7108=Submitted", "MSFT|54=B|151=25|7108=PreSubmitted|14=5"));
        assertEquals(List.of("5/25"), rowsInOrder(list, List.of("5/25")));
        // With null, the symbols are read as they show now and must still be in descending order
        // after the update.
        assertEquals(SYMBOLS, rowsInOrder(list, null));
    }

    /** From the launcher, the Trades tab: TIME touched where it lies sorts the trades by their time, touched again the other way. */
    @Test
    public void tradesTimeTouchSortsTheTrades() throws Exception {
        TradingServer server = ServerLogin.server();
        OrdersTradesActivity screen = WatchlistCloudScreenTest.openFromMenu(ServerLogin.logIn(server, "trader"), "Orders and trades", OrdersTradesActivity.class);
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        String request = ServerLogin.received(server, b -> "j".equals(TradingServer.field(b, "35")));
        // Three trades sharing one 320 prefix: E1 MSFT at 14:30, E2 IBM at 15:10, E3 AAPL at
        // 13:05, pushed in the order of SYMBOLS.
        server.push("j", "320=" + TradingServer.field(request, "320") + "|17=E1|55=MSFT|54=B|151=25|44=410.5|60=20261215-14:30:00"
                + "|17=E2|55=IBM|54=S|151=10|44=150|60=20261215-15:10:00|17=E3|55=AAPL|54=B|151=300|44=189|60=20261215-13:05:00");
        ListView list = screen.findViewById(R.id.trades_list);
        assertEquals(SYMBOLS, rowsInOrder(list, SYMBOLS));
        // the pager slides to the Trades page as its frames are drawn
        View decor = screen.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // at starts at the decor's width so the loop runs at least once. Each round advances the
        // looper 20 ms, draws a frame, and rereads the TIME header's x. The loop stops once the
        // header lies left of the right edge, or after 200 rounds (4 seconds of looper time).
        int[] at = {decor.getWidth(), 0};
        for (int i = 0; i < 200 && at[0] >= decor.getWidth(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            decor.draw(new android.graphics.Canvas(frame));
            header(list, "TIME").getLocationInWindow(at);
        }
        // 13:05, 14:30, 15:10, then the other way
        OptionExerciseScreenTest.tap(screen, header(list, "TIME"));
        // Ascending time gives 13:05 AAPL, 14:30 MSFT, 15:10 IBM.
        assertEquals(List.of("AAPL", "MSFT", "IBM"), rowsInOrder(list, List.of("AAPL", "MSFT", "IBM")));
        OptionExerciseScreenTest.tap(screen, header(list, "TIME"));
        assertEquals(List.of("IBM", "MSFT", "AAPL"), rowsInOrder(list, List.of("IBM", "MSFT", "AAPL")));
    }

    /** The list's column header with the text. */
    private static View header(ListView list, String text) {
        // Searches the header_container of the list's parent; labels that are not shown are
        // skipped. get() throws if no shown label has exactly this text.
        List<TextView> labels = new ArrayList<>();
        OtherScreensTest.collect(((View) list.getParent()).findViewById(R.id.header_container), TextView.class, labels);
        return labels.stream().filter(t -> t.isShown() && text.contentEquals(t.getText())).findFirst().get();
    }

    /** The texts of the rows shown, top to bottom, that are among the awaited ones, once they are those (at most ten seconds), or all the symbols as they show now (none awaited). */
    private static List<String> rowsInOrder(ListView list, List<String> awaited) throws Exception {
        // With null, the symbols are the candidates to read, and null is passed on as the awaited
        // order.
        return WatchlistMarketDataScreenTest.rowsInOrder(list, awaited == null ? SYMBOLS : awaited, awaited);
    }

    /**
     * Walks every sent message and keeps the last one whose field 35 matches, so a newer request
     * of the same type wins. If none matches, it fails with the full list of sent messages.
     */
    private static FixFieldMap lastSent(LoopbackSession session, String type) {
        FixFieldMap found = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (type.equals(fields.getFieldValue(35))) found = fields;
        }
        if (found != null) return found;
        throw new AssertionError("no " + type + " request in " + session.sent());
    }

    /**
     * Builds each row's view afresh with getView(i, null, list) and appends every TextView's text
     * followed by a space. Rows run into one another with no separator.
     */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            for (TextView t : texts) shown.append(t.getText()).append(' ');
        }
        return shown.toString();
    }
}
