package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.orderentry.OrderData;
import atws.shared.chart.ChartColorScheme;
import atws.shared.ui.component.TwsSlider;
import standin.TradingServer;

/** The order form opened by contract details' Buy shows its price chart, in the chart trader pane beside it, with the bars of the chart reply (a login of its own);
 *  from the menu's order ticket, a time in force that the order type may not have asks first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderFormChartScreenTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderFormFromBuyShowsItsPriceChartWithTheBarsOfTheReply() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", ChartScreenTest.LOGIN_WITH_CHARTS);
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01|7250=cfmbnyvp");
        server.reply("dm", "8082={\"decision_makers\":[],\"default_decision_maker\":\"\"}");
        ServerLogin.logIn(server, "trader");
        server.reply("w", ChartScreenTest.BARS);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, ChartScreenTest.detailsIntent()).setup().get();
        ChartScreenTest.settle();
        details.findViewById(R.id.btn_buy).performClick();
        Intent intent = ServerLogin.nextScreen(3000);
        assertEquals(OrderEditActivity.class.getName(), intent.getComponent().getClassName());
        OrderEditActivity form = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().visible().get();
        ChartScreenTest.settle();
        View chart = form.findViewById(R.id.chart_price_select_fragment);
        assertTrue("price chart hidden", chart.isShown());
        // the chart trader pane beside the form paints them
        assertEquals(5, ChartScreenTest.painted(form.findViewById(R.id.sliding_right)).getPainter().getTickCount());
        // a limit price typed puts its line on the chart, among the bars' price labels (the value axis kept to the prices)
        typeLimit(form, "141.10");
        ChartScreenTest.settle();
        View area = form.findViewById(R.id.chart_area);
        List<String> labels = new ArrayList<>();
        ChartScreenTest.painted(form.findViewById(R.id.sliding_right)).draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        }, area.getWidth(), area.getHeight(), ChartColorScheme.fromContext(form), 30f);
        assertTrue(labels.toString(), labels.contains("141.10") && labels.stream().filter(l -> l.matches("14\\d\\.\\d+")).count() > 3);
        // the quote in the price panel above the form: its bid and the bid's size, the change and its percent apart
        String quote = ServerLogin.received(server, body -> "I".equals(TradingServer.field(body, "35")));
        server.push("i", "6119=" + TradingServer.field(quote, "6119") + "|55=IBM|6070=STK|31=189.50|82=+1.25|83=+0.66%|84=189.49|88=300|70=191.20|71=188.10");
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.pricePanel), "188.10");
        assertTrue("189.49 and 300 run together", gap(form.findViewById(R.id.bidPriceS), form.findViewById(R.id.bidVolumeS)) > 0);
        assertTrue("+1.25 and +0.66% run together", gap(form.findViewById(R.id.changeS), form.findViewById(R.id.changePercentS)) > 0);
        // the day's high and low, each on one line, apart, right of the change and inside the form
        TextView high = form.findViewById(R.id.highPriceS);
        TextView low = form.findViewById(R.id.lowPriceS);
        int[] highAt = new int[2];
        int[] lowAt = new int[2];
        int[] changeAt = new int[2];
        high.getLocationInWindow(highAt);
        low.getLocationInWindow(lowAt);
        form.findViewById(R.id.changePercentS).getLocationInWindow(changeAt);
        assertTrue("high " + highAt[0] + "+" + high.getWidth() + ", low " + lowAt[0] + "+" + low.getWidth(), high.isShown() && low.isShown()
                && high.getLineCount() == 1 && low.getLineCount() == 1 && gap(high, low) > 0
                && highAt[0] >= changeAt[0] + form.findViewById(R.id.changePercentS).getWidth()
                && lowAt[0] + low.getWidth() <= form.findViewById(R.id.sliding_main).getWidth());

        // a finger on the chart trader's strip at the window's edge, drawn to the left, opens the pane over the form
        View pane = form.findViewById(R.id.sliding_right);
        View window = form.getWindow().getDecorView();
        float x = (pane.getLeft() + window.getWidth()) / 2f;
        float y = window.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x - x * i / 10f, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 0, y, 0));
        for (int i = 0; i < 50 && pane.getLeft() != 0; i++) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            LiveOrderEditScreenTest.idle(20);
        }
        int[] chartAt = new int[2];
        chart.getLocationInWindow(chartAt);
        assertTrue("the pane at x " + pane.getLeft() + ", its chart at " + chartAt[0] + "+" + chart.getWidth(),
                pane.getLeft() == 0 && chartAt[0] >= 0 && chartAt[0] + chart.getWidth() <= window.getWidth());
        // the pane's quote keeps the change's digits
        assertTrue(WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.change_price), "+1.25").contains("+1.25"));
    }

    /** The room left between the end of a text, as drawn, and the next view in its row. */
    static float gap(TextView text, View next) {
        return next.getLeft() - text.getLeft() - text.getPaddingLeft() - text.getLayout().getLineWidth(0);
    }

    /** The order ticket from the menu: IBM searched, its details' Buy; Market picked, then Good till cancel, which the rules
     *  permit only for limit orders (7110 GTC/LIMIT): the warning asks, with Yes and No; No sets the time in force back. */
    @Test
    public void tifNotPermittedForMarketAsksAndNoSetsItBack() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC/LIMIT|8082={}|7215=0|7216=0.01");
        Activity form = ticketForm(server);
        pick(form, R.id.SpinnerOrdTypeLabel, "[MARKET,");
        pick(form, R.id.SpinnerTifLabel, "GTC;supported=true;order types=OrderTypeToken[LIMIT]");
        for (int i = 0; i < 100 && Shadows.shadowOf(form).getLastShownDialogId() != 78; i++) {
            LiveOrderEditScreenTest.idle(20);
        }
        AlertDialog warning = (AlertDialog) LogoutScreenTest.shownDialog(form, 78);
        String text = "Time in force Good till cancel is not permitted for order type MARKET. Allowed order type: LMT";
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(warning.getWindow().getDecorView(), text);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(text, "Yes", "No")));
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WatchlistMarketDataScreenTest.waitFor(form.getWindow().getDecorView(), "Day");
        assertEquals("Day", ((TextView) form.findViewById(R.id.SpinnerTifLabel)).getText().toString());
        assertEquals("Market", ((TextView) form.findViewById(R.id.SpinnerOrdTypeLabel)).getText().toString());
    }

    /** The order ticket's limit order transmitted, and the server answers it with a question (its id 7132, text 58 and answers
     *  7021, Yes suppressible): the question shows with its text, Yes, No and its "don't show again" check box; Yes sends the order again with the answer, which the server accepts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderAnsweredWithAQuestionIsSentAgainWithYesAndAccepted() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01|7250=cfmbnyvp");
        String question = "The order size exceeds your limit of 10 shares. Transmit anyway?";
        server.reply("d?7021=Yes", "11=5001|7108=Submitted");
        server.reply("d", "11=5001|7132=o383|58=" + question + "|7021=Yes\\|s;No");
        server.reply("m", "11=5001|54=B|151=100|7113=LIMIT|7104=141.10|7110=DAY|7108=Submitted|7094=8314@SMART|1=U1234567");
        Activity form = ticketForm(server);
        LiveOrderEditScreenTest.idle(2000);
        typeLimit(form, "141.10");
        // the rules' option account types (7250) offered in words; Broker Dealer chosen
        assertTrue("no option account row", form.findViewById(R.id.SpinnerOptAccLabel).isShown());
        form.findViewById(R.id.SpinnerOptAccLabel).performClick();
        LiveOrderEditScreenTest.idle(200);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int j = 0; j < types.getAdapter().getCount(); j++) {
            offered.add(((TextView) types.getAdapter().getView(j, null, types)).getText().toString());
        }
        assertEquals(Arrays.asList("Customer", "Firm", "Market Maker", "Broker Dealer", "FarMM", "Specialist", "Professional", "Per Account"), offered);
        types.performItemClick(types.getAdapter().getView(3, null, types), 3, 3);
        int mark = server.received().size();
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        Dialog asked = null;
        for (int i = 0; i < 150 && asked == null; i++) {
            LiveOrderEditScreenTest.idle(20);
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) asked = ShadowDialog.getLatestDialog();
        }
        assertTrue("the question is not shown", asked != null);
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(asked.getWindow().getDecorView(), question);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(question, "Yes", "No", "Don't show again")));
        List<TextView> buttons = new ArrayList<>();
        OtherScreensTest.collect(asked.getWindow().getDecorView(), TextView.class, buttons);
        buttons.stream().filter(b -> b instanceof Button && "Yes".contentEquals(b.getText())).findFirst().get().performClick();
        LiveOrderEditScreenTest.idle(2000);
        String answer = null;
        for (String request : server.received().subList(mark, server.received().size())) {
            if ("d".equals(TradingServer.field(request, "35")) && TradingServer.field(request, "7021") != null) answer = request;
        }
        assertEquals("b", TradingServer.field(server.received().get(mark), "6122"));
        assertNotNull("the order is not sent again with the answer", answer);
        assertEquals("Yes", TradingServer.field(answer, "7021"));
        assertEquals("5001", TradingServer.field(answer, "11"));
        assertEquals("Submitted", ((TextView) form.findViewById(R.id.TextViewStatusValue)).getText().toString());
    }

    /** A user with the bot (7007 bit 38): the order type list's Ask iBot, in words, opens the bot screen with the order read from the
     *  order request the form builds: its size, side, type, limit price, time in force and account. */
    @Test
    public void askIbotInTheOrderTypeListOpensTheBotWithTheOrder() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", ChartScreenTest.LOGIN_WITH_CHARTS + "|7007=274877906944");
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;IBOT|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        Activity form = ticketForm(server);
        LiveOrderEditScreenTest.idle(2000);
        typeLimit(form, "141.10");
        form.findViewById(R.id.SpinnerOrdTypeLabel).performClick();
        LiveOrderEditScreenTest.idle(200);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Button ask = types.getAdapter().getView(2, null, types).findViewById(R.id.ask_ibot_btn);
        assertEquals("Ask Ibot", ask.getText().toString());
        ask.performClick();
        Intent bot = ServerLogin.nextScreen(3000);
        assertEquals(IBBotActivity.class.getName(), bot.getComponent().getClassName());
        OrderData order = bot.getParcelableExtra("atws.bot.order.data");
        assertNotNull("the bot gets no order", order);
        assertEquals(Arrays.asList("100", "B", "LIMIT", "141.1", "DAY", "U1234567"), Arrays.asList(order.getSize(),
                String.valueOf(order.getSide()), order.getOrderType(), order.getLimitPrice(), order.getTimeInForce(), order.getAllocationId()));
    }

    /** The order ticket's order type, quantity and limit price changed a second time by touch and keys: the order carries the last values. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void valuesChangedASecondTimeAreTheOnesSent() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        server.reply("d", "11=5002|7108=Submitted");
        Activity form = ticketForm(server);
        LiveOrderEditScreenTest.idle(2000);
        pick(form, R.id.SpinnerOrdTypeLabel, "[STOP,");
        pick(form, R.id.SpinnerOrdTypeLabel, "[LIMIT,");
        keys(form, R.id.QtyEditor, "30");
        keys(form, R.id.QtyEditor, "151");
        keys(form, R.id.LmtPriceEditor, "141.35");
        keys(form, R.id.LmtPriceEditor, "141.40");
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        String order = ServerLogin.received(server, body -> "d".equals(TradingServer.field(body, "35")));
        assertEquals(Arrays.asList(151.0, 141.4, "LIMIT"), Arrays.asList(Double.parseDouble(TradingServer.field(order, "151")),
                Double.parseDouble(TradingServer.field(order, "7104")), TradingServer.field(order, "7113")));
    }

    /** Midprice picked on the order ticket: its help sheet shows, its buttons in words. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void midpriceHelpSheetNamesItsButtons() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;MIDPRICE|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        OrderEditActivity form = (OrderEditActivity) ticketForm(server);
        LiveOrderEditScreenTest.idle(2000);
        pick(form, R.id.SpinnerOrdTypeLabel, "[MIDPRICE,");
        android.support.v4.app.Fragment sheet = null;
        for (int i = 0; i < 100 && sheet == null; i++) {
            LiveOrderEditScreenTest.idle(20);
            sheet = form.getSupportFragmentManager().findFragmentByTag("midPriceHelp");
        }
        assertNotNull("no help sheet", sheet);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(((android.support.v4.app.DialogFragment) sheet).getDialog().getWindow().getDecorView(), TextView.class, texts);
        List<String> buttons = texts.stream().filter(t -> t instanceof Button && t.isShown()).map(t -> t.getText().toString()).toList();
        assertTrue(buttons.toString(), buttons.containsAll(Arrays.asList("Apply", "Save and apply", "Skip")));
    }

    /** Rules with a lot size of 100 (152): 150 slid shows the page's message (OrderPage.getErrorMessage) and sends no order; 200 is sent. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quantityNotAMultipleOfTheLotSizeShowsTheMessageAndSendsNoOrder() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|152=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        server.reply("d", "11=5003|7108=Submitted");
        Activity form = ticketForm(server);
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.QtyEditor), "100");
        keys(form, R.id.LmtPriceEditor, "141.10");
        keys(form, R.id.QtyEditor, "150");
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        String message = "The order size 150.0 is not a multiple of the lot size 100.";
        Dialog shown = null;
        for (int i = 0; i < 250 && shown == null; i++) {
            LiveOrderEditScreenTest.idle(20);
            shown = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null;
        }
        assertTrue("no message, or the order is sent", shown != null && WatchlistMarketDataScreenTest.waitFor(shown.getWindow().getDecorView(), message).contains(message)
                && server.received().stream().noneMatch(body -> "d".equals(TradingServer.field(body, "35"))));
        shown.dismiss();
        keys(form, R.id.QtyEditor, "200");
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        String order = ServerLogin.received(server, body -> "d".equals(TradingServer.field(body, "35")));
        assertEquals(200.0, Double.parseDouble(TradingServer.field(order, "151")), 0);
    }

    /** Rules with a lot size of 0 (152=0), which asks for no multiple: 150 slid is sent. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lotSizeOfZeroSendsTheQuantity() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|152=0|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        server.reply("d", "11=5004|7108=Submitted");
        Activity form = ticketForm(server);
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.QtyEditor), "100");
        keys(form, R.id.LmtPriceEditor, "141.10");
        keys(form, R.id.QtyEditor, "150");
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        // the order of this test's quantity (the stand-in keeps the orders of the class's earlier tests)
        ServerLogin.received(server, body -> "d".equals(TradingServer.field(body, "35")) && "150.0".equals(TradingServer.field(body, "151")));
    }

    /** A finger on the transmit slider, drawn to its end, whose gesture the system then cancels (ACTION_CANCEL, as when a scroll takes it):
     *  no order is sent. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelledGestureOnTheTransmitSliderSendsNoOrder() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        Activity form = ticketForm(server);
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.QtyEditor), "100");
        keys(form, R.id.LmtPriceEditor, "141.10");
        int mark = server.received().size();
        LiveOrderEditScreenTest.slide(form.findViewById(R.id.SliderTransmit), MotionEvent.ACTION_CANCEL);
        // the thumb's animation run out, then the server's heartbeat: the app's answer follows any order of the gesture
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        server.push("u", "6040=H");
        long end = System.currentTimeMillis() + 5000;
        List<String> after;
        do {
            LiveOrderEditScreenTest.idle(20);
            after = server.received().subList(mark, server.received().size());
        } while (after.stream().noneMatch(body -> "h".equals(TradingServer.field(body, "6040"))) && System.currentTimeMillis() < end);
        assertTrue("the cancelled gesture sent the order, or no heartbeat answer: " + after, after.stream().anyMatch(body -> "h".equals(TradingServer.field(body, "6040")))
                && after.stream().noneMatch(body -> "d".equals(TradingServer.field(body, "35"))));
    }

    /** The rules offer Midprice: its row in the order type list reads Midprice, and a touch on it picks Midprice. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void midpriceRowOfTheOrderTypeListReadsMidprice() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP;MIDPRICE|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        Activity form = ticketForm(server);
        // the rules are in once the quantity reads their size (151)
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.QtyEditor), "100");
        touch(form.findViewById(R.id.SpinnerOrdTypeLabel));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = WatchlistMarketDataScreenTest.waitFor(list, "Midprice");
        assertEquals(Arrays.asList("Limit", "Market", "Stop", "Midprice"), rows);
        // a finger on the row's centre, in the list
        View row = list.getChildAt(3);
        long down = SystemClock.uptimeMillis();
        float y = (row.getTop() + row.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, y, 0));
        WatchlistMarketDataScreenTest.waitFor(form.findViewById(R.id.SpinnerOrdTypeLabel), "Midprice");
        assertEquals("Midprice", ((TextView) form.findViewById(R.id.SpinnerOrdTypeLabel)).getText().toString());
    }

    /** A finger's touch at the view's centre, pressed and lifted. */
    static void touch(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    /** A touch on the editor, its text deleted and the value typed by keys, then Done from the keyboard. */
    static void keys(Activity form, int editor, String value) throws Exception {
        EditText edit = form.findViewById(editor);
        touch(edit);
        assertTrue("the editor takes no focus", edit.isFocused());
        View window = form.getWindow().getDecorView();
        List<Integer> codes = new ArrayList<>(Collections.nCopies(edit.length(), KeyEvent.KEYCODE_DEL));
        codes.add(0, KeyEvent.KEYCODE_MOVE_END);
        value.chars().forEach(c -> codes.add(c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0'));
        for (int code : codes) {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(value, edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LiveOrderEditScreenTest.idle(300);
    }

    /** Logs in, opens the menu's Order ticket, searches IBM and taps its details' Buy: the order form it opens (the server answers its
     *  decision makers with none). */
    private static Activity ticketForm(TradingServer server) throws Exception {
        server.reply("e", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6457=8314|6070=STK|6008=8314|7094=8314@SMART");
        server.reply("h", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6070=STK");
        server.reply("dm", "8082={\"decision_makers\":[],\"default_decision_maker\":\"\"}");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "trader", "secret");
        ActivityController<NavMenuBlankActivity> main = Robolectric.buildActivity(NavMenuBlankActivity.class, ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS)).setup();
        while (ServerLogin.nextScreen(1) != null) {
            // the screens the main screen asked for meanwhile
        }
        QueryContractActivity search = WatchlistCloudScreenTest.openFromMenu(main.get(), "Order ticket", QueryContractActivity.class);
        main.pause().stop();
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("IBM");
        search.findViewById(R.id.searchTool).performClick();
        WatchlistMarketDataScreenTest.rowShowing(ContractSelectScreensTest.firstResultsPage(search).findViewById(R.id.derivativesList), "Stock").performClick();
        // the search closes down to the main screen, which opens the chosen contract's details
        for (int i = 0; i < 250 && !search.isFinishing(); i++) {
            LiveOrderEditScreenTest.idle(20);
        }
        main.restart().resume();
        Intent details = ServerLogin.nextScreen(3000);
        assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
        Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().get().findViewById(R.id.btn_buy).performClick();
        return Robolectric.buildActivity(OrderEditActivity.class, ServerLogin.nextScreen(3000)).setup().visible().get();
    }

    /** Types the limit price on the form and Done. */
    private static void typeLimit(Activity form, String value) {
        EditText price = form.findViewById(R.id.LmtPriceEditor);
        price.setText(value);
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Touches the row's label and, once its list offers it (the rules' reply fills the list), the item whose text holds the token. */
    private static void pick(Activity form, int label, String token) throws Exception {
        for (int i = 0; i < 100; i++) {
            touch(form.findViewById(label));
            LiveOrderEditScreenTest.idle(20);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                continue;
            }
            ListView list = dialog.getListView();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                if (list.getAdapter().getItem(j).toString().contains(token)) {
                    list.performItemClick(list.getAdapter().getView(j, null, list), j, j);
                    return;
                }
            }
            dialog.dismiss();
        }
        throw new AssertionError(token + " not offered");
    }
}
