package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.partitions.PartitionedPortfolioAdapter;
import atws.app.TwsApp;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/** Logged in to the stand-in with partitions allowed (7007 bit 24): the portfolio from its menu row in partitioned mode. */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, 1080x1920, for each test: the table keeps the density it first met
@Config(application = TwsApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class PartitionedPortfolioScreenTest {

    /** One stock position as the server's snapshot gives it (see PortfolioScreenTest), with its last price. */
    private static final String POSITION = "9913=r1|6119=0|7094=265598@SMART|6070=STK|7512=2|55=AAPL|7221=AAPL|76=100|73=17,250|77=+1,200|31=172.50";

    /** A cash balance as the server's snapshot gives it: row type 16, the currency as symbol, the amount as market value. */
    private static final String CASH = "9913=r2|6119=0|7158=16|55=EUR|73=1,500";

    /** The columns descriptor's portfolio columns, a field each: instrument (55), last (31), position (76), market value (73). */
    private static final String COLUMNS = "8082={\"fields\":[{\"id\":\"SYM\",\"fix_tag\":55},{\"id\":\"LST\",\"fix_tag\":31},{\"id\":\"POS\",\"fix_tag\":76},"
            + "{\"id\":\"MV\",\"fix_tag\":73}],\"columns\":[{\"id\":\"INSTRUMENT\",\"display_name\":\"Instrument\",\"fields\":[\"SYM\"]},"
            + "{\"id\":\"LAST\",\"display_name\":\"Last\",\"fields\":[\"LST\"]},{\"id\":\"POSITION\",\"display_name\":\"Position\",\"fields\":[\"POS\"]},"
            + "{\"id\":\"MKT_VALUE\",\"display_name\":\"Mkt Value\",\"fields\":[\"MV\"]}],"
            + "\"default_columns\":[{\"table\":\"PORTFOLIO\",\"columns\":[\"INSTRUMENT\",\"LAST\",\"POSITION\",\"MKT_VALUE\"]}]}";

    @After
    public void stop() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    /**
     * The server's partition tree (sub type Z) shows as a section row with its name and market value, and a touch on the
     * section asks for its positions, whose snapshot then gives a position row under the section: within its row, under
     * the section's column headers, with its values, each value's text within the row; the section's daily P&L apart from its label.
     */
    @Test
    // the texts measured and drawn as on a device
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void partitionTreeShowsSectionsAndTheirPositions() throws Exception {
        RecyclerView list = sectionWith(POSITION);
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(list, "172.50");
        assertTrue(shown.toString(), shown.contains("AAPL") && shown.contains("172.50"));
        List<PartitionedPortfolioRow> rows = ((PartitionedPortfolioAdapter) list.getAdapter()).getSortedRows();
        assertEquals(PartitionType.SECTION, rows.get(0).getType());
        assertEquals(PartitionType.POSITION, rows.get(1).getType());
        String[][] columns = {{"INSTRUMENT", "AAPL"}, {"LAST", "172.50"}, {"POSITION", "100"}, {"MKT VALUE", "17,250"}};
        for (String[] column : columns) {
            cellUnderItsHeader(list, column[0], column[1]);
            // the value's own text view, not only the cell the table sized, lies within its row
            WatchlistMarketDataScreenTest.cellWithinItsRow(list, column[1]);
        }
        // the section row's daily P&L drawn apart from its label
        WatchlistMarketDataScreenTest.textsApart(list.getRootView().findViewById(atws.app.R.id.pl_title), list.getRootView().findViewById(atws.app.R.id.pnl));
    }

    /** A future's row shows, under its instrument and within its row, the description the server sent for it, not its key. */
    @Test
    public void positionRowShowsItsDescription() throws Exception {
        RecyclerView list = sectionWith("9913=r1|6119=0|7094=495512563@CME|6070=FUT|7512=2|55=ES|7219=ES|7220=MAR 27|7221=CME|76=2|73=501,225|31=5,012.25");
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(list, "5,012.25");
        assertFalse(shown.toString(), shown.contains("495512563@CME"));
        View instrument = WatchlistMarketDataScreenTest.cellWithinItsRow(list, "ES");
        View description = WatchlistMarketDataScreenTest.cellWithinItsRow(list, "MAR 27");
        int[][] at = new int[2][2];
        instrument.getLocationInWindow(at[0]);
        description.getLocationInWindow(at[1]);
        assertTrue("ES ends at y " + (at[0][1] + instrument.getHeight()) + ", MAR 27 starts at y " + at[1][1], at[1][1] >= at[0][1] + instrument.getHeight());
    }

    /** A columns descriptor with an option this app does not know (a newer server's) on its last column and no legacy keys
     *  (an empty "legacy_keys") is taken: the position's last price under that column's own header. */
    @Test
    public void descriptorWithAnUnknownOptionAndNoLegacyKeysGivesItsColumns() throws Exception {
        String columns = COLUMNS.replace("\"Last\",\"fields\":[\"LST\"]", "\"Last price\",\"fields\":[\"LST\"],\"options\":[\"NEWER_OPTION\"]")
                .replace("\"default_columns\"", "\"legacy_keys\":{},\"default_columns\"");
        RecyclerView list = sectionWith(POSITION, columns);
        WatchlistMarketDataScreenTest.waitFor(list, "172.50");
        cellUnderItsHeader(list, "LAST PRICE", "172.50");
    }

    /**
     * A cash balance in a section shows as a cash row with its amount and its "close balance" button,
     * disabled with a warning naming the currency while it can't be converted directly.
     */
    @Test
    public void cashRowShowsItsBalanceAndTheCloseOffer() throws Exception {
        RecyclerView list = sectionWith(CASH);
        WatchlistMarketDataScreenTest.waitFor(list, "1,500");
        assertEquals(PartitionType.CASH, ((PartitionedPortfolioAdapter) list.getAdapter()).getSortedRows().get(1).getType());

        RecyclerView.ViewHolder cash = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(cash, 1);
        assertEquals("1,500", ((TextView) cash.itemView.findViewById(atws.app.R.id.MARKET_VALUE)).getText().toString());
        // the available currencies come from an exchange that, in the first commit, answers itself
        // with none: the balance can't be converted directly, so its button is shown disabled with the warning
        TextView closeBalance = cash.itemView.findViewById(atws.app.R.id.close_balance_button);
        assertEquals(View.VISIBLE, closeBalance.getVisibility());
        assertFalse(closeBalance.isEnabled());
        TextView warning = cash.itemView.findViewById(atws.app.R.id.cannot_convert_directly_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("EUR"));
    }

    /** The partition tree sent again with a partition under the known one: the section, touched, shows the new subsection under it. */
    @Test
    public void partitionAddedToTheTreeShowsUnderItsSection() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=16777216");
        server.reply("DS", COLUMNS);
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        PartitionedPortfolioActivity screen = WatchlistCloudScreenTest.openFromMenu(main, "Portfolio", PartitionedPortfolioActivity.class);
        String request = ServerLogin.received(server, body -> "O".equals(TradingServer.field(body, "35")) && "S".equals(TradingServer.field(body, "6040")));
        String reply = "320=" + TradingServer.field(request, "320") + "|";
        server.push("O", reply + "6040=Z|7160=P1|7158=1|7168=bcl=Stocks;gt=12,500;idt=+40");
        RecyclerView list = screen.findViewById(atws.app.R.id.portfolio_list);
        WatchlistMarketDataScreenTest.waitFor(list, "Stocks");
        // the tree again: the section's new value, and a partition under it
        server.push("O", reply + "6040=Z|7160=P1|7158=1|7168=bcl=Stocks;gt=13,000;idt=+40|7160=P2|7158=1|7168=bcl=Tech;cl=P1;gt=5,000");
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(list, "13,000");
        assertTrue(shown.toString(), shown.contains("13,000"));

        OptionExerciseScreenTest.tap(screen, WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Stocks"));
        shown = WatchlistMarketDataScreenTest.waitFor(list, "Tech");
        assertTrue(shown.toString(), shown.contains("Tech"));
    }

    /** A drag that starts on an open section's details and scrolls the list (the list takes the gesture, the details get a cancel) does not toggle them. */
    @Test
    public void dragFromTheSectionDetailsDoesNotToggleThem() throws Exception {
        RecyclerView list = sectionWith(POSITION);
        WatchlistMarketDataScreenTest.waitFor(list, "172.50");
        PartitionedPortfolioRow.SectionData section = ((PartitionedPortfolioAdapter) list.getAdapter()).getSortedRows().get(0).getSection();
        boolean detailsExpanded = section.isDetailsExpanded();
        View details = list.findViewById(atws.app.R.id.details);
        int[] at = new int[2];
        details.getLocationInWindow(at);
        float x = at[0] + details.getWidth() / 2f;
        float y = at[1] + details.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        View root = list.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // a quick swipe: its first move already past the list's touch slop
        for (int i = 1; i <= 3; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 120 * i, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 80, android.view.MotionEvent.ACTION_UP, x, y + 360, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(detailsExpanded, section.isDetailsExpanded());
    }

    /**
     * Logs in, opens the portfolio from its menu row, answers its subscription with the partition tree (one root partition,
     * its name and market value in the partition data), touches the section where it lies and answers the request for its
     * positions with the row.
     */
    private static RecyclerView sectionWith(String row) throws Exception {
        return sectionWith(row, COLUMNS);
    }

    /** As sectionWith(row), the columns descriptor answered with the one given. */
    private static RecyclerView sectionWith(String row, String columns) throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=16777216");
        server.reply("DS", columns);
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        PartitionedPortfolioActivity screen = WatchlistCloudScreenTest.openFromMenu(main, "Portfolio", PartitionedPortfolioActivity.class);
        // the portfolio's subscription (35=O, sub type S) for the account
        String request = ServerLogin.received(server, body -> "O".equals(TradingServer.field(body, "35")) && "S".equals(TradingServer.field(body, "6040")));
        assertEquals("U1234567", TradingServer.field(request, "1"));
        String reply = "320=" + TradingServer.field(request, "320") + "|";
        server.push("O", reply + "6040=Z|7160=P1|7158=1|7168=bcl=Stocks;gt=12,500;idt=+40");
        RecyclerView list = screen.findViewById(atws.app.R.id.portfolio_list);
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(list, "Stocks");
        assertTrue(shown.toString(), shown.contains("Stocks") && shown.contains("12,500") && shown.contains("+40"));

        OptionExerciseScreenTest.tap(screen, WatchlistMarketDataScreenTest.cellWithinItsRow(list, "Stocks"));
        // the section's positions asked for (sub type E, the partition's id)
        ServerLogin.received(server, body -> "E".equals(TradingServer.field(body, "6040")) && "P1".equals(TradingServer.field(body, "7160")));
        server.push("O", reply + "6040=S|9901=0|9911=1|7165=P1|" + row);
        return list;
    }

    /** The cell (the view the table gave a width) that shows the value lies, as laid out, within its row and under the header's cell. */
    private static void cellUnderItsHeader(View table, String header, String value) {
        View[] views = {cell(table, header), cell(table, value), null};
        views[2] = views[1];
        while (!(views[2].getParent() instanceof RecyclerView)) {
            views[2] = (View) views[2].getParent();
        }
        int[][] at = new int[3][2];
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            views[i].getLocationInWindow(at[i]);
            where.append(new String[]{header, value, "its row"}[i]).append(" at x ").append(at[i][0]).append('-').append(at[i][0] + views[i].getWidth())
                    .append(" y ").append(at[i][1]).append('-').append(at[i][1] + views[i].getHeight()).append("; ");
        }
        assertTrue(where.toString(), at[1][0] >= Math.max(at[0][0], at[2][0]) && at[1][0] + views[1].getWidth() <= Math.min(at[0][0] + views[0].getWidth(), at[2][0] + views[2].getWidth())
                && at[1][1] >= at[2][1] && at[1][1] + views[1].getHeight() <= at[2][1] + views[2].getHeight());
    }

    private static View cell(View table, String text) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(table, TextView.class, texts);
        View cell = texts.stream().filter(t -> t.isShown() && text.equals(t.getText().toString())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not shown"));
        while (cell.getLayoutParams().width <= 0) {
            cell = (View) cell.getParent();
        }
        return cell;
    }
}
