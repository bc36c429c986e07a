package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.links.MobileTourActivity;
import atws.app.ProgramStartTest;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.FeatureIntro;
import standin.TradingServer;

/** The mobile tour: offered by its intro on the first screen after a login, opened from the intro. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class MobileTourScreenTest {

    /**
     * A first demo login (feature intros are offered to demo and free users) with no intro of higher
     * priority due (an applicant, 7007 bit 25, is not offered the secure-access intro): the first
     * screen offers the tour, OK opens the tour screen, which loads the URL of the tour's link group, and the intro
     * is kept as seen.
     */
    @Test
    public void tourIntroOnTheFirstScreenAfterLoginOpensTheTour() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567|7007=33554432");
        server.reply("B?7258=mobile_tour", "7258=mobile_tour|7259=https://tour.invalid/start");
        ServerLogin.loginScreen(server).findViewById(R.id.demo_button).performClick();
        AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) demo.findViewById(R.id.mail)).setText("new.user@mail.example");
        ((RadioGroup) demo.findViewById(R.id.gdpr_email_buttons)).check(R.id.gdpr_email_allow);
        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProgramStartTest.start(ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS)); // the main screen
        Activity first = ProgramStartTest.start(ServerLogin.nextScreen(5000)); // the watchlists
        ShadowLooper.idleMainLooper();
        Integer asked = shadowOf(first).getLastShownDialogId();
        assertEquals("the first screen asks for the tour's intro", Integer.valueOf(FeatureIntro.MOBILE_TOUR_NEW.getDialogCode()), asked);

        AlertDialog intro = (AlertDialog) LogoutScreenTest.shownDialog(first, asked);
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = ServerLogin.nextScreen(2000);
        assertEquals(MobileTourActivity.class.getName(), next.getComponent().getClassName());
        Activity tour = ProgramStartTest.start(next);
        assertTrue(!tour.isFinishing());
        assertEquals("https://tour.invalid/start", shadowOf((WebView) tour.findViewById(R.id.tourWebView)).getLastLoadedUrl());
        assertTrue("the intro is kept as seen", FeatureIntro.MOBILE_TOUR_NEW.isShown());
    }
}
