/*
 * Drives the trades screen and then the trade details screen over a LoopbackSession in place of a
 * server connection. The trades subscription is answered with one execution, and the first row is
 * tapped. The started intent builds the details screen, which must show the symbol and send a
 * details request carrying the execution id. Answering that request fills the details list, whose
 * rows are read as label=value pairs. The session is installed after the app's start-up and
 * uninstalled after the test.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.trades.TradeDetailsActivity;
import atws.activity.trades.TradesActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** A trade tapped on the trades screen opens its details, asked of the server by its execution id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class TradeDetailsScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /**
     * Builds one "tag=value" field from a FixTag's number, for example the price tag with "101.5".
     * Replies join these fields with "|".
     */
    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    @Test
    public void tappedTradeShowsTheDetailsOfTheReply() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        // The account is set before the trades screen opens; the details reply's account U1
        // matches it.
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        TradesActivity trades = OtherScreensTest.open(TradesActivity.class);
        FixFieldMap subscription = session.lastSent();
        // The reply takes the subscription's field 35 and field 320 values and carries one
        // execution, E1.
        session.reply(subscription.getFieldValue(35), subscription.getFieldValue(320), String.join("|",
                f(FixTags.executionId, "E1"), f(FixTags.symbol, "IBM"), f(FixTags.side, "S"), f(FixTags.size, 100),
                f(FixTags.price, "101.5"), f(FixTags.tradeTime, "20261213-14:30:00")));
        ShadowLooper.idleMainLooper();
        ListView tradesList = trades.findViewById(R.id.trades_list);
        // The click passes a row view that the adapter builds for position 0, which is the trade
        // E1.
        tradesList.performItemClick(tradesList.getAdapter().getView(0, null, tradesList), 0, 0);
        Intent opened = Shadows.shadowOf(trades).getNextStartedActivity();
        assertEquals(TradeDetailsActivity.class.getName(), opened.getComponent().getClassName());

        TradeDetailsActivity screen = Robolectric.buildActivity(TradeDetailsActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("trade details refused to show", screen.isFinishing());
        // Checked before any details reply arrives, so the symbol must come from the tapped
        // trade's intent.
        assertEquals("IBM", ((TextView) screen.findViewById(R.id.symbol)).getText().toString());
        // the execution details request
        FixFieldMap request = null;
        // Several messages may have been sent, so the loop keeps the last one of type "k"; if
        // there is none, the test fails below.
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("k".equals(fields.getFieldValue(35))) request = fields;
        }
        assertTrue("details asked", request != null);
        assertEquals("E1", request.getFieldValue(FixTags.executionId.getTag()));
        // Unlike the trades reply, the details reply adds the exchange and the account.
        session.reply("k", request.getFieldValue(320), String.join("|", f(FixTags.executionId, "E1"),
                f(FixTags.side, "S"), f(FixTags.size, 100), f(FixTags.price, "101.5"), f(FixTags.exchange, "NYSE"),
                f(FixTags.account, "U1")));
        ShadowLooper.idleMainLooper();

        ListView details = screen.findViewById(R.id.trade_list);
        List<String> shown = new ArrayList<>();
        // Each row's first TextView is read as the label and the second as the value, giving for
        // example "Price=101.5". A row with fewer than two texts throws.
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(details.getAdapter().getView(i, null, details), TextView.class, texts);
            shown.add(texts.get(0).getText() + "=" + texts.get(1).getText());
        }
        assertTrue(shown.toString(), shown.contains("Price=101.5") && shown.contains("Exchange=NYSE") && shown.contains("Account=U1"));
    }
}
