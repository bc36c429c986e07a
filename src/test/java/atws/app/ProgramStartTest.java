package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginBaseActivity;
import atws.activity.quotes.QuotesActivity;
import atws.shared.persistent.AppPreferences;
import pricing.TradingControl;
import standin.TradingServer;

/**
 * Starts the program as a user's tap on its icon would and lets the start-up run until a screen
 * waits for the user; on a new install that is the welcome screen, whose Trade button leads to the
 * login screen. Prints each such screen's activity and the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the launcher takes a platform left by another test's start-up as a restart.
@Config(instrumentedPackages = "atws.app")
public class ProgramStartTest {

    /** Creates each screen that the current one starts, the clock moving on, until none follows. */
    public static Activity runUntilUserNeeded(Activity current) throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                current = start(next);
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(10);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i), out);
                }
            }
        }
        return out;
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
    }

    @Test
    public void startupErrorIsShownAsTheCrashReport() {
        TwsApp.getInstance().setStartupError(new IllegalStateException("storage could not be opened"));
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();

        TextView log = screen.findViewById(R.id.logContentTextView);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(log.getText().toString().contains("storage could not be opened"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tapOnTheIconLeadsThroughTheWelcomeScreenToTheLoginScreen() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = runUntilUserNeeded(Robolectric.buildActivity(LauncherActivity.class, tap).setup().get());
        print(screen);
        assertTrue(screen.getClass().getName(), screen instanceof WelcomeActivity);

        screen.findViewById(R.id.welcome_trade).performClick();
        screen = runUntilUserNeeded(screen);
        print(screen);
        assertTrue(screen.getClass().getName(), screen instanceof LoginBaseActivity);

        // the trading server's stand-in on this machine, with the replies file given (or the default one)
        String replies = System.getProperty("standin.replies");
        try (TradingServer server = new TradingServer(replies != null ? Paths.get(replies) : null)) {
            AppPreferences.instance.setFarm("localhost:" + server.port());
            ((EditText) screen.findViewById(R.id.edit_username)).setText("user1");
            ((EditText) screen.findViewById(R.id.edit_password)).setText("secret");
            screen.findViewById(R.id.login_button).performClick();
            screen = runUntilUserNeeded(screen);
            System.out.println("The stand-in received the login: " + server.received().get(0).replace('\u0001', '|'));
            print(screen);
            System.out.println("Account: " + TradingControl.getInstance().getCurrentAccount());
            assertTrue(screen.getClass().getName(), screen instanceof QuotesActivity);
        }
    }
}
