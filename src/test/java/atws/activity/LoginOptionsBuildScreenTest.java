package atws.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.app.TwsApp;

/**
 * The login options' build line, in a class of its own: the screen reads the build from the
 * preferences of the application that started the platform (a second test's application in one
 * JVM holds none).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginOptionsBuildScreenTest {

    /** Five taps on the login screen's company name open the login options, whose build line names the company (its token filled) and shows the build the app stored. */
    @Test
    public void buildLineShowsTheCompanyNameAndBuild() throws Exception {
        OtherScreensTest.startApp();
        LoginActivity login = OtherScreensTest.open(LoginActivity.class);
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.companyName).performClick();
        }
        Intent next = ServerLogin.nextScreen(2000);
        assertEquals(LoginOptionsActivity.class.getName(), next.getComponent().getClassName());
        LoginOptionsActivity screen = Robolectric.buildActivity(LoginOptionsActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        assertEquals("EM version", options.findPreference("BUILD_ID").getTitle().toString());
        assertEquals("840.a-54", String.valueOf(options.findPreference("BUILD_ID").getSummary()));
    }
}
