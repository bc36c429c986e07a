package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;
import atws.shared.persistent.AppPreferences;

/** Configuration's rows of the settings that its code sets up, logged in to the trading server's stand-in (a class of its own:
 *  the app keeps the preferences of the first application of a run). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRowsScreenTest {

    /** Sync columns layout ticked off from its row (the app reads it so), its check box and title placed and drawn as a plain row's,
     *  and its info icon shows its help. */
    @Test
    public void syncColumnsLayoutTickedAndItsHelpShown() throws Exception {
        PreferenceFragmentCompat settings = ConfigurationScreenTest.openSettings(ServerLogin.server());
        // a plain check-box row's box and title, for the row with its info icon to match
        View plain = ConfigurationScreenTest.row(settings, "FUTURE_ROLL", settings.getString(R.string.FUTURE_ROLL));
        int[] plainBox = new int[2];
        plain.findViewById(android.R.id.checkbox).getLocationInWindow(plainBox);
        plainBox[0] += plain.findViewById(android.R.id.checkbox).getWidth();
        TextView plainTitle = plain.findViewById(android.R.id.title);
        String plainLook = plainTitle.getTextSize() + "/" + Integer.toHexString(plainTitle.getCurrentTextColor());
        View row = ConfigurationScreenTest.row(settings, "SYNC_COLUMNS_LAYOUT", "Sync columns layout");
        CheckBox box = row.findViewById(android.R.id.checkbox);
        assertTrue("its check box shown", box.isShown());
        // its check box ends where the plain row's does, clear of the screen's edge; its title looks as the plain row's
        int[] at = new int[2];
        box.getLocationInWindow(at);
        assertEquals("the check box's right edge", plainBox[0], at[0] + box.getWidth());
        TextView title = row.findViewById(android.R.id.title);
        assertEquals("the title's size/colour", plainLook, title.getTextSize() + "/" + Integer.toHexString(title.getCurrentTextColor()));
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
