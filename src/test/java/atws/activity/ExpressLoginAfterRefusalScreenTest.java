package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.ConfigurationActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.login.LoginActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.app2.ComponentLocator;
import standin.DeviceKeyStore;

/**
 * A login refused for a wrong authenticator PIN, then one approved with the right PIN, in one run of
 * the app: the second login gives the session its secret, so Configuration offers Express Login.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressLoginAfterRefusalScreenTest {

    private final AuthenticatorRun run = new AuthenticatorRun();

    public ExpressLoginAfterRefusalScreenTest() throws Exception {
        DeviceKeyStore.install(); // the device's key store, which keeps the app's token keys
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Logs in on the login screen in front and types the PIN on the authenticator's challenge screen. */
    private void logIn(String pin) throws Exception {
        ServerLogin.typeAndLogIn((LoginActivity) run.screen(), AuthenticatorRun.USER, AuthenticatorRun.PASSWORD);
        run.until(() -> run.screen() instanceof IbKeyChallengeActivity, 20000);
        assertTrue("the authenticator's challenge screen: " + run.screen(), run.screen() instanceof IbKeyChallengeActivity);
        run.type(R.id.pinHolder, pin);
        run.tap(R.id.actionButton);
    }

    @Test
    public void loginAfterARefusedOneOffersExpressLogin() throws Exception {
        run.activateAndOpenTheLoginScreen();

        // a wrong PIN: the server refuses the login, its reason is shown, and its OK leads to the login screen
        logIn("246802");
        run.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue("the refusal is shown: " + refusal, refusal instanceof AlertDialog && refusal.isShowing());
        ((AlertDialog) refusal).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(() -> run.screen() instanceof LoginActivity, 10000);
        assertTrue("the login screen: " + run.screen(), run.screen() instanceof LoginActivity);

        // the right PIN: the main screen, and Configuration, from the menu, offers Express Login
        logIn(AuthenticatorRun.PIN);
        run.until(() -> run.screen() instanceof QuotesActivity, 20000);
        assertTrue("the main screen: " + run.screen(), run.screen() instanceof QuotesActivity);
        Menu menu = ((NavigationView) run.screen().findViewById(R.id.nav_menu_nav_view)).getMenu();
        menu.performIdentifierAction(WatchlistCloudScreenTest.find(menu, "Configuration").getItemId(), 0);
        run.until(() -> run.screen() instanceof ConfigurationActivity, 10000);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((ConfigurationActivity) run.screen()).getSupportFragmentManager().getFragments().get(0);
        CheckBoxPreference express = (CheckBoxPreference) settings.findPreference("EXPRESS_LOGIN");
        assertNotNull("Express Login offered", express);

        // turned on, then off: the question that turning it off asks, answered No, keeps the token and Express Login on
        express.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(express::isChecked, 20000);
        express.performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("No closes the question", question.isShowing());
        assertTrue("the read-only token is kept", ComponentLocator.getStorage().getAccountList().hasUsableToken());
        assertTrue("Express Login stays on", express.isChecked());
    }
}
