/*
 * Drives the contract search screens under Robolectric over a loopback session that records each
 * message the app sends and lets the test answer it. Before each test, start launches the app,
 * installs the session, initializes user storage and sets a current account; after it, stop
 * removes the session and resets storage, so the next test begins fresh. search types text, taps
 * the search tool and reads the message it sent, answered replies to that message and waits for
 * the results pager, and open builds an activity and drains the main looper. One test turns off a
 * security type in the search settings and checks the next request; the other picks a future from
 * the results and follows the select screen's requests as its month changes.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.selectcontract.ContractSelectActivity;
import atws.activity.selectcontract.FilterResultActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.persistent.UserPersistentStorage;
import messages.FixFieldMap;
import pricing.AllowedFeatures;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The contract search's settings, and picking one contract among the months a future is offered in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ContractSelectScreensTest {

    /**
     * Replaced in every start; lastSent and reply act on the messages the app has sent through the
     * installed session.
     */
    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        // Undoing the install and the storage set-up here lets the next test's start install a new
        // session and initialize storage again.
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    @Test
    public void securityTypeSwitchedOffInTheSearchSettingsIsLeftOutOfTheSearch() {
        // the server lets this user search by company name, so the search offers its settings
        TradingControl.getInstance().serverFeatures().setFeature(AllowedFeatures.allowSearchByCompanyName);
        QueryContractActivity search = open(QueryContractActivity.class, new Intent(RuntimeEnvironment.getApplication(), QueryContractActivity.class));
        // The menu items are matched by id, and running the settings action starts
        // FilterResultActivity, which the next line takes as the search screen's next started
        // activity.
        for (PageConfigMenuItem<?> item : search.getItems()) {
            if ("SearchSettings".equals(item.getItemId())) {
                item.getAction().run();
            }
        }
        FilterResultActivity settings = open(FilterResultActivity.class, Shadows.shadowOf(search).getNextStartedActivity());
        ListView types = settings.findViewById(R.id.list);
        View options = null;
        // Starts at the header count so header rows are skipped; every security type row must
        // start switched on, and the row titled Options is kept so its toggle can be clicked after
        // the loop.
        for (int i = types.getHeaderViewsCount(); i < types.getAdapter().getCount(); i++) {
            View row = types.getAdapter().getView(i, null, types);
            assertTrue(((CompoundButton) row.findViewById(R.id.toggle)).isChecked());
            if ("Options".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                options = row;
            }
        }
        ((CompoundButton) options.findViewById(R.id.toggle)).performClick();

        FixFieldMap request = search("IBM", search);
        // Field 7240 of the new request lists the security types searched; after the toggle it
        // must still hold STK and FUT but not OPT.
        String secTypes = request.getFieldValue(7240);
        assertTrue(secTypes, secTypes.contains("STK") && secTypes.contains("FUT") && !secTypes.contains("OPT"));
    }

    @Test
    public void futureMonthChosenOnTheSelectScreenIsAskedForItsContracts() throws Exception {
        QueryContractActivity search = open(QueryContractActivity.class, new Intent(RuntimeEnvironment.getApplication(), QueryContractActivity.class));
        // The reply's field 6072 holds two values separated by a semicolon, which is why picking
        // this future leads to the select screen.
        View page = answered(search, "ES", "7051=E-MINI S&P 500|55=ES|7221=CME|6457=11004968|6070=FUT|6008=11004968|6072=20260320;20260619|6004=CME");
        List<TextView> legs = new ArrayList<>();
        // collect gathers the TextViews inside the derivatives list; clicking the first one's
        // parent row chooses that future.
        OtherScreensTest.collect(page.findViewById(R.id.derivativesList), TextView.class, legs);
        ((View) legs.get(0).getParent()).performClick();

        // the future has two months: the select screen is opened to choose one
        Intent next = null;
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, draining the looper each
        // pass until an activity is started; if none is, next stays null and the class name check
        // below fails with a NullPointerException.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(search).getNextStartedActivity();
        }
        assertEquals(ContractSelectActivity.class.getName(), next.getComponent().getClassName());
        ContractSelectActivity select = open(ContractSelectActivity.class, next);
        assertEquals("E-MINI S&P 500", ((TextView) select.findViewById(R.id.companyNameExchange)).getText().toString());
        List<Spinner> fields = new ArrayList<>();
        // Spinners are collected in view order: the first shows the exchange, the second the
        // months.
        OtherScreensTest.collect(select.getWindow().getDecorView(), Spinner.class, fields);
        assertEquals("CME", fields.get(0).getSelectedItem().toString());
        Spinner months = fields.get(1);
        assertEquals(2, months.getCount());
        // Opening the screen has already sent a type h request for the first of the two months.
        FixFieldMap contracts = session.lastSent();
        assertEquals("h", contracts.getFieldValue(35));
        assertEquals("FUT", contracts.getFieldValue(6070));
        assertEquals("20260320", contracts.getFieldValue(6072));

        // Choosing the second month sends a new type h request for that month, with CME in field
        // 55.
        months.setSelection(1);
        ShadowLooper.idleMainLooper();
        contracts = session.lastSent();
        assertEquals("h", contracts.getFieldValue(35));
        assertEquals("20260619", contracts.getFieldValue(6072));
        assertEquals("CME", contracts.getFieldValue(55));
    }

    /** The search results' first page once the pages are in, measured and laid out as on an 800x1600 screen. */
    static View firstResultsPage(QueryContractActivity search) throws Exception {
        ViewPager pages = search.findViewById(R.id.contract_pager);
        // Waits at most 250 passes of 20 ms for the adapter to hold pages; if it never does, child
        // 0 is taken from whatever the pager holds.
        for (int i = 0; i < 250 && pages.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View page = pages.getChildAt(0);
        // Measured and laid out at exactly 800 by 1600 so the page's views have sizes and
        // positions before the tests read or click them.
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 1600);
        return page;
    }

    /** The first results page once the search for text is answered with the reply. */
    private View answered(QueryContractActivity search, String text, String reply) throws Exception {
        FixFieldMap request = search(text, search);
        // The reply is matched to the request through its 35 and 320 fields.
        session.reply(request.getFieldValue(35), request.getFieldValue(320), reply);
        return firstResultsPage(search);
    }

    private FixFieldMap search(String text, QueryContractActivity search) {
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText(text);
        search.findViewById(R.id.searchTool).performClick();
        // No looper is drained between the tap and this read, so the tap itself must have sent the
        // request; field 55 carries the typed text.
        FixFieldMap request = session.lastSent();
        assertEquals(text, request.getFieldValue(55));
        return request;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; draining the looper
        // afterwards runs any work it posted, and a screen that has finished by then fails with
        // its class name.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(type.getSimpleName() + " refused to show", screen.isFinishing());
        return screen;
    }
}
