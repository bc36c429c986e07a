/*
 * Checks that the book trader, opened with the intent extras that contract details passes, sends a
 * depth request naming the contract. It also checks that the ladder shows one row per level of the
 * reply, that the exchange label stands apart from the symbol, and that a visible text label names
 * the size slider. Each test gets its own loopback session, which captures outgoing messages and
 * lets the test inject replies.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.booktrader.BookTraderActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The book trader, opened for a contract as contract details opens it, fed the contract's market depth through the loopback session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class BookTraderScreenTest {

    /**
     * Set in start and uninstalled in stop, so every test works against its own session object.
     */
    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The depth request names the contract; the levels of the reply show as rows: ask size, price, bid size. */
    @Test
    public void bookLevelsOfTheReplyShowAsRows() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTraderActivity.class);
        intent.putExtra("atws.activity.conidExchange", "265598@SMART");
        intent.putExtra("atws.activity.secType", "STK");
        intent.putExtra("atws.activity.symbol", "AAPL");
        intent.putExtra("atws.activity.exchange", "SMART");
        BookTraderActivity screen = Robolectric.buildActivity(BookTraderActivity.class, intent).setup().get();
        // Pumps the main looper so that requests posted during setup reach the session.
        ShadowLooper.idleMainLooper();
        assertFalse("book trader refused to show", screen.isFinishing());

        FixFieldMap request = depthRequest();
        // Field 6008 carries the number before "@SMART" in the conidExchange extra.
        assertEquals("265598", request.getFieldValue(6008));
        // three levels: an ask above, the bid below
        session.reply(request.getFieldValue(35), request.getFieldValue(320), "7253=AAPL|7520=3"
                + "|7521=0|7523=190.05|7527=300"
                + "|7521=1|7523=190.00"
                + "|7521=2|7523=189.95|7525=500");
        ShadowLooper.idleMainLooper();

        ViewGroup table = screen.findViewById(R.id.row_container);
        // One row for each of the three levels, in reply order.
        assertEquals(3, table.getChildCount());
        // texts reads the bid cell, the price and the ask cell: the first level fills only the ask
        // side, with 300, and the last fills only the bid side, with 500.
        assertEquals("[, 190.05, 300]", texts(table, 0).toString());
        assertEquals("[500, 189.95, ]", texts(table, 2).toString());
        // the exchange beside the symbol, apart from it
        assertEquals("SMART", ((TextView) screen.findViewById(R.id.ADD_INFO)).getText().toString());
        assertTrue("AAPL and SMART run together", OrderFormChartScreenTest.gap(screen.findViewById(R.id.SYMBOL), screen.findViewById(R.id.ADD_INFO)) > 0);
        // the slider under the ladder is named by a label
        List<TextView> labels = new ArrayList<>();
        // Collects every TextView in the whole window, because the slider's label need not sit
        // inside the ladder.
        OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, labels);
        // A label counts only if it is declared labelFor the slider, is shown and has text.
        assertTrue("the size slider has no word", labels.stream().anyMatch(label -> label.getLabelFor() == R.id.size_seekbar
                && label.isShown() && label.getText().length() > 0));
    }

    private FixFieldMap depthRequest() {
        // Returns the first depth request sent, not the last, so a second request would be ignored
        // and the reply would echo the first request's field 320.
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("y".equals(fields.getFieldValue(35))) {
                return fields;
            }
        }
        throw new AssertionError("no depth request in " + session.sent());
    }

    /** Bid size, price and ask size shown in the level row at the index. */
    private static List<String> texts(ViewGroup table, int index) {
        ViewGroup row = (ViewGroup) table.getChildAt(index);
        List<String> shown = new ArrayList<>();
        // The cells are read in the fixed order bid, price, ask, and the expected strings in the
        // test follow that order.
        for (int id : new int[] {R.id.text_bid, R.id.text_price, R.id.text_ask}) {
            shown.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return shown;
    }
}
