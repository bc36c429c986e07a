/*
 * Robolectric tests drive the contract search screen against a loopback session: each test types a
 * symbol, presses search, takes the request the screen sent from the session and answers it,
 * echoing the request's fields 35 and 320. Setup installs the session, the user storage, a chart
 * access policy and a current account before any screen is built, and teardown undoes the session
 * and storage. Screen updates arrive later, so checks poll with waitUntil. The first test follows
 * a chosen contract from the search through the navigation root to the details screen and its last
 * price.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.allocation.Account;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.UserPersistentStorage;
import chart.AccessPolicy;
import marketdata.MarketDataMessage;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The order ticket job: contract search from the navigation menu, the matches, then the chosen contract. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ContractSearchScreenTest {

    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        // what the login leaves behind: the user's own storage and the session's access policy, as the
        // login reply carries it (chart periods, each with its allowed bar sizes)
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        // The policy is written by reflection into the TradingControl singleton, so it outlives
        // the test; each setup writes it again.
        Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h|1m=1m:1d"));
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        // Removing the session and resetting storage keeps one test's sent messages and user data
        // from reaching the next test.
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** Search and state changes pass through the worker thread before they reach the screen. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, each idling the main looper so posted
        // work runs; the closing assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Gathers the text of every TextView under root, for the membership checks below.
     */
    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        OtherScreensTest.collect(root, TextView.class, views);
        List<String> shown = new ArrayList<>();
        for (TextView view : views) {
            shown.add(view.getText().toString());
        }
        return shown;
    }

    @Test
    public void orderTicketSearchListsTheMatchesAndOpensTheChosenContract() throws Exception {
        // the navigation root the order ticket collapses to once a contract is chosen
        ActivityController<NavMenuBlankActivity> root = Robolectric.buildActivity(NavMenuBlankActivity.class).setup(new Bundle());
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Activities started so far are dropped, so getNextStartedActivity at the end sees only
        // what the search flow starts.
        app.clearNextStartedActivities();
        // The root is paused as if covered by the search screen; it is resumed only after the
        // search closes.
        root.pause();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryContractActivity.class);
        intent.putExtra("atws.intent.collapse.stack.on.done", Boolean.TRUE);
        QueryContractActivity search = Robolectric.buildActivity(QueryContractActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(search.isFinishing());

        // searches the server answers without a match: its no-match text reads as no match, another text is given as the failure
        String[][] failures = {{"ZZZZ", "58=No symbol found", "No contracts found."},
                {"QQQQ", "58=Symbol search is not available now", "The contract search failed: Symbol search is not available now"}};
        for (String[] failure : failures) {
            // Reset so each round waits for its own toast, not the previous round's text.
            ShadowToast.reset();
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText(failure[0]);
            search.findViewById(R.id.searchTool).performClick();
            // Field 55 of the request carries the typed symbol; the reply holds only a field 58
            // text, with no contract.
            FixFieldMap failed = session.lastSent();
            assertEquals(failure[0], failed.getFieldValue(55));
            session.reply(failed.getFieldValue(35), failed.getFieldValue(320), failure[1]);
            // ZZZZ's text maps to the fixed no-match message, while QQQQ's text is wrapped into
            // the failure message.
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(failure[2], ShadowToast.getTextOfLatestToast());
        }

        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("IBM");
        search.findViewById(R.id.searchTool).performClick();
        FixFieldMap request = session.lastSent();
        assertEquals("IBM", request.getFieldValue(55));
        session.reply(request.getFieldValue(35), request.getFieldValue(320),
                "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6457=8314|6070=STK|6008=8314|7094=8314@SMART");
        ViewPager pages = search.findViewById(R.id.contract_pager);
        // The reply names one contract, so the pager holds one page.
        waitUntil(() -> pages.getAdapter().getCount() == 1);
        View page = pages.getChildAt(0);
        // Measuring and laying out the page by hand at 800 by 1600 gives its views a size before
        // their texts are read.
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 1600);
        List<String> shown = texts(page);
        // "Stock" is what the page shows for the reply's 6070=STK; the message lists every text
        // found, should the check fail.
        assertTrue(shown.toString(), shown.contains("IBM") && shown.contains("INTL BUSINESS MACHINES") && shown.contains("Stock"));

        // tapping the stock row asks for the contract's details
        List<TextView> rows = new ArrayList<>();
        OtherScreensTest.collect(page.findViewById(R.id.derivativesList), TextView.class, rows);
        ((View) rows.get(0).getParent()).performClick();
        // The details request has type h; its field 7094 carries 8314@SMART from the match reply's
        // 7094.
        waitUntil(() -> "h".equals(session.lastSent().getFieldValue(35)));
        FixFieldMap details = session.lastSent();
        assertEquals("8314@SMART", details.getFieldValue(7094));
        session.reply("h", details.getFieldValue(320), "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6070=STK");

        // the search screen closes down to the root, which then opens the contract's details
        waitUntil(search::isFinishing);
        // Resumed only after the search has finished, the root then starts the details screen for
        // the chosen contract.
        root.resume();
        Intent next = app.getNextStartedActivity();
        assertEquals(ContractDetailsActivity2.class.getName(), next.getComponent().getClassName());
        // The extra holds the contract id 8314 without its exchange.
        assertEquals("8314", next.getStringExtra("atws.activity.conidExchange"));
        // the details screen is built for the chosen contract and titled with its symbol
        ActivityController<ContractDetailsActivity2> detailsController = Robolectric.buildActivity(ContractDetailsActivity2.class, next).create().start();
        ContractDetailsActivity2 detailsScreen = detailsController.get();
        assertEquals("IBM", ((TextView) detailsScreen.findViewById(R.id.title)).getText().toString());
        // once resumed it asks market data for the contract and shows the last price of the reply
        detailsController.postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        assertFalse(detailsScreen.isFinishing());
        FixFieldMap quote = null;
        // Of the sent messages, the last market data request for 8314 is kept; its field 6119 ties
        // the reply to that request.
        for (com.connection.connect.Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (message instanceof MarketDataMessage && "8314".equals(fields.getFieldValue(7094))) {
                quote = fields;
            }
        }
        // The reply's field 31 carries the last price the screen shows.
        session.reply("i", null, "6119=" + quote.getFieldValue(6119) + "|55=IBM|6509=R|31=140.25");
        ShadowLooper.idleMainLooper();
        assertEquals("140.25", ((TextView) detailsScreen.findViewById(R.id.priceS)).getText().toString());
    }

    /** A search typed with a leading asterisk lists the server's matches like any other search. */
    @Test
    public void searchWithAnAsteriskListsTheMatches() throws Exception {
        // No collapse extra here, so the search screen stays open after its matches arrive.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryContractActivity.class);
        QueryContractActivity search = Robolectric.buildActivity(QueryContractActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("*IBM");
        search.findViewById(R.id.searchTool).performClick();
        FixFieldMap request = session.lastSent();
        // The leading asterisk goes to the server unchanged in field 55.
        assertEquals("*IBM", request.getFieldValue(55));
        session.reply(request.getFieldValue(35), request.getFieldValue(320),
                "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6457=8314|6070=STK|6008=8314|7094=8314@SMART");
        ViewPager pages = search.findViewById(R.id.contract_pager);
        waitUntil(() -> pages.getAdapter().getCount() == 1);
        // Listing matches alone does not close the screen; only choosing a contract does.
        assertFalse(search.isFinishing());
    }
}
