/*
 * Checks that a column unchecked in the columns editor drops out of the watchlist's layout. Before
 * each test, the app is started, a loopback session and account U1 are set, and one stored
 * watchlist "Tech" holding a single quote is saved. The watchlist screen therefore opens on that
 * page. The test routes the editor's intent and result by hand: it takes the intent the watchlist
 * started, builds the editor from it, and feeds the editor's result code and intent back. Only
 * then does it restart the watchlist and read the column keys.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import app.quote.QuotePersistentItem;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.table.TableColumn;
import atws.ui.table.TableItemRegistry;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Choosing the watchlist's columns in the columns editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ColumnsEditorScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        QuotePage page = new QuotePage("Tech", false);
        page.addQuote(new QuotePersistentItem(265598, "SMART"));
        List<WatchlistPersistentItem> stored = new ArrayList<>();
        stored.add(new WatchlistPersistentItem(page));
        // Replaces the stored watchlists with this one list, so the screen's current page is
        // "Tech".
        WatchlistSyncHelper.getStorage().saveItems(stored, null);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
    }

    /** The editor lists the shown columns checked; the one unchecked and saved leaves the watchlist's columns. */
    @Test
    public void uncheckedColumnLeavesTheWatchlist() {
        ActivityController<QuotesActivity> watchlists = Robolectric.buildActivity(QuotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuotesActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        QuotesActivity screen = watchlists.get();
        screen.openColumnsEditor();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent editIntent = shadow.getNextStartedActivity();
        watchlists.pause().stop();

        Activity editor = Robolectric.buildActivity(ColumnsEditorActivity.class, editIntent).setup().get();
        ListView rows = editor.findViewById(R.id.editor_list);
        List<TextView> first = new ArrayList<>();
        // `getView(0, null, rows)` inflates a fresh row from the adapter. `collect` gathers its
        // `TextView`s, and since `CheckBox` extends `TextView`, index 0 is the check box and index
        // 1 the label.
        OtherScreensTest.collect(rows.getAdapter().getView(0, null, rows), TextView.class, first);
        assertEquals("Last", first.get(1).getText().toString());
        assertTrue(((android.widget.CheckBox) first.get(0)).isChecked());
        // Clicking row 0 toggles the "Last" column, which was checked, to unchecked.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Back brings up a dialog whose positive button saves the change; without confirming it,
        // the editor's result would carry no new columns.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity editorShadow = Shadows.shadowOf(editor);

        // Hands the editor's result to the watchlist as the framework would on return, matched by
        // the intent it started.
        shadow.receiveResult(editIntent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        watchlists.restart().resume();
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        // Reads the page's columns from the layout resolved for the current page, not from views,
        // so the check shows what was saved.
        for (Object column : TableItemRegistry.resolveLayout(screen.getWatchlists().getCurrentPage()).getColumns()) {
            names.add(((TableColumn<?>) column).getKey());
        }
        // Three keys remain in their order, none of them the unchecked "Last" column.
        assertEquals("[q.ch, q.ch.pct, q.volume]", names.toString());
    }
}
