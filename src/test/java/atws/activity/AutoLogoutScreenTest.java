package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import atws.activity.config.ConfigurationActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import standin.TradingServer;

/** The Configuration screen opened from the menu: its rows' jobs, and the auto-logout delay chosen there is the one the app logs out after. */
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
        // Reset suppressed messages asks first; Yes resets them and says so. The version row shows the app's version.
        settings.findPreference("SUPPRESSED_MESSAGES").performClick();
        ((AlertDialog) LogoutScreenTest.shownDialog(config, 118)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(config.getString(atws.app.R.string.MSG_RESET), ShadowToast.getTextOfLatestToast());
        assertEquals("8.4.54", String.valueOf(settings.findPreference("VERSION").getSummary()));
        // the upload log row asks for the log upload dialog (9)
        settings.findPreference("UPLOAD_LOG").performClick();
        assertEquals(9, (int) Shadows.shadowOf(config).getLastShownDialogId());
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
