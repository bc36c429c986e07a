/*
 * Opens the rating screen as a logged-in user and taps its rate button, checking the text the
 * loopback session sent and the store intent that followed. The session is installed inside the
 * test, and tearDown removes it.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.rating.RatingActivity;
import atws.app.TwsApp;
import atws.shared.persistent.UserPersistentStorage;
import pricing.LoopbackSession;

/** The rating screen of the navigation menu's feedback section. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class RatingScreenTest {

    /**
     * Runs even when an assertion fails, so the session the test installs never carries into the
     * next test class.
     */
    @After
    public void tearDown() throws Exception {
        LoopbackSession.uninstall();
    }

    /** A logged-in user asked to rate the app taps the button: the server logs the choice and the app's store page opens. */
    @Test
    public void rateButtonReportsTheChoiceAndOpensTheStorePage() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        // The user's storage must exist before the screen is built.
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class).putExtra("no_collapse", "true");
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // A screen can finish itself during setup, so this check reports that directly rather than
        // failing later on a missing view.
        assertTrue(!screen.isFinishing());
        TextView ask = screen.findViewById(atws.app.R.id.ratingTextView);
        assertTrue(ask.getText().toString(), ask.getText().toString().endsWith("send us your feedback."));

        screen.findViewById(atws.app.R.id.ratingButton).performClick();
        // No looper idle comes between the click and this check, so the report is sent during the
        // click itself.
        assertTrue(session.lastSentText(), session.lastSentText().contains("USER_FEEDBACK: action - RATE"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Comparing against the running package name keeps the check valid under any application
        // id.
        assertTrue(store.getDataString(), store.getDataString().endsWith(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
