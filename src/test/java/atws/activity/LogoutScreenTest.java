package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.persistent.AppPreferences;
import atws.app.ProgramStartTest;
import standin.TradingServer;

/**
 * Log out from the main screen: confirmed, sent to the server, and the app starts again from its
 * launcher, which restarts the process (the logged-out state and the start-up's flag last as long
 * as the process). With Save username checked in Configuration, the next start's login screen shows
 * the user name.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the launcher takes a platform left by another test's start-up as a restart.
@Config(instrumentedPackages = "atws.app")
public class LogoutScreenTest {

    /** From the launcher's icon to the login screen (through the welcome screen on a new install). */
    static LoginActivity loginScreenFromTheLauncher(Intent launch) throws Exception {
        Activity screen = ProgramStartTest.runUntilUserNeeded(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get());
        if (!(screen instanceof LoginActivity)) {
            screen.findViewById(R.id.welcome_trade).performClick();
            screen = ProgramStartTest.runUntilUserNeeded(screen);
        }
        assertTrue(screen.getClass().getName(), screen instanceof LoginActivity);
        return (LoginActivity) screen;
    }

    /** The dialog that showDialog(id) shows on a device: Android creates it with its arguments and prepares it. */
    static android.app.Dialog shownDialog(Activity screen, int id) throws Exception {
        java.lang.reflect.Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
        java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, android.app.Dialog.class, android.os.Bundle.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        android.app.Dialog dialog = (android.app.Dialog) create.invoke(screen, id, null);
        prepare.invoke(screen, id, dialog, null);
        dialog.show();
        return dialog;
    }

    @Test
    public void logoutConfirmedInTheDrawerRestartsTheAppAtTheLauncher() throws Exception {
        TradingServer server = ServerLogin.server();
        AppPreferences.instance.setFarm("localhost:" + server.port());
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ServerLogin.typeAndLogIn(loginScreenFromTheLauncher(tap), "user1", "secret");
        NavMenuBlankActivity main = (NavMenuBlankActivity) ProgramStartTest.start(ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS));
        // Configuration -> Save username, tapped; then back to the main screen
        atws.activity.config.ConfigurationActivity config = WatchlistCloudScreenTest.openFromMenu(main, "Configuration", atws.activity.config.ConfigurationActivity.class);
        android.support.v7.preference.CheckBoxPreference save = (android.support.v7.preference.CheckBoxPreference)
                ((android.support.v7.preference.PreferenceFragmentCompat) config.getSupportFragmentManager().getFragments().get(0)).findPreference("SAVE_USERNAME");
        assertTrue("Save username shown", save.isVisible() && "Save username".equals(String.valueOf(save.getTitle())));
        save.performClick();
        assertTrue(save.isChecked());
        config.onBackPressed();

        // the drawer's footer: the action view of the last menu item
        android.view.Menu menu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_menu_nav_view)).getMenu();
        android.widget.Button logout = (android.widget.Button) menu.getItem(menu.size() - 1).getActionView().findViewById(R.id.logout_btn);
        assertEquals("Log out", logout.getText().toString());
        logout.performClick();
        AlertDialog confirm = (AlertDialog) shownDialog(main, 3);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent restart;
        do { // past the main screen's own first screen
            restart = ServerLogin.nextScreen(10000);
        } while (restart != null && !LauncherActivity.class.getName().equals(restart.getComponent().getClassName()));
        assertTrue("the launcher starts again", restart != null);
        // the launcher finds the start-up already run: it releases the platform and restarts the
        // process, whose launcher then starts from scratch (new process: welcome or login screen)
        Robolectric.buildActivity(LauncherActivity.class, restart).setup();
        assertTrue("the platform is released", !atws.app.TwsPlatform.isInitialized());
        assertTrue("the process is ended", ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent again = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("the restart starts the launcher", LauncherActivity.class.getName(), again.getComponent().getClassName());
        Thread.sleep(500);
        assertTrue("the logout goes out", server.received().stream().anyMatch(b -> "5".equals(TradingServer.field(b, "35"))));
        // the next start, in a new process: without the last process's screens, platform, start-up, log and
        // logged-out state; the application created anew, its preferences read from their store
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (String[] f : new String[][] {{"atws.app.TwsPlatform", "instance"}, {"atws.activity.image.StartupActivity", "started"},
                {"com.connection.util.AppLog", "logger"}, {"atws.shared.persistent.AppPreferences", "instance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        atws.shared.app.AutoLogout.reset();
        RuntimeEnvironment.getApplication().onCreate();
        // its login screen shows the saved user name
        android.widget.EditText name = loginScreenFromTheLauncher(again).findViewById(R.id.edit_username);
        assertTrue(name.isShown());
        assertEquals("user1", name.getText().toString());
    }
}
