/*
 * Saves two stored watchlists, opens the watchlist screen, goes from its menu to the tab editor,
 * deletes one watchlist there and hands the editor's result back to the watchlist screen. The test
 * then checks that the screen holds one page, named Tech. start() must run before the screens are
 * built, because the watchlist screen reads the stored items, and stop() removes the loopback
 * session that start() installed.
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
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Managing the list of watchlists from the watchlist screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class WatchlistTabsEditScreenTest {

    /**
     * Runs the app start-up and installs the loopback session, then sets a current account. It
     * then saves the watchlists Tech and Energy, each holding one quote, so the watchlist screen
     * finds them when it is created.
     */
    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        List<WatchlistPersistentItem> stored = new ArrayList<>();
        // Tech is stored first and Energy second, so row 1 in the editor is Energy, and Tech is
        // the page the test expects to remain.
        for (String name : new String[] {"Tech", "Energy"}) {
            QuotePage page = new QuotePage(name, false);
            page.addQuote(new QuotePersistentItem(265598, "SMART"));
            stored.add(new WatchlistPersistentItem(page));
        }
        WatchlistSyncHelper.getStorage().saveItems(stored, null);
    }

    /**
     * Removes the loopback session so that the next test's start() installs a fresh one.
     */
    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The watchlist checked and deleted in the tab editor is stored away and leaves the watchlist screen. */
    @Test
    public void deletedWatchlistLeavesTheScreen() {
        // setup() runs create, start and resume, and idling the main looper lets the work those
        // steps posted run before the menu is used.
        ActivityController<QuotesActivity> watchlists = Robolectric.buildActivity(QuotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuotesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        QuotesActivity screen = watchlists.get();
        // Robolectric records the activity that the menu item starts instead of launching it, so
        // the editor's intent is taken from the shadow and built by hand.
        WatchlistEditScreenTest.runMenuItem(screen, "ManageTabs");
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent editIntent = shadow.getNextStartedActivity();
        // Pauses and stops the watchlist screen, as the platform does when the editor covers it.
        watchlists.pause().stop();

        // The editor is built from the captured intent, so it receives the extras that the
        // watchlist screen put in it.
        Activity editor = Robolectric.buildActivity(QuoteTabEditActivity.class, editIntent).setup().get();
        ListView rows = editor.findViewById(R.id.editor_list);
        // Clicks position 1 with id 1, using the view the adapter gives for that row, which checks
        // the Energy row before the delete tool is used.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        editor.findViewById(R.id.deleteTool).performClick();
        // The back key brings up a confirmation dialog, and its positive button accepts the
        // deletion.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity editorShadow = Shadows.shadowOf(editor);

        // Delivers the editor's result code and intent to the watchlist screen as its activity
        // result, then restarts and resumes the screen, as on returning from the editor.
        shadow.receiveResult(editIntent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        watchlists.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.getWatchlists().getPageCount());
        assertEquals("Tech", screen.getWatchlists().getCurrentPage().getName());
    }
}
