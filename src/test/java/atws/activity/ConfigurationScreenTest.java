package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.ConfigurationActivity;
import atws.activity.config.ConfigurationFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.UserPersistentStorage;
import pricing.LoopbackSession;
import standin.TradingServer;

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

    /** A touch on the view where it is laid out, in its own window (the screen's or a dialog's). */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a list's row takes the click once its pressed state has been shown
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
    }

    /** Logged in to the stand-in, Configuration from the menu. */
    static PreferenceFragmentCompat openSettings(TradingServer server) throws Exception {
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        ConfigurationActivity config = WatchlistCloudScreenTest.openFromMenu(main, "Configuration", ConfigurationActivity.class);
        return (PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0);
    }

    /** The settings row showing the title, scrolled to. */
    static View row(PreferenceFragmentCompat settings, String key, String title) {
        settings.scrollToPreference(key);
        ShadowLooper.idleMainLooper();
        View row = WatchlistMarketDataScreenTest.cellWithinItsRow(settings.getListView(), title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    static void helpShownAndClosed(String help) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(help, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("OK closes it", dialog.isShowing());
    }

    /** Time zone from its row: Rolling, Auto and the zones of the alert defaults, the stored (rolling) one selected; the rolling row's
     *  tip; a zone picked is sent and shown in the row. */
    @Test
    public void timeZoneListedAndPicked() throws Exception {
        TradingServer server = ServerLogin.server();
        // a new alert's details: the defaults, with the zones that alerts may use
        server.reply("t?6040=d", "6040=d|6947=America/New_York,Europe/London,Asia/Tokyo");
        PreferenceFragmentCompat settings = openSettings(server);
        tap(row(settings, "TIMEZONE_SELECT", "Time zone"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.timezone_list);
        for (long end = System.currentTimeMillis() + 5000; list.getChildCount() < 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String[] names = {"Rolling time zone", "Auto time zone", "America/New_York", "Europe/London", "Asia/Tokyo"};
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            View item = list.getChildAt(i);
            TextView name = item.findViewById(R.id.timezone_value);
            assertTrue(names[i] + " shown", name.isShown());
            assertEquals(names[i], name.getText().toString());
            assertEquals(names[i] + " selected", i == 0, ((RadioButton) item.findViewById(R.id.timezone_option)).isChecked());
        }
        tap(list.getChildAt(0).findViewById(R.id.pnl_rolling_help));
        helpShownAndClosed(settings.getString(R.string.ROLLING_TIME_ZONE_TIP));
        assertTrue("the list stays", dialog.isShowing());

        tap(list.getChildAt(3));
        ServerLogin.received(server, b -> "timezone=Europe/London".equals(TradingServer.field(b, "7016")));
        assertFalse(dialog.isShowing());
        assertEquals("Europe/London", String.valueOf(settings.findPreference("TIMEZONE_SELECT").getSummary()));
    }
}
