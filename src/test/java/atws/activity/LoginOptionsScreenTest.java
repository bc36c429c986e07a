package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.LoginOptionsActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;

/** The login options the login screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginOptionsScreenTest {

    /** Unticking "use nearest server" on the screen is stored, as the setting the login reads to skip the nearest-server redirect. */
    @Test
    public void nearestServerOptionTurnedOffIsReadByTheLogin() throws Exception {
        OtherScreensTest.startApp();
        AppPreferences.INSTANCE.setDevBuild(true);
        assertFalse(AppPreferences.INSTANCE.isNearestServerDisabled());
        LoginOptionsActivity screen = OtherScreensTest.open(LoginOptionsActivity.class);
        // one title bar, whose back icon takes the tap
        java.util.List<atws.shared.ui.TwsToolbar> bars = new java.util.ArrayList<>();
        OtherScreensTest.collect(screen.getWindow().getDecorView(), atws.shared.ui.TwsToolbar.class, bars);
        assertEquals(1, bars.size());
        assertTrue(bars.get(0).getNavigationView().hasOnClickListeners());
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        CheckBoxPreference nearest = (CheckBoxPreference) options.findPreference("USE_NEAREST_SERVER");
        // shown on default-brand release builds only; this build keeps it hidden
        assertTrue(nearest.isChecked());
        nearest.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.INSTANCE.isNearestServerDisabled());
    }
}
