/*
 * Opens the trades screen after the app's start-up, with a LoopbackSession in place of the server
 * connection and account U1 set, so each test can read and answer the subscription the screen
 * sent. One test answers with an execution and reads the first row's texts. The other returns a
 * symbol as the contract search's result and checks the new request and the title. After each test
 * the screen goes through finish and its full lifecycle to destroy.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.trades.TradesActivity;
import atws.app.R;
import atws.app.TwsApp;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The trades screen, created after the app's start-up, lists the trades of its subscription's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class TradesScreenTest {

    /**
     * Shared by start, the tests and stop; all three are set anew before each test.
     */
    private LoopbackSession session;
    private ActivityController<TradesActivity> controller;
    private TradesActivity screen;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // setup runs create, start and resume. The idle that follows lets the screen send its
        // subscription before a test reads lastSent.
        controller = Robolectric.buildActivity(TradesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TradesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        screen = controller.get();
        // A finishing screen here means it refused to open, and every test would fail in start.
        assertFalse(screen.isFinishing());
    }

    @After
    public void stop() throws Exception {
        // the screen is closed, so the next test's screen subscribes anew
        screen.finish();
        // Takes the finished screen through pause, stop and destroy, the order Android uses,
        // before the session is uninstalled.
        controller.pause().stop().destroy();
        LoopbackSession.uninstall();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    /** An execution of the trades reply is listed with its symbol, side, quantity and price. */
    @Test
    public void tradeOfTheExecutionsReplyIsListed() {
        // Nothing else is sent between start and here, so lastSent is the screen's subscription.
        FixFieldMap sent = session.lastSent();
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), String.join("|",
                f(FixTags.executionId, "E1"), f(FixTags.symbol, "IBM"), f(FixTags.side, "S"), f(FixTags.size, 100),
                f(FixTags.price, "101.5"), f(FixTags.tradeTime, "20261213-14:30:00")));
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.trades_list);
        List<TextView> texts = new ArrayList<>();
        // Only the first row is read. Its side "S" is expected to show as "Sell", and its size and
        // price as given.
        OtherScreensTest.collect(list.getAdapter().getView(0, null, list), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) shown.add(t.getText().toString());
        assertTrue(shown.toString(), shown.contains("IBM") && shown.contains("Sell") && shown.contains("100") && shown.contains("101.5"));
    }

    /** A symbol picked in the search asks the server again for that symbol's trades only. */
    @Test
    public void searchedSymbolNarrowsTheTradesRequest() {
        screen.openContractSearch();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The search screen itself never runs. Its intent only serves as the request that
        // receiveResult answers, with the text "IBM" as if it had been picked there.
        Intent search = shadow.getNextStartedActivity();
        shadow.receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("atws.selectcontract.local_search_text", "IBM"));
        ShadowLooper.idleMainLooper();
        // The request sent after the search result must ask for IBM only.
        FixFieldMap sent = session.lastSent();
        assertEquals("IBM", sent.getFieldValue(FixTags.symbol.getTag()));
        String title = ((TextView) screen.getToolbar().getTitleView()).getText().toString();
        // The title must begin with the symbol and a space; the rest of it is not checked.
        assertTrue(title, title.startsWith("IBM "));
    }
}
