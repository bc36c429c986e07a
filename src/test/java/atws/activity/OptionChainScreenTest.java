/*
 * Sets up what a login would leave (a loopback session, current account U1, the user's storage and
 * a chart access policy), then opens the stock's contract details, presses its options button and
 * builds the started chain screen. The chain is answered in three steps through the session: the
 * OPT contract request gets two expiries as tabs, the first expiry's strike request gets three
 * strike rows, and the call and put leg requests get bid and ask per strike. lastContractRequest
 * finds each request to answer, settle lets the replies take effect, and stop undoes the setup.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.persistent.UserPersistentStorage;
import chart.AccessPolicy;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The option chain of a stock, opened from the stock's contract details and fed the chain through the loopback session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OptionChainScreenTest {

    /**
     * Installed fresh in start for every test; lastContractRequest and the leg loop read what the
     * screens sent through it.
     */
    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        // The current account is set before any screen opens.
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // what the login leaves behind: the user's storage and the session's chart access policy
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        // The field is private, so it is set by reflection; setAccessible lets set write it.
        Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h|1m=1m:1d"));
    }

    @After
    public void stop() throws Exception {
        // Undoes start: removes the session and resets the user's storage, so no state carries
        // into the next test.
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** Expiries become tabs; the strikes of the shown expiry become rows with the call and put prices of the leg replies. */
    @Test
    public void chainRowsShowStrikesAndLegPrices() throws Exception {
        // contract details of the stock, where the options button opens the chain
        Intent detailsIntent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)
                .putExtra("atws.contractdetails.data", new ContractSelection("265598@SMART", "AAPL", null, "STK", null, null, null, null, null, null, null));
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, detailsIntent).setup().get();
        // Calls the options handler directly instead of clicking a view.
        details.onOptionsClick();
        // The intent the details screen started; building the chain from it hands the chain screen
        // the contract it was given.
        Intent intent = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(OptionChainActivity.class.getName(), intent.getComponent().getClassName());
        OptionChainActivity screen = Robolectric.buildActivity(OptionChainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Fails with this message if the chain screen closed itself while starting.
        assertFalse("option chain refused to show", screen.isFinishing());

        // The last "C" request sent, here the chain's own one, checked for symbol AAPL and OPT in
        // field 6070.
        FixFieldMap chain = lastContractRequest();
        assertEquals("AAPL", chain.getFieldValue(55));
        assertEquals("OPT", chain.getFieldValue(6070));
        // Field 6072 lists two expiries separated by ';', so the tabs below number two.
        session.reply("C", chain.getFieldValue(320), "7094=265598@SMART|6072=20270115;20270219|7625=JAN 27;FEB 27|7624=M;W|7131=20270115|6004=SMART;CBOE");
        settle();
        TabLayout tabs = screen.findViewById(R.id.combo_expiries);
        assertEquals(2, tabs.getTabCount());

        // the regular expiry's page asks for its strikes
        FixFieldMap strikes = lastContractRequest();
        // After the chain reply, the newest "C" request is the one for the strikes of 20270115,
        // the first expiry listed.
        assertEquals("20270115", strikes.getFieldValue(6072));
        // Three strikes come back, giving the rows 190, 195 and 200.
        session.reply("C", strikes.getFieldValue(320), "7094=265598@SMART|6072=20270115|7093=190;195;200|7092=190;195;200|203=195");
        settle();
        assertEquals("[190, 195, 200]", rows(screen, R.id.middle_list).toString());

        // the rows on screen ask for their call and put legs
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("190-200".equals(fields.getFieldValue(202))) {
                // Field 201 tells the two apart, so each gets its own prices.
                boolean call = "CALL".equals(fields.getFieldValue(201));
                // The reply repeats a 202/6008/84/86 group per strike and answers only 190 and
                // 195; for the call, 190 gets 12.10 and 12.40.
                session.reply("C", fields.getFieldValue(320), "7094=265598@SMART|201=" + fields.getFieldValue(201)
                        + "|202=190|6008=" + (call ? "1001|84=12.10|86=12.40" : "2001|84=1.05|86=1.15")
                        + "|202=195|6008=" + (call ? "1002|84=8.30|86=8.55" : "2002|84=2.10|86=2.25"));
            }
        }
        settle();
        List<String> calls = rows(screen, R.id.left_list);
        List<String> puts = rows(screen, R.id.right_list);
        // startsWith, since a row may hold more non-empty texts after its two prices.
        assertTrue(calls.toString(), calls.get(0).startsWith("12.10,12.40") && calls.get(1).startsWith("8.30,8.55"));
        assertTrue(puts.toString(), puts.get(0).startsWith("1.05,1.15") && puts.get(1).startsWith("2.10,2.25"));
        // drawn, the first strike lies level with its call's prices
        int[] strike = new int[2];
        // getLocationInWindow writes x into index 0 and y into index 1.
        int[] call = new int[2];
        ((ListView) screen.findViewById(R.id.middle_list)).getChildAt(0).getLocationInWindow(strike);
        ((ListView) screen.findViewById(R.id.left_list)).getChildAt(0).getLocationInWindow(call);
        // Equal y means the first strike row and the first call row line up on screen.
        assertEquals("the first strike's y, its call's y", call[1], strike[1]);
    }

    private FixFieldMap lastContractRequest() {
        // Stays null if no "C" message was sent.
        FixFieldMap last = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            // Each sent message's text is parsed, and only type "C" is kept, the later overwriting
            // the earlier.
            if ("C".equals(fields.getFieldValue(35))) {
                last = fields;
            }
        }
        return last;
    }

    /**
     * Ten rounds of a 20 ms sleep, then idling the main looper by 100 ms of its clock: about 200
     * ms of real time and a second of looper time, which runs tasks due within it.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The non-empty texts of each row of the list, joined by commas. */
    private static List<String> rows(OptionChainActivity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            // The row's non-empty texts are joined with commas, e.g. "12.10,12.40"; a row with no
            // text gives "".
            StringBuilder row = new StringBuilder();
            for (TextView text : texts) {
                // Skipping empty texts keeps stray commas out, e.g. "12.10,,12.40" for a blank
                // cell between the prices.
                if (text.getText().length() > 0) {
                    // A comma is added only once the row already holds text, so a row never starts
                    // with one.
                    row.append(row.length() > 0 ? "," : "").append(text.getText());
                }
            }
            shown.add(row.toString());
        }
        return shown;
    }
}
