package atws.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.TwsApp;
import standin.TradingServer;

/** The alert form of a user with two accounts, logged in to the trading server's stand-in (the first login of its run:
 *  a later one in the same run keeps the first login's accounts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class AlertAccountScreenTest {

    /** Two accounts in the login's reply (7005): a new alert's form offers the account chooser to pick from, not the
     *  fixed account label. */
    @Test
    public void newAlertOfAUserWithTwoAccountsOffersTheAccountChooser() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1234567;U7654321");
        NavMenuBlankActivity main = ServerLogin.logIn(server, "user1");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        AlertEditActivity form = Robolectric.buildActivity(AlertEditActivity.class, new Intent(main, AlertEditActivity.class)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("account chooser hidden", form.findViewById(atws.app.R.id.acc_spinner).isShown());
        assertFalse("account label shown", form.findViewById(atws.app.R.id.acc_label).isShown());
    }
}
