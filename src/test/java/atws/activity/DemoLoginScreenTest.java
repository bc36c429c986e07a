/*
 * Opens the login screen against a TradingServer through ServerLogin, taps the demo button, fills
 * the dialog's e-mail and consent choice, and confirms. It then waits for the next screen to be
 * the navigation menu screen and checks the login message the server received first.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** The login screen's demo: the e-mail and consent asked for, the demo login sent with them, the main screen after it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class DemoLoginScreenTest {

    @Test
    public void demoButtonLogsInToTheDemoWithTheEmailTyped() throws Exception {
        TradingServer server = ServerLogin.server();
        ServerLogin.loginScreen(server).findViewById(R.id.demo_button).performClick();
        // Taken as the latest dialog, so the demo button's click must have shown it by the time it
        // returns.
        AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) demo.findViewById(R.id.mail)).setText("new.user@mail.example");
        ((RadioGroup) demo.findViewById(R.id.gdpr_email_buttons)).check(R.id.gdpr_email_allow);
        demo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // nextScreen waits at most LOGIN_WAIT_MS and gives null when no screen has started, which
        // the next assertion reports.
        Intent next = ServerLogin.nextScreen(ServerLogin.LOGIN_WAIT_MS);
        assertNotNull("a screen after the demo login", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
        // Index 0 requires the demo login to be the first message the server received.
        String login = server.received().get(0);
        assertEquals("A", TradingServer.field(login, "35"));
        assertTrue(login, TradingServer.field(login, "96").startsWith("Sdemo_tws/"));
        assertNotNull("the demo e-mail goes with it", TradingServer.field(login, "7550"));
        assertEquals("the consent given", "1", TradingServer.field(login, "7189"));
    }
}
