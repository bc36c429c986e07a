package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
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

    /** The check box shown in the base currency row, within the row that shows its title. */
    private static CheckBox baseCurrencyBox(PreferenceFragmentCompat settings) {
        View cell = WatchlistMarketDataScreenTest.cellWithinItsRow(settings.getListView(), "Show position value in base currency");
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        CheckBox box = cell.findViewById(android.R.id.checkbox);
        assertTrue("its check box shown", box.isShown());
        return box;
    }

    @Test
    public void chosenDelayLogsOutAfterItsMinutes() throws Exception {
        TradingServer server = ServerLogin.server();
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        ConfigurationActivity config = WatchlistCloudScreenTest.openFromMenu(main, "Configuration", ConfigurationActivity.class);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0);
        // Reset suppressed messages asks first; Yes resets them and says so. The version row shows the app's version.
        settings.findPreference("SUPPRESSED_MESSAGES").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(config.getString(atws.app.R.string.MSG_RESET), ShadowToast.getTextOfLatestToast());
        assertEquals("8.4.54", String.valueOf(settings.findPreference("VERSION").getSummary()));
        // the upload log row asks for the log upload dialog (9)
        settings.findPreference("UPLOAD_LOG").performClick();
        assertEquals(9, (int) Shadows.shadowOf(config).getLastShownDialogId());
        // Show position value in base currency: a tap on the row sends the change (ipv); the row is ticked once the server confirms it
        settings.scrollToPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        ShadowLooper.idleMainLooper();
        OptionExerciseScreenTest.tap(config, baseCurrencyBox(settings));
        String sent = ServerLogin.received(server, b -> "ipv=b".equals(TradingServer.field(b, "7016")));
        assertFalse("not ticked before the server confirms", baseCurrencyBox(settings).isChecked());
        server.push("u", "320=" + TradingServer.field(sent, "320") + "|6040=S|7016=ipv=b");
        for (long end = System.currentTimeMillis() + 5000; !baseCurrencyBox(settings).isChecked() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("ticked once the server confirms", baseCurrencyBox(settings).isChecked());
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
