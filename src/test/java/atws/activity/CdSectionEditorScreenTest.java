/*
 * Seeds the stored contract-details section choices for user trader and opens the section editor.
 * It checks that the editor's list mirrors the stored choices. It also checks that backing out
 * without a change shows no dialog and leaves the stored map unchanged. start initializes the
 * per-user storage that the editor reads, and stop resets it.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.contractdetails2.CdSectionEditorActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.UserPersistentStorage;

/** The editor of contract details' sections, opened as contract details opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class CdSectionEditorScreenTest {

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        UserPersistentStorage.reset();
    }

    /** The stored sections show as checked rows, an unchecked one unchecked; leaving untouched asks nothing and stores nothing. */
    @Test
    public void storedSectionsShowAndLeavingUntouchedKeepsThem() {
        // A LinkedHashMap keeps insertion order, and the list follows it: row 0 is market data,
        // row 1 is position (unchecked) and row 2 is related positions.
        Map<CdSectionWrapperId, Boolean> stored = new LinkedHashMap<>();
        stored.put(CdSectionWrapperId.MKT_DATA, true);
        stored.put(CdSectionWrapperId.POSITION, false);
        stored.put(CdSectionWrapperId.RELATED_POS, true);
        UserPersistentStorage.getSettings().saveSections(stored);

        CdSectionEditorActivity screen = Robolectric.buildActivity(CdSectionEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CdSectionEditorActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("section editor refused to show", screen.isFinishing());
        ListView list = screen.findViewById(R.id.editor_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Position", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_text)).getText().toString());
        assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check_id)).isChecked());
        assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.check_id)).isChecked());

        // Back arrives as a key-down event through onKeyDown, the path a hardware back key takes.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // getLatestDialog stays null when no dialog has been shown during the test.
        assertEquals("no save question without a change", null, ShadowDialog.getLatestDialog());
        // Map equality compares keys and values only, so this holds as long as no section was
        // added, dropped or flipped.
        assertEquals(stored, UserPersistentStorage.getSettings().getCdSectionChecks());
    }
}
