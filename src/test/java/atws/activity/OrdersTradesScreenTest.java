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

import app.allocation.Account;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app2.ComponentLocator;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Orders and trades, opened from the navigation menu, lists the orders and the trades of its subscriptions' replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrdersTradesScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    @Test
    public void ordersAndTradesOfTheRepliesAreListed() throws Exception {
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
        assertFalse("orders and trades refused to show", screen.isFinishing());

        String ibm = String.join("|", f(FixTags.orderId, 41), f(FixTags.symbol, "IBM"),
                f(FixTags.side, "B"), f(FixTags.size, 100), f(FixTags.orderStatus, "Submitted"), f(FixTags.conidex, "8314@SMART"));
        session.reply("ll", lastSent(session, "ll").getFieldValue(320), ibm);
        FixFieldMap trades = lastSent(session, "j");
        session.reply("j", trades.getFieldValue(320), String.join("|", f(FixTags.executionId, "E1"), f(FixTags.symbol, "MSFT"),
                f(FixTags.side, "S"), f(FixTags.size, 50), f(FixTags.price, "410.5"), f(FixTags.tradeTime, "20261213-14:30:00")));
        ShadowLooper.idleMainLooper();

        String order = rows(screen.findViewById(R.id.live_orders_list));
        assertTrue(order, order.contains("IBM") && order.contains("Buy") && order.contains("100"));
        String trade = rows(screen.findViewById(R.id.trades_list));
        assertTrue(trade, trade.contains("MSFT") && trade.contains("Sell") && trade.contains("410.5"));
        // the trade's row, wider than the screen in its scrolled table, holds all its cells: none is cut at the screen's edge
        ViewGroup tradeRow = (ViewGroup) ((ListView) screen.findViewById(R.id.trades_list)).getChildAt(0);
        ViewGroup cells = tradeRow.findViewById(R.id.cell_container);
        View lastCell = cells.getChildAt(cells.getChildCount() - 1);
        int[] cellAt = new int[2];
        int[] rowAt = new int[2];
        lastCell.getLocationInWindow(cellAt);
        tradeRow.getLocationInWindow(rowAt);
        assertTrue("last cell ends at x " + (cellAt[0] + lastCell.getWidth()) + ", its row at " + (rowAt[0] + tradeRow.getWidth()),
                cellAt[0] + lastCell.getWidth() <= rowAt[0] + tradeRow.getWidth());

        // the user taps the Trades tab, then the Orders tab, whose orders are asked for again
        ViewPager pager = screen.findViewById(R.id.viewpager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(rows(screen.findViewById(R.id.trades_list)).contains("MSFT"));
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        session.reply("ll", lastSent(session, "ll").getFieldValue(320), ibm);
        ShadowLooper.idleMainLooper();
        assertTrue(rows(screen.findViewById(R.id.live_orders_list)).contains("IBM"));
    }

    private static FixFieldMap lastSent(LoopbackSession session, String type) {
        FixFieldMap found = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (type.equals(fields.getFieldValue(35))) found = fields;
        }
        if (found != null) return found;
        throw new AssertionError("no " + type + " request in " + session.sent());
    }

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
