/*
 * Starts the app, opens AccountActivity against a LoopbackSession for account U1, and checks the
 * balances request the screen sends. It answers that request with a two-row reply and reads each
 * row of the first pager page as its TextViews' texts joined by spaces. The session and user
 * storage are set up before the screen opens and are undone in the finally block.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.account.AccountActivity;
import atws.app.TwsApp;
import atws.shared.persistent.UserPersistentStorage;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The account screen opened from the menu after the app's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class AccountScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
    }

    /** The screen asks for the account's balances and shows the values of the reply, name beside value. */
    @Test
    public void accountScreenShowsTheValuesOfTheReply() throws Exception {
        // The session and user storage must be in place before the screen opens, so its request
        // goes to the loopback session.
        LoopbackSession session = LoopbackSession.install();
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        try {
            // The current account is set before the screen opens; its id "U1" must appear in the
            // request's tag 1.
            TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
            AccountActivity screen = OtherScreensTest.open(AccountActivity.class);
            assertTrue("the menu icon takes no tap", screen.findViewById(atws.app.R.id.nav_icon).hasOnClickListeners());
            // The screen sends its request from posted work, so the main looper runs for a second
            // before lastSent is read.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            FixFieldMap sent = session.lastSent();
            assertEquals("U1", sent.getFieldValue(1));
            assertEquals("B", sent.getFieldValue(6040));
            // The reply reuses the request's type and its tag 320 value, so it is routed back to
            // the screen's request. Each 7100 name is followed by its 7101 value.
            session.reply(sent.getFieldValue(35), sent.getFieldValue(320),
                    "7121=Total|7100=Net Liquidation|7101=125,000.00|7100=Cash|7101=40,000.00");
            // Running the looper again lets the reply reach the list's adapter.
            ShadowLooper.idleMainLooper();
            ViewPager pager = screen.findViewById(atws.app.R.id.account_pager);
            // The values' list is taken from the pager's first page.
            ListView list = pager.getChildAt(0).findViewById(atws.app.R.id.account_list);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                OtherScreensTest.collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
                // A row with texts "Net Liquidation" and "125,000.00" becomes "Net Liquidation
                // 125,000.00", the string checked below.
                StringBuilder row = new StringBuilder();
                for (TextView t : texts) row.append(t.getText()).append(' ');
                shown.add(row.toString().trim());
            }
            assertTrue(shown.toString(), shown.contains("Net Liquidation 125,000.00"));
            // the page shows the list, not its Loading
            assertTrue("the values' list is not shown", list.isShown());
        } finally {
            // Undoing the session and storage here keeps them from reaching later tests, even when
            // an assertion fails.
            LoopbackSession.uninstall();
            UserPersistentStorage.reset();
        }
    }
}
