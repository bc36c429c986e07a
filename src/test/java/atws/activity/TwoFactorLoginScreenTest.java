package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.AuthActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import standin.TradingServer;

/** A login that the server passes only with the second factor: the challenge is shown, answered, and the main screen opens; a wrong answer ends in the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorLoginScreenTest {

    @Test
    public void secondFactorIsAskedAndAnswered() throws Exception {
        TradingServer server = ServerLogin.server();
        server.secondFactor("4711", "0815");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "user2", "secret");

        Intent ask = ServerLogin.nextScreen(20000);
        assertNotNull("a screen after login", ask);
        assertEquals(AuthActivity.class.getName(), ask.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        assertTrue(((TextView) auth.findViewById(R.id.auth_challenge)).getText().toString().endsWith("4711"));
        ((EditText) auth.findViewById(R.id.auth_response)).setText("0815");
        auth.findViewById(R.id.auth_submit).performClick();

        Intent main = ServerLogin.nextScreen(20000);
        assertNotNull("a screen after the second factor", main);
        assertEquals(NavMenuBlankActivity.class.getName(), main.getComponent().getClassName());
    }

    /** A wrong answer to the challenge: the server refuses the held login, and its reason is shown to the user. */
    @Test
    public void wrongSecondFactorShowsTheRefusal() throws Exception {
        TradingServer server = ServerLogin.server();
        server.secondFactor("4711", "0815");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "user3", "secret");

        Intent ask = ServerLogin.nextScreen(20000);
        assertNotNull("a screen after login", ask);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        ((EditText) auth.findViewById(R.id.auth_response)).setText("9999");
        auth.findViewById(R.id.auth_submit).performClick();

        assertNull("no screen after a refused login", ServerLogin.nextScreen(5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the refusal is shown", dialog);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Second factor authentication failed"));
    }
}
