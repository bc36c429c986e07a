/*
 * Drives one order from the book trader to the server through the loopback session. The book opens
 * for IBM, and the test answers its order-rules request ("c") and its depth request ("y"). It then
 * taps the bid cell of the lower row and opens the order form that tap starts. Finally it taps the
 * limit button, accepts the confirmation and reads the resulting order message ("d"). The sent
 * helper finds each request among everything the session captured, and each reply echoes that
 * request's field 320.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connection.connect.Message2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** A bid price tapped in the book trader opens its buy order form, whose limit button sends the order at that price. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class BookTraderOrderEntryScreenTest {

    @After
    public void stop() throws Exception {
        // Clears the paid user that the test installs, so it does not carry over into other tests;
        // an @After method runs even when the test fails.
        CloseAllPositionsScreenTest.setUserSession(null);
        LoopbackSession.uninstall();
    }

    @Test
    public void limitButtonSendsTheOrderAtTheTappedPrice() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        // U1 is the account that the order message must carry, as checked at the end.
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        CloseAllPositionsScreenTest.setUserSession(CloseAllPositionsScreenTest.paidUser());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTraderActivity.class);
        intent.putExtra("atws.activity.conidExchange", "8314@SMART");
        intent.putExtra("atws.activity.secType", "STK");
        intent.putExtra("atws.activity.symbol", "IBM");
        intent.putExtra("atws.activity.exchange", "SMART");
        BookTraderActivity book = Robolectric.buildActivity(BookTraderActivity.class, intent).setup().get();
        // Lets requests posted to the main looper during setup go out before the test searches
        // session.sent() for them.
        ShadowLooper.idleMainLooper();
        // the contract's order rules, then its book: an ask above, the bid below
        session.replyFields("c", sent(session, "c").getFieldValue(320), FixTags.size.getTag() + "=100",
                FixTags.sizeIncrement.getTag() + "=1", FixTags.orderType.getTag() + "=LIMIT;STOP", FixTags.tif.getTag() + "=DAY",
                FixTags.lowEdge.getTag() + "=0", FixTags.priceIncrement.getTag() + "=0.01");
        FixFieldMap depth = sent(session, "y");
        // Levels become rows in reply order, so row 0 is the 190.05 level with ask size 300 and
        // row 1 the 189.95 level with bid size 500.
        session.reply("y", depth.getFieldValue(320), "7253=IBM|7520=2|7521=0|7523=190.05|7527=300|7521=1|7523=189.95|7525=500");
        ShadowLooper.idleMainLooper();

        // Child 1 of the ladder is the second level, 189.95, whose bid cell is tapped.
        ViewGroup bid = (ViewGroup) ((ViewGroup) book.findViewById(R.id.row_container)).getChildAt(1);
        bid.findViewById(R.id.text_bid).performClick();
        // Robolectric only records the started intent, so the test builds the order form from that
        // intent itself.
        Intent opened = Shadows.shadowOf(book).getNextStartedActivity();
        assertEquals(BookTraderOrderEntryActivity.class.getName(), opened.getComponent().getClassName());
        BookTraderOrderEntryActivity screen = Robolectric.buildActivity(BookTraderOrderEntryActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        // A form that finished itself during setup would fail here before any button is tapped.
        assertFalse("order form refused to show", screen.isFinishing());

        screen.findViewById(R.id.button_trade_limit).performClick();
        // the order is confirmed first: the question is put on the worker thread, then shown
        Dialog confirm = null;
        // Polls up to 100 rounds of 20 ms, about two seconds, pumping the main looper each round
        // until a dialog is showing; if none shows, question stays null and the next lookup fails.
        for (int i = 0; i < 100 && (confirm == null || !confirm.isShowing()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            confirm = ShadowDialog.getLatestDialog();
        }
        AlertDialog question = (AlertDialog) confirm;
        // The size 100 comes from the order-rules reply's size field and the price 189.95 from the
        // tapped row.
        assertEquals("BUY 100.0 At 189.95", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumps the looper after the positive button so that the order request is sent before it
        // is looked for.
        ShadowLooper.idleMainLooper();

        FixFieldMap order = sent(session, "d");
        assertEquals("8314@SMART", order.getFieldValue(FixTags.conidex.getTag()));
        assertEquals("B", order.getFieldValue(FixTags.side.getTag()));
        assertEquals("U1", order.getFieldValue(FixTags.account.getTag()));
        assertEquals("LIMIT", order.getFieldValue(FixTags.orderType.getTag()));
        // A delta of 0 demands the exact double; parsing "189.95" yields the same value as the
        // literal.
        assertEquals(189.95, Double.parseDouble(order.getFieldValue(FixTags.limitPriceDecimal.getTag())), 0);
        assertEquals(100.0, Double.parseDouble(order.getFieldValue(FixTags.size.getTag())), 0);
    }

    /** The last message of the type sent so far. */
    private static FixFieldMap sent(LoopbackSession session, String type) {
        // Every captured message is scanned and found is overwritten on each match, so a type sent
        // twice yields its latest copy; with no match the error lists all sent messages.
        FixFieldMap found = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (type.equals(fields.getFieldValue(35))) found = fields;
        }
        if (found != null) return found;
        throw new AssertionError("no " + type + " request in " + session.sent());
    }
}
