package atws.shared.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import atws.activity.launcher.LauncherActivity;
import atws.app.TwsApp;
import atws.shared.auth.token.StTokenManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The session timer and the automatic logout that it drives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class AutoLogoutTest {

    @Before
    @After
    public void resetState() {
        AutoLogout.reset();
        AutoLogout.timeoutOverride = null;
    }

    /** The logout task fires on the first tick once the timeout has passed, and only once. */
    @Test
    public void logoutTaskRunsOnceWhenTheTimeoutHasPassed() {
        AutoLogout autoLogout = new AutoLogout();
        AtomicInteger logouts = new AtomicInteger();
        autoLogout.schedule(AutoLogout.getTimeoutMinutes() * 60 * 1000L, logouts::incrementAndGet);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(AutoLogout.getTimeoutMinutes()).minusSeconds(1));
        autoLogout.onTick();
        assertEquals(0, logouts.get());
        assertTrue(autoLogout.hasTask());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        autoLogout.onTick();
        autoLogout.onTick();
        assertEquals(1, logouts.get());
        assertFalse(autoLogout.hasTask());
    }

    @Test
    public void stopCancelsThePendingLogout() {
        AutoLogout autoLogout = new AutoLogout();
        AtomicInteger logouts = new AtomicInteger();
        autoLogout.schedule(1000L, logouts::incrementAndGet);
        autoLogout.stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        autoLogout.onTick();
        assertEquals(0, logouts.get());
    }

    /** An override replaces the token lifetime as the timeout of a normal login. */
    @Test
    public void timeoutIsTheTokenLifetimeUnlessOverridden() {
        assertEquals((int) StTokenManager.ttlMinutes, AutoLogout.getTimeoutMinutes());
        AutoLogout.timeoutOverride = 5;
        assertEquals(5, AutoLogout.getTimeoutMinutes());
    }

    /** A dropped connection or one waiting for a token can still be restored: not logged out. */
    @Test
    public void onlyTimeoutAndOtherLogoutCountAsLoggedOut() {
        for (AutoLogout.LogoutState state : AutoLogout.LogoutState.values()) {
            AutoLogout.setLogoutState(state);
            boolean loggedOut = state == AutoLogout.LogoutState.TIMEOUT_LOGOUT
                    || state == AutoLogout.LogoutState.OTHER_LOGOUT;
            assertEquals(state.name(), loggedOut, AutoLogout.isLoggedOut());
        }
        AutoLogout.reset();
        assertEquals(AutoLogout.LogoutState.NONE, AutoLogout.getLogoutState());
    }

    /** After a logout the main screen is started again, once until the next reset. */
    @Test
    public void restartStartsTheMainScreenOnceUntilReset() {
        Application app = RuntimeEnvironment.getApplication();
        AutoLogout.restartApp(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AutoLogout.restartApp(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        AutoLogout.reset();
        AutoLogout.restartApp(app);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Server properties shortly after a seamless authentication restart the login (3 minutes).
     * SessionTimer reads System.currentTimeMillis(), which follows the test clock only in
     * instrumented packages.
     */
    @Test
    @Config(instrumentedPackages = "atws.shared.app")
    public void seamlessAuthWindowIsMeasuredFromTheLastMark() {
        BaseClient.startSeamlessTimer();
        assertTrue(SessionTimer.elapsedSinceSeamlessAuth() < Duration.ofMinutes(3).toMillis());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertTrue(SessionTimer.elapsedSinceSeamlessAuth() >= Duration.ofMinutes(3).toMillis());
        BaseClient.startSeamlessTimer();
        assertTrue(SessionTimer.elapsedSinceSeamlessAuth() < Duration.ofMinutes(3).toMillis());
    }
}
