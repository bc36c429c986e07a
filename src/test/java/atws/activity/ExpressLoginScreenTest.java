package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.config.ConfigurationActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.links.WebViewActivity;
import atws.activity.login.LoginActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.ProgramStartTest;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PermanentTokenStorage;
import standin.DeviceKeyStore;
import standin.SsoService;
import standin.TradingServer;

/**
 * A login that the server passes only with the approval of the authenticator on this device (its
 * challenge screen takes the PIN and the answer is sent) gives the session its secret:
 * Configuration then opens account management (the SSO service's page) and offers Express Login,
 * and turning it on stores the read-only token. The next
 * start's login screen logs in read-only with that token. The login screen comes back only in a
 * new process: the second test starts with the app's stored data (its preferences) as the first
 * left them, on the same device (its key store) and server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExpressLoginScreenTest {

    /** The app's preferences as the first test left them: the device's storage for the next start. */
    private static Map<String, Map<String, ?>> storedData;

    private final AuthenticatorRun run = new AuthenticatorRun();

    public ExpressLoginScreenTest() throws Exception {
        DeviceKeyStore.install(); // the device's key store, which keeps the app's token keys
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void loginApprovedInTheAuthenticatorTurnsExpressLoginOn() throws Exception {
        SsoService sso = new SsoService();
        ServerLogin.server().reply("A", "108=30|7098=60|7005=U1234567|6507=" + sso.url());
        run.activateAndOpenTheLoginScreen();
        ServerLogin.typeAndLogIn((LoginActivity) run.screen(), AuthenticatorRun.USER, AuthenticatorRun.PASSWORD);

        // the authenticator's challenge screen: the PIN makes the answer, which the server accepts
        run.until(() -> run.screen() instanceof IbKeyChallengeActivity, 20000);
        assertTrue("the authenticator's challenge screen", run.screen() instanceof IbKeyChallengeActivity);
        // a login whose auth offers no read-only second factor (B2FRO): the PIN screen offers read-only access
        assertTrue("read-only offered", run.screen().findViewById(R.id.auth_read_only_submit).isShown());
        run.type(R.id.pinHolder, AuthenticatorRun.PIN);
        run.tap(R.id.actionButton);
        run.until(() -> run.screen() instanceof QuotesActivity, 20000);
        assertTrue("the main screen", run.screen() instanceof QuotesActivity);

        // Configuration, from the menu, offers Express Login; turned on and activated, the server grants read-only access
        Menu menu = ((NavigationView) run.screen().findViewById(R.id.nav_menu_nav_view)).getMenu();
        menu.performIdentifierAction(WatchlistCloudScreenTest.find(menu, "Configuration").getItemId(), 0);
        run.until(() -> run.screen() instanceof ConfigurationActivity, 10000);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) ((ConfigurationActivity) run.screen()).getSupportFragmentManager().getFragments().get(0);
        // Account management: the SSO service that the login names (6507) gets the challenge's answer and gives the page, shown in the web view
        settings.findPreference("ACCOUNT_MANAGEMENT").performClick();
        run.until(() -> run.screen() instanceof WebViewActivity, 20000);
        assertTrue(sso.received().toString(), sso.received().size() == 2 && sso.received().get(1).contains("response="));
        assertEquals(sso.pageUrl(), shadowOf((WebView) run.screen().findViewById(R.id.tws_web_view)).getLastLoadedUrl());
        sso.close();
        run.screen().finish();
        run.until(() -> run.screen() instanceof ConfigurationActivity, 10000);
        CheckBoxPreference express = (CheckBoxPreference) settings.findPreference("EXPRESS_LOGIN");
        assertNotNull("Express Login offered", express);
        assertFalse(express.isChecked());
        express.performClick();
        AlertDialog activate = (AlertDialog) ShadowDialog.getLatestDialog();
        activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(express::isChecked, 20000);
        assertTrue("Express Login on", express.isChecked());
        assertTrue("the read-only token is stored", ComponentLocator.getStorage().getAccountList().hasUsableToken());

        // turned off (its question answered Yes), the read-only user name and login flag are cleared and the token marked;
        // turned on again (Activate), the marked token is restored
        express.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(() -> !express.isChecked(), 10000);
        assertFalse("Express Login off", express.isChecked());
        assertFalse("the read-only login flag", AppPreferences.instance.isEnableReadOnlyLogin());
        PermanentTokenStorage tokens = ComponentLocator.getStorage().getAccountList();
        assertTrue("the token marked for removing", tokens.isMarkedForRemoving() && !tokens.hasUsableToken());
        express.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until(express::isChecked, 10000);
        assertTrue("Express Login on again", express.isChecked());
        assertTrue("the token restored", tokens.hasUsableToken());

        storedData = new HashMap<>();
        Context app = RuntimeEnvironment.getApplication();
        for (String file : new File(app.getDataDir(), "shared_prefs").list()) {
            String name = file.substring(0, file.length() - ".xml".length());
            storedData.put(name, app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nextStartLogsInReadOnlyWithTheStoredToken() throws Exception {
        assertNotNull("the data the first test stored", storedData);
        Context app = RuntimeEnvironment.getApplication();
        for (Map.Entry<String, Map<String, ?>> file : storedData.entrySet()) {
            SharedPreferences.Editor editor = app.getSharedPreferences(file.getKey(), Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, ?> value : file.getValue().entrySet()) {
                Object v = value.getValue();
                if (v instanceof String) editor.putString(value.getKey(), (String) v);
                else if (v instanceof Boolean) editor.putBoolean(value.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(value.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(value.getKey(), (Long) v);
                else if (v instanceof Float) editor.putFloat(value.getKey(), (Float) v);
                else if (v instanceof Set) editor.putStringSet(value.getKey(), (Set<String>) v);
            }
            editor.commit();
        }
        TradingServer server = ServerLogin.server();
        int before = server.received().size();

        // the login screen after the start-up: the user's name logs in with the stored token
        Activity screen = ServerLogin.loginScreen(server);
        ((EditText) screen.findViewById(R.id.edit_username)).setText(AuthenticatorRun.USER);
        ServerLogin.tapLogIn(screen);
        Intent main = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after login", main);
        screen = ProgramStartTest.runUntilUserNeeded(ProgramStartTest.start(main));

        List<String> login = server.received().subList(before, server.received().size()).stream()
                .filter(b -> "A".equals(TradingServer.field(b, "35")) && TradingServer.field(b, "96") != null).collect(Collectors.toList());
        assertEquals("one login", 1, login.size());
        assertTrue("the login offers the read-only token", (Long.parseLong(TradingServer.field(login.get(0), "7079")) & 4) != 0);
        assertTrue(screen.getClass().getName(), screen instanceof QuotesActivity);
        assertTrue("a read-only session", SessionClient.getInstance().isReadOnly());
    }
}
