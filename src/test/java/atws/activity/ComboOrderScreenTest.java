package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/**
 * The strategy builder of IBM's option chain orders the combo of its legs; the order form opened on it
 * transmits the combo. Native graphics give the slider's text, and so the slider, its height. With the builder off, a
 * picked option's buttons lie above the collapsed builder and take touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComboOrderScreenTest {

    @After
    public void stop() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    private static final String IBM_QUOTE = "|55=IBM|6070=STK|31=190.10|6078=OPT";

    /** The last market data request for IBM (8314), waited for. */
    /** Pushes IBM's quote to the row's latest request until the watchlist shows it (a request may still be on its way). */
    private static void pushIbmQuoteUntilShown(TradingServer server, QuotesActivity watchlist) throws Exception {
        for (int i = 0; i < 20; i++) {
            server.push("i", "6119=" + TradingServer.field(lastQuoteRequestOfIbm(server), "6119") + IBM_QUOTE);
            if (WatchlistMarketDataScreenTest.waitFor(watchlist.findViewById(R.id.swiper), "190.10", 50).contains("190.10")) {
                return;
            }
        }
    }

    private static String lastQuoteRequestOfIbm(TradingServer server) throws Exception {
        return ServerLogin.received(server, body -> "I".equals(TradingServer.field(body, "35"))
                && String.valueOf(TradingServer.field(body, "7094")).startsWith("8314"));
    }

    /** Two calls tapped in the strategy builder, one at its ask (a buy) and one at its bid (a sell): the legs read so and its order
     *  button asks for their combo with those sides and opens the order form for it, which shows the legs and sends the combo with them. */
    @Test
    public void strategyBuilderOrdersTheCombo() throws Exception {
        TradingServer server = ServerLogin.server();
        // the order form's rules for the combo
        server.reply("c", "151=1|7122=1|7113=LIMIT;MARKET|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        OptionChainActivity screen = ibmChain(server);

        // outside the strategy builder a tapped call's add to watchlist asks for its combo whole
        ListView chainCalls = screen.findViewById(R.id.left_list);
        tapText(chainCalls, "12.40");
        View add = screen.findViewById(R.id.add_watchlist_button);
        assertTrue("add to watchlist shown", add.isShown());
        int mark = server.received().size();
        add.performClick();
        settle();
        String watchlistCombo = lastContractRequest(server, mark);
        assertNotNull("no combo asked for the watchlist", watchlistCombo);
        assertEquals("8314;;;1001@SMART/+1", TradingServer.field(watchlistCombo, "7094"));
        tapText(chainCalls, "12.40"); // picked off again

        View builderSwitch = screen.findViewById(R.id.strategy_builder_switch);
        tap(builderSwitch, 1, 1);
        ListView calls = screen.findViewById(R.id.left_list);
        // the 190 call picked at its ask, the 195 call at its bid: a buy and a sell
        tapText(calls, "12.40");
        tapText(calls, "8.30");
        assertEquals("Leg count: 2", ((TextView) screen.findViewById(R.id.strategy_builder_legs)).getText().toString());
        List<TextView> legTexts = new ArrayList<>();
        OtherScreensTest.collect(screen.findViewById(R.id.combo_legs_list), TextView.class, legTexts);
        assertEquals(List.of("Buy", "Sell"), legTexts.stream().filter(t -> t.getId() == R.id.legs_buy_sell_text && t.isShown()).map(t -> t.getText().toString()).toList());
        mark = server.received().size();
        screen.findViewById(R.id.order_leg_button).performClick();
        settle();
        String comboRequest = lastContractRequest(server, mark);
        assertNotNull("no combo asked for", comboRequest);
        assertEquals("8314;;;1001@SMART/+1,1002@SMART/-1", TradingServer.field(comboRequest, "7094"));
        // the server answers with the combo of the legs asked for: its conid, the legs' conids and ratios, the exchange
        String legs = TradingServer.field(comboRequest, "7094").split(";;;")[1].replace("@SMART", "");
        server.push("C", "320=" + TradingServer.field(comboRequest, "320") + "|7094=28812380;;;" + legs + "@SMART|6070=BAG|55=IBM|7247=Vertical");
        Intent order = ServerLogin.nextScreen(2000);
        assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
        ContractSelection contract = order.getParcelableExtra("atws.contractdetails.data");
        assertEquals("BAG", contract.quoteItem().getSecType());

        // the order form opens on the combo with its legs, a row each, and transmits the combo with them
        OrderEditActivity form = Robolectric.buildActivity(OrderEditActivity.class, order).setup().get();
        LiveOrderEditScreenTest.idle(3000);
        assertFalse("the order form closed", form.isFinishing());
        LinearLayout legRows = form.findViewById(R.id.legs_description);
        assertEquals(2, legRows.getChildCount());
        assertEquals("2", ((TextView) form.findViewById(R.id.legs_sum)).getText().toString());
        EditText price = form.findViewById(R.id.LmtPriceEditor);
        price.setText("3.80");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the server takes the order as 43 and answers the form's status request for it
        server.reply("d", "11=43|7108=Submitted");
        server.reply("m", "11=43|54=B|151=1|7113=LIMIT|7104=3.80|7110=DAY|7108=Submitted|7094=28812380;;;" + legs + "@SMART|1=U1234567");
        mark = server.received().size();
        slide(form.findViewById(R.id.SliderTransmit));
        LiveOrderEditScreenTest.idle(2000);
        String sent = null;
        for (String request : server.received().subList(mark, server.received().size())) {
            if ("d".equals(TradingServer.field(request, "35"))) {
                sent = request;
            }
        }
        assertNotNull("no order transmitted", sent);
        assertEquals("28812380;;;" + legs, TradingServer.field(sent, "7094"));
        assertEquals(3.8, Double.parseDouble(TradingServer.field(sent, "7104")), 0);
        assertEquals("Submitted", ((TextView) form.findViewById(R.id.TextViewStatusValue)).getText().toString());
    }

    /** Two calls picked in the strategy builder, its Add watchlist touched: the strategy is asked for as one contract. */
    @Test
    public void strategyBuildersAddWatchlistAsksForTheCombo() throws Exception {
        TradingServer server = ServerLogin.server();
        OptionChainActivity screen = ibmChain(server);
        tap(screen.findViewById(R.id.strategy_builder_switch), 1, 1);
        ListView calls = screen.findViewById(R.id.left_list);
        tapText(calls, "12.40");
        tapText(calls, "8.30");
        View add = screen.findViewById(R.id.add_watchlist_leg_button);
        assertTrue("the builder's add to watchlist not shown", add.isShown());
        int mark = server.received().size();
        OptionExerciseScreenTest.tap(screen, add);
        settle();
        String combo = lastContractRequest(server, mark);
        assertNotNull("no combo asked for the watchlist", combo);
        assertEquals("8314;;;1001@SMART/+1,1002@SMART/-1", TradingServer.field(combo, "7094"));
    }

    /**
     * A call picked with the strategy builder off: the combo options' Contract details button
     * lies above the collapsed strategy builder, and touched there it opens the picked option's contract details.
     */
    @Test
    public void pickedOptionsButtonsLieAboveTheCollapsedBuilder() throws Exception {
        OptionChainActivity screen = ibmChain(ServerLogin.server());
        tapText(screen.findViewById(R.id.left_list), "12.40");
        View details = screen.findViewById(R.id.quote_details_button);
        int[] at = new int[2];
        int[] sheet = new int[2];
        details.getLocationInWindow(at);
        screen.findViewById(R.id.bottom_sheet).getLocationInWindow(sheet);
        assertTrue("Contract details at y " + at[1] + "-" + (at[1] + details.getHeight()) + ", the sheet from y " + sheet[1],
                details.isShown() && at[1] + details.getHeight() <= sheet[1]);
        assertEquals("Contract details", ((TextView) details).getText().toString());
        // its Order button (ComboActionButton), drawn: the word in a colour that reads on the button's own
        TextView order = screen.findViewById(R.id.order_strategy_button);
        assertEquals("Order", order.getText().toString());
        Bitmap drawn = Bitmap.createBitmap(order.getWidth(), order.getHeight(), Bitmap.Config.ARGB_8888);
        order.draw(new Canvas(drawn));
        int fill = drawn.getPixel(order.getWidth() / 8, order.getHeight() / 2);
        int word = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                word += ColorUtils.calculateContrast(drawn.getPixel(x, y) | 0xFF000000, fill | 0xFF000000) >= 3 ? 1 : 0;
            }
        }
        assertTrue("the Order button drawn in one colour #" + Integer.toHexString(fill), word > 100);
        OptionExerciseScreenTest.tap(screen, details);
        Intent next = ServerLogin.nextScreen(2000);
        assertNotNull("Contract details opened nothing", next);
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", ((ContractSelection) next.getParcelableExtra("atws.contractdetails.data")).conidEx().split("@")[0]);
    }

    /**
     * The chain's header drawn on a phone (1080x1920): the underlying's price, change, bid and ask apart; the Vwap row,
     * the exchange and the expiry tabs readable against the bar; the strategy builder's switch with its word.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void chainHeaderShowsItsValuesApartAndReadable() throws Exception {
        TradingServer server = ServerLogin.server();
        OptionChainActivity screen = ibmChain(server);
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequestOfIbm(server), "6119") + IBM_QUOTE + "|82=+1.05|83=+0.75%|84=190.05|86=190.15");
        WatchlistMarketDataScreenTest.waitFor(screen.findViewById(R.id.pricePanel), "190.15");
        int[] row = {R.id.lastPrice, R.id.changePrice, R.id.changePercent, R.id.bidPrice, R.id.askPrice};
        for (int i = 0; i + 1 < row.length; i++) {
            TextView value = screen.findViewById(row[i]);
            assertTrue(value.getText() + " hidden or run into its neighbour", screen.findViewById(row[i + 1]).isShown()
                    && OrderFormChartScreenTest.gap(value, screen.findViewById(row[i + 1])) > 0);
        }
        int bar = ((ColorDrawable) screen.findViewById(R.id.appBarLayout).getBackground()).getColor();
        View vwap = ((RecyclerView) screen.findViewById(R.id.additionalData)).getChildAt(0);
        List<TextView> texts = new ArrayList<>();
        texts.add(vwap.findViewById(R.id.label));
        texts.add(vwap.findViewById(R.id.value));
        texts.add((TextView) ((Spinner) screen.findViewById(R.id.directed_exchange_spinner)).getSelectedView());
        OtherScreensTest.collect(screen.findViewById(R.id.combo_expiries), TextView.class, texts);
        int window = screen.getWindow().getDecorView().getWidth();
        texts.removeIf(text -> !text.isShown() || text.length() == 0);
        assertTrue(texts.size() + " texts shown", texts.size() >= 5);
        for (TextView text : texts) {
            int[] at = new int[2];
            text.getLocationInWindow(at);
            assertTrue(text.getText() + " unreadable on the bar #" + Integer.toHexString(bar),
                    ColorUtils.calculateContrast(ColorUtils.compositeColors(text.getCurrentTextColor(), bar), bar | 0xFF000000) >= 3);
            assertTrue(text.getText() + " cut at x " + at[0] + ", " + text.getWidth() + " wide", at[0] >= 0 && at[0] + text.getWidth() <= window
                    && text.getLayout().getLineWidth(0) <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
        }
        assertTrue("the strategy builder's switch has no word", ((SwitchCompat) screen.findViewById(R.id.strategy_builder_switch)).getText().length() > 0);
    }

    /** IBM's chain: the stock leg's details answered (the chain asks for them as STK after the calls' prices), a stock leg can be added. */
    @Test
    public void stockLegEnabledOnceItsDetailsAreIn() throws Exception {
        TradingServer server = ServerLogin.server();
        OptionChainActivity screen = ibmChain(server);
        String stockLeg = ServerLogin.received(server, body -> "C".equals(TradingServer.field(body, "35"))
                && "STK".equals(TradingServer.field(body, "6070")) && String.valueOf(TradingServer.field(body, "7094")).contains(";;;"));
        server.push("C", "320=" + TradingServer.field(stockLeg, "320") + "|7094=8314@SMART|6070=STK|7095=8314@SMART|6008=8314|84=190.05|86=190.15");
        settle();
        assertTrue("the stock leg not offered once its details are in", screen.getPresenter().isStockLegEnabled());
    }

    /**
     * From the watchlist's IBM row to its option chain, answered with two expiries, two strikes and the calls' prices.
     */
    private static OptionChainActivity ibmChain(TradingServer server) throws Exception {
        // the watchlist's IBM row, tapped twice (expand, open), opens its contract details, whose Options button opens the chain
        QuotesActivity watchlist = WatchlistMarketDataScreenTest.watchlist(server).get();
        pushIbmQuoteUntilShown(server, watchlist);
        WatchlistMarketDataScreenTest.tapRowShowing(watchlist, "190.10");
        // the expanded row's quote, pushed to its latest request (the expanded row may ask anew)
        pushIbmQuoteUntilShown(server, watchlist);
        WatchlistMarketDataScreenTest.tapRowShowing(watchlist, "190.10");
        Intent detailsIntent = ServerLogin.nextScreen(2000);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        server.push("i", "6119=" + TradingServer.field(lastQuoteRequestOfIbm(server), "6119") + IBM_QUOTE);
        View options = details.findViewById(R.id.options_button);
        for (int i = 0; i < 100 && !options.isShown(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the Options button shown", options.isShown());
        options.performClick();
        Intent chainIntent = Shadows.shadowOf(details).getNextStartedActivity();
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        int mark = server.received().size();
        OptionChainActivity screen = Robolectric.buildActivity(OptionChainActivity.class, chainIntent).setup().get();
        settle();
        answer(server, mark, "6072=20270115;20270219|7625=JAN 27;FEB 27|7624=M;W|7131=20270115|6004=SMART;CBOE");
        answer(server, mark, "6072=20270115|7093=190;195|7092=190;195|203=195");
        for (String request : server.received().subList(mark, server.received().size())) {
            if ("CALL".equals(TradingServer.field(request, "201"))) {
                server.push("C", "320=" + TradingServer.field(request, "320") + "|7094=8314@SMART|201=CALL"
                        + "|202=190|7095=1001@SMART|6008=1001|84=12.10|86=12.40|202=195|7095=1002@SMART|6008=1002|84=8.30|86=8.55");
            }
        }
        settle();
        return screen;
    }

    /** A finger on the slider's thumb, drawn to the end of its track and lifted. */
    private static void slide(View slider) throws Exception {
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, slider.getWidth() - 1, y, 0));
        settle();
    }

    /** Answers the last contract request sent since mark with the fields given. */
    private static void answer(TradingServer server, int mark, String fields) throws Exception {
        server.push("C", "320=" + TradingServer.field(lastContractRequest(server, mark), "320") + "|7094=8314@SMART|" + fields);
        settle();
    }

    private static String lastContractRequest(TradingServer server, int mark) {
        String found = null;
        for (String request : server.received().subList(mark, server.received().size())) {
            if ("C".equals(TradingServer.field(request, "35"))) {
                found = request;
            }
        }
        return found;
    }

    /** Taps the list where the text shows, as a finger does. */
    private static void tapText(ListView list, String text) throws Exception {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(list, TextView.class, texts);
        for (TextView shown : texts) {
            if (text.contentEquals(shown.getText())) {
                int[] at = new int[2];
                int[] origin = new int[2];
                shown.getLocationInWindow(at);
                list.getLocationInWindow(origin);
                tap(list, at[0] - origin[0] + shown.getWidth() / 2f, at[1] - origin[1] + shown.getHeight() / 2f);
                return;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static void tap(View view, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
