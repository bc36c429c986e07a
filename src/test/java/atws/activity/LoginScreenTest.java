package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsApp;
import atws.shared.persistent.KnownUserStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.UserPersistentStorage;
import pricing.TradingControl;
import standin.TradingServer;

/** The login screen's login, over a socket to a server on this machine, to the first screen after it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class LoginScreenTest {

    @After
    public void tearDown() throws Exception {
        TradingControl.getInstance().logoutAndDisconnect(false);
        UserPersistentStorage.reset();
    }

    private static LoginActivity logIn(String user, String password, String loginReply) throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", loginReply);
        LoginActivity screen = ServerLogin.loginScreen(server);
        ServerLogin.typeAndLogIn(screen, user, password);
        return screen;
    }

    /** Log in: the login goes out with the name typed, and once the server's replies are in, the main screen opens. */
    @Test
    public void loginOnTheLoginScreenOpensTheMainScreen() throws Exception {
        int before = ServerLogin.server().received().size();
        logIn("user1", "secret", "108=30|7098=60");

        Intent next = ServerLogin.nextScreen(20000);
        assertNotNull("a screen after login", next);
        assertEquals(NavMenuBlankActivity.class.getName(), next.getComponent().getClassName());
        String login = ServerLogin.server().received().get(before);
        assertTrue(login, TradingServer.field(login, "96").startsWith("Suser1/"));
        assertFalse("main screen shows", Robolectric.buildActivity(NavMenuBlankActivity.class, next).setup().get().isFinishing());
        // the user is known now: the next login does not ask for a first-time setup
        assertFalse(PersistentStorageImpl.getInstance().isUnknownUser(new KnownUserStorage.KnownUser("user1")));
    }

    /** A refused login keeps the user on the login screen, the password wiped and the server's reason shown. */
    @Test
    public void refusedLoginStaysOnTheLoginScreenWithTheReason() throws Exception {
        LoginActivity screen = logIn("user1", "wrong", "7014=1|58=Invalid user name or password");

        assertNull("no screen after a refused login", ServerLogin.nextScreen(5000));
        assertFalse(screen.isFinishing());
        assertEquals("", ((EditText) screen.findViewById(atws.app.R.id.edit_password)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the reason is shown", dialog);
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Invalid user name or password"));
    }
}
