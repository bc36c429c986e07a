package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.ui.component.TwsSlider;
import standin.TradingServer;

/** A live order tapped in orders and trades opens the order form on that order, logged in to the stand-in with two accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveOrderEditScreenTest {

    /** Runs the main looper for the time given, as the replies come in through the socket. */
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String lastReceived(TradingServer server, String type) {
        String found = null;
        for (String body : server.received()) {
            if (type.equals(TradingServer.field(body, "35"))) found = body;
        }
        return found;
    }

    /** Logs in with two accounts, feeds live order 42 to orders and trades and taps it: the form it opens. */
    private static Activity openLiveOrderForm(TradingServer server) throws Exception {
        // two accounts, and the session's chart periods that the form's price chart asks for
        server.reply("A", "108=30|7098=60|7005=U1;U2|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}");
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        // the decision makers that the form waits for before it subscribes
        server.reply("dm", "8082={\"decision_makers\":[],\"default_decision_maker\":\"\"}");
        server.reply("m", "11=42|54=S|151=15|7113=LIMIT|7104=410.50|7110=DAY|7108=Submitted|7094=272093@SMART|1=U1|7172=Adaptive");
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        OrdersTradesActivity orders = WatchlistCloudScreenTest.openFromMenu(main, "Orders and trades", OrdersTradesActivity.class);
        idle(1000);
        String subscription = lastReceived(server, "ll");
        server.push("ll", "320=" + TradingServer.field(subscription, "320") + "|6119=co|11=42|55=MSFT|54=S|151=15"
                + "|7108=Submitted|7094=272093@SMART|6070=STK|7113=LMT|7104=410.50|14=5|74=410.45|1=U1|7252=LMT");
        idle(1000);
        ListView list = orders.findViewById(R.id.live_orders_list);
        assertEquals(1, list.getAdapter().getCount());
        // drawn, the order's row lies within the window with a height
        View window = orders.getWindow().getDecorView();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        View row = list.getChildAt(0);
        if (row != null) row.getLocationInWindow(at);
        assertTrue("the order's row at y " + at[1] + " in a window " + window.getHeight() + " high; list " + list.getTop() + "/" + list.getHeight() + " children " + list.getChildCount(),
                row != null && row.getHeight() > 0 && at[1] >= 0 && at[1] + row.getHeight() <= window.getHeight());
        // the list follows the column headers with no blank line between
        View header = ((View) list.getParent()).findViewById(R.id.header_container);
        int[] headerAt = new int[2];
        header.getLocationInWindow(headerAt);
        list.getLocationInWindow(at);
        assertEquals("list's top below the header's bottom", headerAt[1] + header.getHeight(), at[1]);
        // the PRICE cell (the row's last) shows the order's average fill price (74) under its header
        ViewGroup rowCells = row.findViewById(R.id.cell_container);
        View price = rowCells.getChildAt(rowCells.getChildCount() - 1);
        List<TextView> labels = new ArrayList<>();
        OtherScreensTest.collect(header, TextView.class, labels);
        View priceHeader = labels.stream().filter(t -> "PRICE".contentEquals(t.getText())).findFirst().get();
        int[] cellAt = new int[2];
        price.getLocationInWindow(cellAt);
        priceHeader.getLocationInWindow(headerAt);
        assertEquals("410.45", ((TextView) price.findViewById(R.id.TEXT)).getText().toString());
        assertTrue("PRICE cell at x " + cellAt[0] + "+" + price.getWidth() + ", its header at " + headerAt[0] + "+" + priceHeader.getWidth(),
                cellAt[0] >= headerAt[0] && cellAt[0] + price.getWidth() <= headerAt[0] + priceHeader.getWidth());
        // the row: the contract's symbol, the side, the type (its token in 7252) and filled (14)/total
        List<TextView> cells = new ArrayList<>();
        OtherScreensTest.collect(list.getAdapter().getView(0, null, list), TextView.class, cells);
        List<String> shown = new ArrayList<>();
        cells.forEach(t -> shown.add(t.getText().toString()));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("MSFT", "Sell", "LMT", "5/15")));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = ServerLogin.nextScreen(3000);
        assertNotNull("no screen opened for the tapped order", next);
        assertEquals(OrderEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("atws.act.order.orderId", 0));
        Activity form = Robolectric.buildActivity(OrderEditActivity.class, next).setup().get();
        // the rules and the order's status come in and the form takes the account from them
        idle(3000);
        return form;
    }

    /** A finger's slide along the slider: pressed on its thumb, dragged to the track's end and lifted. */
    static void slide(TwsSlider slider) throws Exception {
        slide(slider, MotionEvent.ACTION_UP);
    }

    /** A finger drawn along the slider to its end, the gesture ended by the given action (its release, or the system's cancel). */
    static void slide(TwsSlider slider, int lastAction) throws Exception {
        assertTrue("the slider is not there to slide", slider.isShown() && slider.getHeight() > 0);
        float y = slider.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, y, y, 0));
        for (int x = (int) y; x <= slider.getWidth(); x += 20) {
            slider.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), lastAction, slider.getWidth() - y, y, 0));
        idle(500);
    }

    /** The order form on a tapped live order: its type loaded, a modify and then a cancel go out with its id. */
    @Test
    public void tappedLiveOrderIsModifiedThenCancelled() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("d", "11=42|7108=PreSubmitted");
        server.reply("s", "11=42|58=Cancelled");
        Activity form = openLiveOrderForm(server);
        assertFalse("the order form closed", form.isFinishing());
        assertEquals("42", TradingServer.field(lastReceived(server, "m"), "11"));
        // the live order's type is loaded into the order-type row
        assertEquals("Limit", ((TextView) form.findViewById(R.id.SpinnerOrdTypeLabel)).getText().toString());
        // and its subtype (7172) into the subtype row
        assertEquals("Adaptive", ((TextView) form.findViewById(R.id.order_subtype_row_value)).getText().toString());
        EditText price = form.findViewById(R.id.LmtPriceEditor);
        price.setText("411.00");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        slide((TwsSlider) form.findViewById(R.id.SliderTransmitModify));
        idle(2000);
        String modify = lastReceived(server, "d");
        assertNotNull("no modify sent", modify);
        assertEquals("42", TradingServer.field(modify, "11"));
        assertEquals("LIMIT", TradingServer.field(modify, "7113"));
        assertEquals(411.0, Double.parseDouble(TradingServer.field(modify, "7104")), 0);
        // the order's status pushed after the modify reaches the form
        server.push("m", "11=42|54=S|151=15|7113=LIMIT|7104=411.00|7110=DAY|7108=PreSubmitted|7094=272093@SMART|1=U1");
        idle(1500);
        assertEquals("PreSubmitted", ((TextView) form.findViewById(R.id.TextViewStatusValue)).getText().toString());

        slide((TwsSlider) form.findViewById(R.id.SliderCancel));
        // the slider in its default (button) mode asks first (dialog 12, shown as Android shows it); Yes cancels
        assertEquals(12, (int) Shadows.shadowOf(form).getLastShownDialogId());
        ((AlertDialog) LogoutScreenTest.shownDialog(form, 12)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        String cancel = lastReceived(server, "s");
        assertNotNull("no cancel sent", cancel);
        assertEquals("42", TradingServer.field(cancel, "11"));
    }
}
