package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.ConfigurationActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import standin.TradingServer;

/** The auto-logout delay chosen on the Configuration screen (opened from the menu) is the one the app logs out after. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutScreenTest {

    private static boolean loggedOut(TradingServer server) {
        return server.received().stream().anyMatch(b -> "5".equals(TradingServer.field(b, "35")));
    }

    /** Ticks of the clock (ACTION_TIME_TICK, about one a minute) after the given minutes have passed, the app's work done. */
    private static void tickAfter(long seconds) throws Exception {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void chosenDelayLogsOutAfterItsMinutes() throws Exception {
        TradingServer server = ServerLogin.server();
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        ConfigurationActivity config = WatchlistCloudScreenTest.openFromMenu(main, "Configuration", ConfigurationActivity.class);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0);
        EditTextPreference delay = (EditTextPreference) settings.findPreference("AUTOLOGOUT_DELAY");
        // as the row's dialog does when the user types 5 and taps OK
        delay.callChangeListener("5");
        assertEquals("5", String.valueOf(delay.getSummary()));

        // the screen goes off: the app arms its auto logout
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        tickAfter(4 * 60);
        assertFalse("no logout after 4 minutes", loggedOut(server));
        tickAfter(61);
        assertTrue("the logout goes out after 5 minutes", loggedOut(server));
    }
}
