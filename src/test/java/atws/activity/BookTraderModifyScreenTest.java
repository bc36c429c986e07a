/*
 * Drives the book trader and its modify screen over a loopback session, replying to each request
 * the screens send with hand-built server messages. The test answers the contract request, then
 * the book request, whose middle row carries the user's working buy order 41. It taps the bid of a
 * lower row, checks the modify screen's wording and price ladder, and presses modify. It then
 * answers the order status request that follows, and checks that the resent order keeps id 41 and
 * carries the tapped price. The helper sent() finds each request by its message type in field 35.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.ViewGroup;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** A price tapped on the side of a working book trader order opens the modify screen, which moves that order to the price. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class BookTraderModifyScreenTest {

    @After
    public void stop() throws Exception {
        // Clears the user session the test installed, then removes the loopback session, so a
        // later test starts without either.
        CloseAllPositionsScreenTest.setUserSession(null);
        LoopbackSession.uninstall();
    }

    @Test
    public void modifyMovesTheWorkingOrderToTheTappedPrice() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // The book opens with a paid user's session in place; stop() clears it again.
        CloseAllPositionsScreenTest.setUserSession(CloseAllPositionsScreenTest.paidUser());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTraderActivity.class);
        intent.putExtra("atws.activity.conidExchange", "8314@SMART");
        intent.putExtra("atws.activity.secType", "STK");
        intent.putExtra("atws.activity.symbol", "IBM");
        intent.putExtra("atws.activity.exchange", "SMART");
        BookTraderActivity book = Robolectric.buildActivity(BookTraderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Answers the latest "c" request under its own id from field 320 with the contract's
        // details: size 100 in steps of 1, LIMIT and STOP, DAY, and a price increment of 0.01,
        // which is the step the ladder shows later.
        session.replyFields("c", sent(session, "c").getFieldValue(320), FixTags.size.getTag() + "=100",
                FixTags.sizeIncrement.getTag() + "=1", FixTags.orderType.getTag() + "=LIMIT;STOP", FixTags.tif.getTag() + "=DAY",
                FixTags.lowEdge.getTag() + "=0", FixTags.priceIncrement.getTag() + "=0.01");
        // the book: an ask, the user's buy order 41 working at 189.95, a lower bid
        session.reply("y", sent(session, "y").getFieldValue(320), "7253=IBM|7520=3|7521=0|7523=190.05|7527=300"
                + "|7521=1|7523=189.95|7525=500|" + FixTags.rowBidOrders.getTag() + "=41/P|7521=2|7523=189.90|7525=200");
        ShadowLooper.idleMainLooper();

        // Child 2 of the row container is the book's third row, at 189.90, one row below order 41
        // at 189.95. Tapping its bid moves the order from 189.95 to 189.90.
        ViewGroup lower = (ViewGroup) ((ViewGroup) book.findViewById(R.id.row_container)).getChildAt(2);
        lower.findViewById(R.id.text_bid).performClick();
        Intent opened = Shadows.shadowOf(book).getNextStartedActivity();
        assertEquals(BookTraderModifyOrderActivity.class.getName(), opened.getComponent().getClassName());
        BookTraderModifyOrderActivity screen = Robolectric.buildActivity(BookTraderModifyOrderActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("modify screen refused to show", screen.isFinishing());
        String description = ((TextView) screen.findViewById(R.id.booktrader_modify_description)).getText().toString();
        assertEquals("Modify the price of your Buy order: From 189.95 To 189.90", description.trim());
        List<TextView> ladder = new ArrayList<>();
        OtherScreensTest.collect(screen.findViewById(R.id.price_list_container), TextView.class, ladder);
        // the ladder around the new price steps by the contract's increment
        List<String> prices = new ArrayList<>();
        for (TextView t : ladder) prices.add(t.getText().toString());
        // Five prices centred on 189.90, with two increments of 0.01 on each side: 189.92 down to
        // 189.88.
        assertEquals("[189.92, 189.91, 189.90, 189.89, 189.88]", prices.toString());
        screen.findViewById(R.id.modify_order_button).performClick();
        ShadowLooper.idleMainLooper();
        // the order as the server has it, then the order goes back with the new price
        FixFieldMap status = sent(session, "m");
        assertEquals("41", status.getFieldValue(FixTags.orderId.getTag()));
        // The reply reuses the request's own type from field 35 and id from field 320, and gives
        // the order at its old limit of 189.95.
        session.reply(status.getFieldValue(35), status.getFieldValue(320), String.join("|", FixTags.orderId.getTag() + "=41",
                FixTags.conidex.getTag() + "=8314@SMART", FixTags.side.getTag() + "=B", FixTags.size.getTag() + "=100",
                FixTags.orderType.getTag() + "=LIMIT", FixTags.account.getTag() + "=U1", FixTags.tif.getTag() + "=DAY",
                FixTags.limitPrice.getTag() + "=189.95", FixTags.orderStatus.getTag() + "=Submitted"));
        ShadowLooper.idleMainLooper();
        FixFieldMap order = sent(session, "d");
        assertEquals("41", order.getFieldValue(FixTags.orderId.getTag()));
        // A zero delta, so the decimal limit sent must parse to exactly 189.90.
        assertEquals(189.90, Double.parseDouble(order.getFieldValue(FixTags.limitPriceDecimal.getTag())), 0);
    }

    /** The last message of the type sent so far. */
    private static FixFieldMap sent(LoopbackSession session, String type) {
        FixFieldMap found = null;
        // Scans every message sent so far and overwrites found on each match, so the last one
        // wins; after c, y, c it returns the second c.
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (type.equals(fields.getFieldValue(35))) found = fields;
        }
        if (found != null) return found;
        // With no match, the test fails and the message lists everything that was sent, to show
        // what went out instead.
        throw new AssertionError("no " + type + " request in " + session.sent());
    }
}
