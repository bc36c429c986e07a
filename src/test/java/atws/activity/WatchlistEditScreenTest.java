/*
 * Checks that deleting an instrument in the watchlist editor changes the watchlist page the screen
 * shows afterwards. The setup stores a one-page watchlist of two instruments through the sync
 * helper's storage, over a loopback session. The test opens the watchlist screen and starts the
 * editor through the EditSymbols menu action. It drives the editor by hand, then hands the
 * editor's result back to the watchlist screen and reads the current page's rows. runMenuItem
 * finds a menu entry by its id and runs its action directly instead of tapping a view.
 */
package atws.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import app.quote.QuotePersistentItem;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Editing the instruments of a watchlist from the watchlist screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistEditScreenTest {

    @Before
    public void start() throws Exception {
        // The app is started and the loopback session installed before the account is set and the
        // page stored; the stored page holds exactly the two rows the editor is later expected to
        // list.
        OtherScreensTest.startApp();
        LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        QuotePage page = new QuotePage("Tech", false);
        page.addQuote(new QuotePersistentItem(265598, "SMART"));
        page.addQuote(new QuotePersistentItem(8314, "SMART"));
        List<WatchlistPersistentItem> stored = new ArrayList<>();
        stored.add(new WatchlistPersistentItem(page));
        WatchlistSyncHelper.getStorage().saveItems(stored, null);
    }

    @After
    public void stop() throws Exception {
        // Each test installs its own loopback session, so it is removed here after every test.
        LoopbackSession.uninstall();
    }

    /** The row checked in the editor and deleted is gone from the watchlist once the edit is saved. */
    @Test
    public void deletedInstrumentLeavesTheWatchlist() {
        ActivityController<QuotesActivity> watchlists = Robolectric.buildActivity(QuotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuotesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        QuotesActivity screen = watchlists.get();
        runMenuItem(screen, "EditSymbols");
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent editIntent = shadow.getNextStartedActivity();
        // The watchlist screen is paused and stopped while the editor runs, so that the later
        // restart().resume() follows the activity lifecycle order.
        watchlists.pause().stop();

        Activity editor = Robolectric.buildActivity(QuotesPageEditActivity.class, editIntent).setup().get();
        ListView rows = editor.findViewById(R.id.editor_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Tapping row 0 checks it; the final assertion that only 8314@SMART remains shows that
        // this row held 265598.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        editor.findViewById(R.id.deleteTool).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        // Back raises a dialog; the editor's result code and intent are read only after its
        // positive button is pressed and the looper has idled.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity editorShadow = Shadows.shadowOf(editor);

        // The same intent the watchlist started is passed so that receiveResult can match it to
        // its request code and deliver the editor's result to the watchlist screen.
        shadow.receiveResult(editIntent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        watchlists.restart().resume();
        ShadowLooper.idleMainLooper();
        List<String> left = new ArrayList<>();
        for (QuotePersistentItem row : screen.getWatchlists().getCurrentPage().getRows()) {
            left.add(row.getConIdExSymbol());
        }
        assertArrayEquals(new String[] {"8314@SMART"}, left.toArray());
    }

    static void runMenuItem(QuotesActivity screen, String id) {
        for (Object item : screen.getItems()) {
            if (id.equals(((PageConfigMenuItem<?>) item).getItemId())) {
                ((PageConfigMenuItem<?>) item).getAction().run();
                return;
            }
        }
        // An id with no matching menu entry fails the test here, rather than leaving the action
        // silently unrun.
        throw new AssertionError("no menu item " + id);
    }
}
