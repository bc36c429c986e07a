package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.ProgramStartTest;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.persistent.AppPreferences;
import standin.DeviceKeyStore;
import standin.TradingServer;

/**
 * A login that the server passes only with the second factor: the challenge is shown, answered, and
 * the main screen opens; a wrong answer ends in the server's refusal and the login screen. The first
 * test runs from the launcher, its screens opened and closed as Android has them (AuthenticatorRun);
 * the app's start-up runs once a process, so the second starts at the login screen after it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoFactorLoginScreenTest {

    /**
     * A wrong answer: the refusal is shown in the app's words, and its OK leads back to the login screen,
     * where a new login passes with the right answer. Back from the watchlist then does not show
     * the passed challenge again.
     */
    @Test
    public void refusedSecondFactorLeadsBackToTheLoginScreen() throws Exception {
        AuthenticatorRun run = new AuthenticatorRun();
        try {
            run.start();
            TradingServer server = ServerLogin.server();
            server.secondFactor("4711", "0815");
            AppPreferences.instance.setFarm("localhost:" + server.port());
            run.tap(R.id.welcome_trade);
            run.until(() -> run.screen() instanceof LoginActivity, 20000);
            answer(run, "9999");
            run.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && shown(ShadowDialog.getLatestDialog()).contains("Incorrect security code"), 20000);
            assertTrue(shown(ShadowDialog.getLatestDialog()).toString(), shown(ShadowDialog.getLatestDialog()).contains("Incorrect security code"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.until(() -> run.screen() instanceof LoginActivity, 10000);
            assertTrue("the login screen after the refusal: " + run.screen(), run.screen() instanceof LoginActivity);

            answer(run, "0815");
            run.until(() -> run.screen() instanceof QuotesActivity, 20000);
            assertTrue("the main screen: " + run.screen(), run.screen() instanceof QuotesActivity);
            Activity watchlist = run.screen();
            run.screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            run.screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // the blank root below the watchlist opens it again; the challenge's screen is not below it
            run.until(() -> run.screen() instanceof AuthActivity || run.screen() instanceof QuotesActivity && run.screen() != watchlist, 20000);
            assertTrue("the watchlist again: " + run.screen(), run.screen() instanceof QuotesActivity && run.screen() != watchlist);
            assertFalse("the passed challenge's screen is closed", run.isOpen(AuthActivity.class));
        } finally {
            run.close();
        }
    }

    /** Logs in on the login screen in front and answers the challenge screen that opens. */
    private static void answer(AuthenticatorRun run, String answer) throws Exception {
        ServerLogin.typeAndLogIn((LoginActivity) run.screen(), "user3", "secret");
        run.until(() -> run.screen() instanceof AuthActivity, 20000);
        assertTrue("the challenge screen: " + run.screen(), run.screen() instanceof AuthActivity);
        assertTrue(run.text(R.id.challenge_txt).endsWith("4711"));
        ((EditText) run.screen().findViewById(R.id.auth_response)).setText(answer);
        run.tap(R.id.button_submit);
    }

    static List<String> shown(Dialog dialog) {
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
        }
        return shown;
    }

    /** The auth start arrives with no screen of the app in front (Home tapped right after log in): no error is shown, and
     *  back in the app the challenge is asked. */
    @Test
    public void secondFactorPausedLoginScreenShowsNoError() throws Exception {
        TradingServer server = ServerLogin.server();
        server.secondFactor("4711", "0815");
        OtherScreensTest.startApp();
        AppPreferences.instance.setFarm("localhost:" + server.port());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ServerLogin.typeAndLogIn(login.get(), "user6", "secret");
        login.pause().stop();
        ServerLogin.received(server, m -> m.contains("7006="));
        login.restart().resume();

        Intent ask = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("no error: " + (dialog == null ? null : shown(dialog)), dialog != null && dialog.isShowing() && shown(dialog).toString().contains("Exception"));
        assertEquals(AuthActivity.class.getName(), ask == null ? null : ask.getComponent().getClassName());
    }

    @Test
    public void secondFactorIsAskedAndAnswered() throws Exception {
        TradingServer server = ServerLogin.server();
        server.secondFactor("4711", "0815");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "user2", "secret");

        Intent ask = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after login", ask);
        assertEquals(AuthActivity.class.getName(), ask.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        assertTrue(((TextView) auth.findViewById(R.id.challenge_txt)).getText().toString().endsWith("4711"));
        ((EditText) auth.findViewById(R.id.auth_response)).setText("0815");
        auth.findViewById(R.id.button_submit).performClick();

        Intent main = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after the second factor", main);
        assertEquals(NavMenuBlankActivity.class.getName(), main.getComponent().getClassName());
    }

    /** A login offered read-only access in place of its second factor (B2FRO): the panel, its info, and Enter read only. */
    @Test
    public void secondFactorScreenOffersReadOnlyAccess() throws Exception {
        DeviceKeyStore.install(); // the device's key store, which keeps the app's token keys
        TradingServer server = ServerLogin.server();
        server.secondFactor("4711", "0815");
        server.offerReadOnly();
        OtherScreensTest.startApp();
        AppPreferences.instance.setFarm("localhost:" + server.port());
        // the login screen as Android has it: paused under the challenge's screen, in front again when that closes
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ServerLogin.typeAndLogIn(login.get(), "user5", "secret");
        Intent ask = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        login.pause();
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class, ask).setup();
        AuthActivity auth = screen.get();
        ShadowLooper.idleMainLooper();
        View panel = auth.findViewById(R.id.auth_read_only_panel);
        assertTrue("the read-only panel shown and laid out", panel.isShown() && panel.getWidth() > 0 && panel.getHeight() > 0);
        auth.findViewById(R.id.ro_info).performClick();
        assertTrue(shown(ShadowDialog.getLatestDialog()).toString(), ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog()).contains(auth.getString(R.string.ENTER_READ_DESCRIPTION)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        auth.findViewById(R.id.auth_read_only_submit).performClick();
        assertTrue("the challenge's screen closes", auth.isFinishing());
        screen.pause();
        login.resume();

        Activity main = ProgramStartTest.runUntilUserNeeded(ProgramStartTest.start(ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS)));
        assertTrue(main.getClass().getName(), main instanceof QuotesActivity);
        assertTrue("a read-only session", SessionClient.getInstance().isReadOnly());
    }
}
