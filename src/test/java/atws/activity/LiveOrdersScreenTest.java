/*
 * Robolectric tests of the live orders screen, run against a LoopbackSession in place of a server.
 * Each test starts the app, installs the session, selects account U1 and builds the screen. It
 * then answers the screen's orders subscription with one submitted IBM order. Helpers read a row
 * by collecting the TextViews of a freshly built row view, and check the cancel offer by building
 * that row's context menu. Later status pushes, sent under the subscription's server id, drive the
 * remaining checks.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.lang.ResourceLookup;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The orders screen, created after the app's start-up, lists the orders of its subscription's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LiveOrdersScreenTest {

    /**
     * Set anew for each test by start; the recreation test replaces screen and list with those of
     * the new screen.
     */
    private LoopbackSession session;
    private ActivityController<LiveOrdersActivity> controller;
    private LiveOrdersActivity screen;
    private ListView list;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        // The account is set before the screen is built, so its subscription names U1, which
        // replySubmittedOrder asserts.
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        controller = Robolectric.buildActivity(LiveOrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveOrdersActivity.class)).setup();
        // Runs the tasks posted during setup, so the screen's subscription has gone out before a
        // test reads lastSent.
        ShadowLooper.idleMainLooper();
        screen = controller.get();
        // Fails the setup if the screen closed itself while starting.
        assertFalse(screen.isFinishing());
        list = screen.findViewById(R.id.live_orders_list);
    }

    @After
    public void stop() throws Exception {
        // the screen is closed, so the next test's screen subscribes anew
        screen.finish();
        // Drives the rest of the lifecycle, then uninstalls the session, so no test sees the
        // previous test's screen or sent messages.
        controller.pause().stop().destroy();
        LoopbackSession.uninstall();
    }

    /**
     * Builds one body field as the tag number, "=" and the value; the pieces are joined with "|"
     * into a reply body.
     */
    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    /** The server's answer to the screen's orders subscription: one order of the account. */
    private FixFieldMap replySubmittedOrder() {
        // The last sent message must be the screen's subscription; the reply reuses its fields 35
        // and 320 so that it answers that request.
        FixFieldMap sent = session.lastSent();
        assertEquals("U1", sent.getFieldValue(FixTags.account.getTag()));
        session.reply(sent.getFieldValue(35), sent.getFieldValue(320), String.join("|",
                f(FixTags.orderId, 41), f(FixTags.symbol, "IBM"), f(FixTags.side, "B"), f(FixTags.size, 100),
                f(FixTags.orderStatus, "Submitted"), f(FixTags.conidex, "8314@SMART")));
        // Lets the screen handle the reply before the list is read.
        ShadowLooper.idleMainLooper();
        // Returned so that tests can read the server id the subscription named.
        return sent;
    }

    /**
     * Builds a new view for the position from the adapter and appends the text of each TextView in
     * it, each followed by a space, e.g. texts IBM, Buy and 100 give "IBM Buy 100 ".
     */
    private String shownRow(int position) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(list.getAdapter().getView(position, null, list), TextView.class, texts);
        StringBuilder row = new StringBuilder();
        for (TextView t : texts) {
            row.append(t.getText()).append(' ');
        }
        return row.toString();
    }

    private boolean offeredForCancel(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the context menu that a long press on the row would build, with the position also
        // passed as the row id.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        String cancel = ResourceLookup.getString(R.string.CANCEL_ORDER);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // True at the first item whose title equals the localized CANCEL_ORDER string; false
            // when no item matches, including an empty menu.
            if (cancel.equals(String.valueOf(item.getTitle()))) return true;
        }
        return false;
    }

    /** An order of the order-status reply is listed with its symbol, side and quantity. */
    @Test
    public void orderOfTheStatusReplyIsListed() {
        replySubmittedOrder();
        assertEquals(1, list.getAdapter().getCount());
        String row = shownRow(0);
        // The reply sent side B, so the row must show it as Buy; the row text is the failure
        // message.
        assertTrue(row, row.contains("IBM") && row.contains("Buy") && row.contains("100"));
    }

    /** A working order may be cancelled; once the server pushes its cancelled status it no longer may. */
    @Test
    public void cancelledStatusUpdateEndsTheCancelOffer() {
        FixFieldMap subscription = replySubmittedOrder();
        assertTrue(offeredForCancel(0));
        // pushed without a request id, under the server id the subscription named
        String serverId = subscription.getFieldValue(FixTags.SERVERID.getTag());
        // Pushed as type ll with no request id, so only the server id ties it to the subscription.
        session.reply("ll", null, String.join("|", f(FixTags.SERVERID, serverId), f(FixTags.orderId, 41),
                f(FixTags.orderStatus, "Cancelled")));
        ShadowLooper.idleMainLooper();
        // The status update changes the existing row rather than adding one.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shownRow(0).contains("IBM"));
        assertFalse(offeredForCancel(0));
    }

    /** A turned screen lists the order again; the table of the screen it replaced is no longer redrawn. */
    @Test
    public void recreatedScreenLeavesTheOldTableAlone() {
        FixFieldMap subscription = replySubmittedOrder();
        // Kept before recreation so the test can still watch the replaced screen's adapter.
        ListAdapter oldTable = list.getAdapter();
        screen = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // The recreated screen has its own list, so it is looked up again.
        list = screen.findViewById(R.id.live_orders_list);
        final int[] oldRedraws = {0};
        // Registered only after recreation, so it counts only redraws caused by the later push.
        oldTable.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                oldRedraws[0]++;
            }
        });
        session.reply("ll", null, String.join("|", f(FixTags.SERVERID, subscription.getFieldValue(FixTags.SERVERID.getTag())),
                f(FixTags.orderId, 41), f(FixTags.orderStatus, "Cancelled")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(offeredForCancel(0));
        // The new screen took the push (it no longer offers cancel), while the old adapter was
        // never notified.
        assertEquals(0, oldRedraws[0]);
    }
}
