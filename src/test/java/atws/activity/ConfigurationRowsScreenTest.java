package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;
import atws.shared.persistent.AppPreferences;

/** Configuration's rows of the settings that its code sets up, logged in to the trading server's stand-in (a class of its own:
 *  the app keeps the preferences of the first application of a run). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRowsScreenTest {

    /** Sync columns layout ticked off from its row (the app reads it so), and its info icon shows its help. */
    @Test
    public void syncColumnsLayoutTickedAndItsHelpShown() throws Exception {
        PreferenceFragmentCompat settings = ConfigurationScreenTest.openSettings(ServerLogin.server());
        View row = ConfigurationScreenTest.row(settings, "SYNC_COLUMNS_LAYOUT", "Sync columns layout");
        CheckBox box = row.findViewById(android.R.id.checkbox);
        assertTrue("its check box shown", box.isShown());
        assertTrue(box.isChecked());
        ConfigurationScreenTest.tap(box);
        assertFalse(box.isChecked());
        assertFalse(AppPreferences.instance.isSyncColumnsLayout());
        View info = row.findViewById(R.id.after_title);
        assertTrue("its info icon shown", info.isShown());
        ConfigurationScreenTest.tap(info);
        ConfigurationScreenTest.helpShownAndClosed(settings.getString(R.string.SYNC_COLUMNS_LAYOUT_DESCRIPTION));
    }
}
