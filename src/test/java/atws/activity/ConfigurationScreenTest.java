package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.config.ConfigurationActivity;
import atws.activity.config.ConfigurationFragment;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.UserPersistentStorage;
import pricing.LoopbackSession;

/** The configuration screen from the navigation menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ConfigurationScreenTest {

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** Choosing to show the menu back button is stored, and the app reads it back after its restart. */
    @Test
    public void menuBackChoiceIsStoredForTheNextStart() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession.install();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        ConfigurationActivity screen = OtherScreensTest.open(ConfigurationActivity.class);
        ConfigurationFragment settings = (ConfigurationFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ListPreference menuBack = (ListPreference) settings.findPreference("SHOW_MENU_BACK");
        assertEquals("false", menuBack.getValue());

        // as the list dialog does when the user picks "yes"
        assertTrue(menuBack.callChangeListener("true"));
        menuBack.setValue("true");

        AppPreferences.instance = null;
        AppPreferences.init(RuntimeEnvironment.getApplication());
        assertTrue(AppPreferences.instance.isShowMenuBack());
        // the same choice again is no change
        assertFalse(menuBack.callChangeListener("true"));
    }
}
