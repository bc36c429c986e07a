package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.quote.QuotePersistentItem;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/**
 * Logged in to the stand-in: a watchlist row shows last, change, change % and volume of one market
 * data reply, drawn collapsed, within the row as are the header's, the values right of the instrument; the LAST header touched is underlined once the table shows the sort; its last price touched twice (expand: the expanded row shows today's high and low pushed after it opened; open) its contract details show the symbol as
 * title and the quote with the bid and the ask and their sizes, the volume in the market data section once it is expanded.
 * The Bid and Ask columns chosen in the columns editor, opened from the page menu of the toolbar's three dots touched
 * where they lie, show the bid and the ask.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, 1080x1920, for each test: the table keeps the density it first met (the shadow width it subtracts)
@Config(application = TwsApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchlistMarketDataScreenTest {

    private static final String QUOTE = "|55=AAPL|6070=STK|31=189.50|82=+1.25|83=+0.66%|87=52.3M|84=189.49|86=189.51|88=300|85=500|6078=OPT";

    @After
    public void stop() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    @Test
    public void rowShowsTheQuoteAndOpensContractDetailsShowingIt() throws Exception {
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = watchlist(server).get();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "52.3M");
        assertTrue(shown.toString(), shown.containsAll(List.of("189.50", "+1.25", "+0.66%", "52.3M")));
        // plain rows are drawn collapsed: no chart is asked for and none is waited for
        assertFalse(shown.toString(), shown.toString().contains("loading chart"));
        // the header's and the row's value cells lie within their rows
        View table = ((android.widget.ViewFlipper) screen.findViewById(R.id.swiper)).getCurrentView();
        for (String cell : List.of("LAST", "CHG", "% CHANGE", "189.50", "+1.25", "+0.66%", "52.3M")) {
            cellWithinItsRow(table, cell);
        }
        // the first value cell lies right of the instrument cell, in the header as in the row: its text is drawn clear of the instrument's
        cellRightOf(table, "INSTRUMENT", "LAST");
        // a row holding no position shows no Pos label
        assertFalse(shown.toString(), shown.contains("Pos"));
        cellRightOf(table, "AAPL", "189.50");

        // touched where it lies, the last price's cell: the first touch expands its row, the second opens that row's contract details
        OptionExerciseScreenTest.tap(screen, cellWithinItsRow(table, "189.50"));
        // the expanded row shows today's high and low pushed after it opened
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + "|70=133.10|71=128.40");
        shown = waitFor(table, "128.40");
        assertTrue(shown.toString(), shown.containsAll(List.of("Today H/L", "133.10", "128.40")));
        OptionExerciseScreenTest.tap(screen, cellWithinItsRow(table, "189.50"));
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("the touched row opened nothing", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("265598@SMART", ((ContractSelection) next.getParcelableExtra("atws.contractdetails.data")).conidEx());
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        shown = waitFor(details.getWindow().getDecorView(), "+0.66%");
        assertTrue(shown.toString(), shown.containsAll(List.of("AAPL", "189.50", "+1.25", "+0.66%", "189.49", "189.51")));
        assertEquals("300", ((TextView) details.findViewById(R.id.bidVolumeS)).getText().toString());
        TextView askSize = details.findViewById(R.id.askVolumeS);
        assertTrue("ask size shown", askSize.isShown());
        assertEquals("500", askSize.getText().toString());
        // the trade buttons name their actions; a stock's details offer no future spreads
        assertEquals("Full screen chart", ((TextView) details.findViewById(R.id.full_chart)).getText().toString());
        assertEquals("Sell", ((TextView) details.findViewById(R.id.btn_sell)).getText().toString());
        assertEquals("Buy", ((TextView) details.findViewById(R.id.btn_buy)).getText().toString());
        assertFalse("futures button on a stock", details.findViewById(R.id.futures_button).isShown());
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(details.getWindow().getDecorView(), TextView.class, texts);
        View view = texts.stream().filter(t -> "Market data".equals(t.getText().toString())).findFirst().get();
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
        // this quote comes in the server's compressed frame, read as its plain message
        server.pushCompressed("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        shown = waitFor(details.getWindow().getDecorView(), "52.3M");
        assertTrue(shown.toString(), shown.contains("52.3M"));
        // back on the watchlist: the LAST header, touched where it lies, sorts by it and is underlined with the table's (paced) update
        OptionExerciseScreenTest.tap(screen, cellWithinItsRow(table, "LAST"));
        for (int i = 0; i < 50 && underline(table, "LAST") == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0xFF, Color.alpha(underline(table, "LAST")));
    }

    /** Bid and Ask ticked in the columns editor, opened from the page menu's Edit columns, show the bid and the ask. */
    @Test
    public void bidAndAskColumnsShowTheQuote() throws Exception {
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = withColumns(watchlist(server), "Bid", "Ask");
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE);
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "189.51");
        assertTrue(shown.toString(), shown.containsAll(List.of("189.50", "189.49", "189.51")));
    }

    /** An advisor's Realized P&L column, ticked in the columns editor, shows the realized P&L of the quote, not its change %. */
    @Test
    public void realizedPnlColumnShowsTheRealizedPnl() throws Exception {
        TradingServer server = ServerLogin.server();
        // an advisor (feature 33 of 7007) is offered the column
        QuotesActivity screen = withColumns(watchlist(server, "|7007=8589934592"), "Realized P&L");
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE + "|79=+42.10");
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "+42.10");
        assertTrue(shown.toString(), shown.contains("+42.10"));
    }

    /** The calendar days to the last trading day column, chosen in the columns editor, shows the days the quote carries (7242). */
    @Test
    public void calendarDaysColumnShowsTheDaysToTheLastTradingDay() throws Exception {
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = withColumns(watchlist(server), "Calendar days to last trading day");
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE + "|7242=45");
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "45");
        assertTrue(shown.toString(), shown.containsAll(List.of("189.50", "DAYS TO LTD", "45")));
    }

    /** The Dividend date column, ticked in the columns editor, shows the quote's dividend date, not its delta. */
    @Test
    public void dividendDateColumnShowsTheDate() throws Exception {
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = withColumns(watchlist(server), "Dividend date");
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequest(server), "6119") + QUOTE + "|7288=20250314|7308=0.512");
        List<String> shown = waitFor(screen.findViewById(R.id.swiper), "20250314");
        assertTrue(shown.toString(), shown.contains("20250314"));
        assertFalse(shown.toString(), shown.contains("0.512"));
    }

    /** Ticks the columns in the columns editor, opened from the page menu of the toolbar's three dots touched where they lie, and saves them; the watchlist shows them. */
    static QuotesActivity withColumns(ActivityController<QuotesActivity> watchlists, String... columns) throws Exception {
        QuotesActivity screen = watchlists.get();
        // the three-dot icon draws its dots opaque; touched at its laid-out middle, it asks for the page menu (dialog 82);
        // Robolectric's showDialog calls only onCreateDialog(int), so its creation, preparation and showing are done here as Android does them
        TextView dots = screen.getWindow().getDecorView().findViewById(R.id.vertical_ellipsis_icon_id);
        dots.draw(new Canvas(Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0xFF, Color.alpha(dots.getPaint().getColor()));
        OptionExerciseScreenTest.tap(screen, dots);
        assertEquals(82, (int) Shadows.shadowOf(screen).getLastShownDialogId());
        Dialog menu = LogoutScreenTest.shownDialog(screen, 82);
        ShadowLooper.idleMainLooper();
        View row = rowShowing(menu.getWindow().getDecorView(), "Edit columns");
        row.performClick();
        Intent editIntent = ServerLogin.nextScreen(2000);
        assertEquals(ColumnsEditorActivity.class.getName(), editIntent.getComponent().getClassName());
        watchlists.pause().stop();
        Activity editor = Robolectric.buildActivity(ColumnsEditorActivity.class, editIntent).setup().get();
        ListView rows = editor.findViewById(R.id.editor_list);
        for (String column : columns) {
            int position = -1;
            for (int i = 0; i < rows.getAdapter().getCount() && position < 0; i++) {
                List<TextView> texts = new ArrayList<>();
                OtherScreensTest.collect(rows.getAdapter().getView(i, null, rows), TextView.class, texts);
                position = texts.stream().anyMatch(t -> column.equals(t.getText().toString())) ? i : -1;
            }
            assertTrue(column + " in the editor", position >= 0);
            rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        }
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity editorShadow = Shadows.shadowOf(editor);
        Shadows.shadowOf(screen).receiveResult(editIntent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        watchlists.restart().resume();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Three rows with their quotes: LAST touched where it lies sorts them up by the last price, touched again down, CHG up by
     * the change; each order is kept through the quotes pushed after it, the add-instrument row stays last.
     */
    @Test
    public void headerTouchesSortTheRows() throws Exception {
        TradingServer server = ServerLogin.server();
        QuotesActivity screen = watchlist(server, 265598, 272093, 4815747).get();
        View table = ((android.widget.ViewFlipper) screen.findViewById(R.id.swiper)).getCurrentView();
        pushQuotes(server, table, 0);
        assertEquals(List.of("AAPL", "MSFT", "NVDA", "Add instrument"), rowsInOrder(table, null));
        String[][] touches = {{"LAST", "NVDA", "AAPL", "MSFT"}, {"LAST", "MSFT", "AAPL", "NVDA"}, {"CHG", "MSFT", "AAPL", "NVDA"}};
        for (int i = 0; i < touches.length; i++) {
            OptionExerciseScreenTest.tap(screen, cellWithinItsRow(table, touches[i][0]));
            List<String> expected = List.of(touches[i][1], touches[i][2], touches[i][3], "Add instrument");
            assertEquals(touches[i][0] + " touched", expected, rowsInOrder(table, expected));
            pushQuotes(server, table, i + 1);
            assertEquals(touches[i][0] + " touched, quotes pushed", expected, rowsInOrder(table, null));
        }
    }

    /** Pushes each row's quote to its market-data request, with the volume n.1M, and waits until the rows show it. */
    private static void pushQuotes(TradingServer server, View table, int n) throws Exception {
        String[][] quotes = {{"265598", "AAPL|31=189.50|82=+1.25"}, {"272093", "MSFT|31=411.20|82=-2.10"}, {"4815747", "NVDA|31=118.40|82=+3.05"}};
        for (String[] quote : quotes) {
            String request = ServerLogin.received(server, body -> "I".equals(TradingServer.field(body, "35"))
                    && (quote[0] + "@SMART").equals(TradingServer.field(body, "7094")));
            server.push("i", "6119=" + TradingServer.field(request, "6119") + "|55=" + quote[1] + "|6070=STK|87=" + n + ".1M");
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 500 && shown.stream().filter((n + ".1M")::equals).count() < 3; i++) {
            shown = waitFor(table, n + ".1M", 1);
        }
    }

    /** The rows' instruments (and the add-instrument row), top to bottom, once they show in the awaited order (at most ten seconds), or as they show now (none awaited). */
    private static List<String> rowsInOrder(View table, List<String> awaited) throws InterruptedException {
        return rowsInOrder(table, List.of("AAPL", "MSFT", "NVDA", "Add instrument"), awaited);
    }

    /** The shown texts among the words, top to bottom, once they are the awaited ones (at most ten seconds), or as they show now (none awaited). */
    static List<String> rowsInOrder(View table, List<String> words, List<String> awaited) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < (awaited == null ? 1 : 500) && !rows.equals(awaited); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(table, TextView.class, texts);
            rows = texts.stream().filter(t -> t.isShown() && words.contains(t.getText().toString()))
                    .sorted(java.util.Comparator.comparingInt(t -> {
                        int[] at = new int[2];
                        t.getLocationInWindow(at);
                        return at[1];
                    })).map(t -> t.getText().toString()).toList();
            Thread.sleep(awaited == null ? 0 : 20);
        }
        return rows;
    }

    /** Logs in; the watchlist the app opens holds the user's page kept from an earlier session. */
    static ActivityController<QuotesActivity> watchlist(TradingServer server, int... conids) throws Exception {
        return watchlist(server, "", conids);
    }

    /** The same, the login's reply carrying the fields given besides (e.g. the user's features, 7007). */
    static ActivityController<QuotesActivity> watchlist(TradingServer server, String loginFields, int... conids) throws Exception {
        // view animations do not run here: pages switch at once, as with animations turned off
        atws.shared.ui.PageSwiper.setAnimationsEnabled(false);
        // the login's reply names the chart periods the user may see ('|' written as a JSON escape)
        server.reply("A", "108=30|7098=60|7005=U1234567|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}" + loginFields);
        ServerLogin.logIn(server, "trader");
        Intent next = ServerLogin.nextScreen(5000);
        assertNotNull(next);
        if (conids.length == 0) {
            storedPage();
        } else {
            storedPage(conids);
        }
        ActivityController<QuotesActivity> watchlists = Robolectric.buildActivity(QuotesActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return watchlists;
    }

    /** The logged-in user's page kept from an earlier session: two stocks. */
    static void storedPage() {
        storedPage(265598, 8314);
    }

    /** The user's page kept from an earlier session: the stocks of the contract ids. */
    static void storedPage(int... conids) {
        QuotePage page = new QuotePage("Tech", false);
        for (int conid : conids) {
            QuotePersistentItem item = new QuotePersistentItem(conid, "SMART");
            item.setSecType("STK");
            page.addQuote(item);
        }
        WatchlistSyncHelper.getStorage().saveItems(List.of(new WatchlistPersistentItem(page)), null);
    }

    /** The clickable row under the root that shows the text. */
    static View rowShowing(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, texts);
        View view = texts.stream().filter(t -> text.equals(t.getText().toString())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not in " + texts.stream().map(t -> t.getText().toString()).toList()));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown cell under the table with the text, checked to lie, as laid out, within its row (the table's child that holds it). */
    static View cellWithinItsRow(View table, String text) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(table, TextView.class, texts);
        View cell = texts.stream().filter(t -> t.isShown() && text.equals(t.getText().toString())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not shown"));
        View row = cell;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        int[] rowAt = new int[2];
        cell.getLocationInWindow(at);
        row.getLocationInWindow(rowAt);
        assertTrue(text + " at x " + at[0] + "-" + (at[0] + cell.getWidth()) + " y " + at[1] + "-" + (at[1] + cell.getHeight())
                        + ", its row at x " + rowAt[0] + "-" + (rowAt[0] + row.getWidth()) + " y " + rowAt[1] + "-" + (rowAt[1] + row.getHeight()),
                at[0] >= rowAt[0] && at[0] + cell.getWidth() <= rowAt[0] + row.getWidth()
                        && at[1] >= rowAt[1] && at[1] + cell.getHeight() <= rowAt[1] + row.getHeight());
        return cell;
    }

    /** Checks that the two shown texts, as laid out and drawn, lie inside the window and the second starts at least a space right of where the first ends. */
    static void textsApart(TextView first, TextView second) {
        float[] drawn = new float[4];
        TextView[] views = {first, second};
        for (int i = 0; i < 2; i++) {
            int[] at = new int[2];
            views[i].getLocationInWindow(at);
            drawn[2 * i] = at[0] + views[i].getTotalPaddingLeft() + views[i].getLayout().getLineLeft(0);
            drawn[2 * i + 1] = at[0] + views[i].getTotalPaddingLeft() + views[i].getLayout().getLineRight(0);
        }
        String where = first.getText() + " drawn at x " + drawn[0] + "-" + drawn[1] + ", " + second.getText() + " at x " + drawn[2] + "-" + drawn[3];
        assertTrue(where, first.isShown() && second.isShown() && drawn[0] >= 0 && drawn[3] <= first.getRootView().getWidth());
        assertTrue(where, drawn[2] - drawn[1] >= first.getPaint().measureText(" "));
    }

    /** The colour of the line that the shown header cell with the text draws under it; 0 when it draws none. */
    static int underline(View table, String header) {
        int[] color = {0};
        View cell = cellWithinItsRow(table, header);
        cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }

    /** Checks that the cell (the view the table gave a width) showing the value starts, as laid out, right of the one showing the instrument. */
    static void cellRightOf(View table, String instrument, String value) {
        View[] cells = {cellWithinItsRow(table, instrument), cellWithinItsRow(table, value)};
        int[][] at = new int[2][2];
        for (int i = 0; i < 2; i++) {
            while (cells[i].getLayoutParams().width <= 0) {
                cells[i] = (View) cells[i].getParent();
            }
            cells[i].getLocationInWindow(at[i]);
        }
        assertTrue(value + "'s cell at x " + at[1][0] + "-" + (at[1][0] + cells[1].getWidth()) + ", " + instrument + "'s at x " + at[0][0] + "-" + (at[0][0] + cells[0].getWidth()),
                at[1][0] >= at[0][0] + cells[0].getWidth());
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

    /** The texts shown under the view once the awaited one shows (or after ten seconds). */
    static List<String> waitFor(View root, String awaited) throws InterruptedException {
        return waitFor(root, awaited, 500);
    }

    /** The texts shown under the view once the awaited one shows (or after the given number of 20 ms steps). */
    static List<String> waitFor(View root, String awaited, int steps) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < steps && !shown.contains(awaited); i++) {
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
