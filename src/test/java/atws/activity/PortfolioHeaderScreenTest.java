/*
 * Checks two things on the portfolio screen of a logged-in session: the account value it shows,
 * and the Learn more path to the time-zone setting. The test finds the screen's request for the
 * -20@ACCOUNT record and pushes a Net Liquidity value under that request's 6119 id. It polls every
 * text view until the value appears directly after its "Net Liq." label. It then taps Learn more
 * and inspects the sheet's message and the Configuration text beneath it. The message names JST
 * because the default time zone is set to Asia/Tokyo before login.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.config.ConfigurationActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** Logged in to the stand-in, the portfolio header shows the account value pushed for its record; the intro row's Learn more leads to Configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PortfolioHeaderScreenTest {

    @Test
    public void headerShowsAccountValueAndLearnMoreLeadsToConfiguration() throws Exception {
        TradingServer server = ServerLogin.server();
        // the device's time zone, which the Learn more sheet names
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        // Logging in first means the portfolio built next subscribes over an established session.
        ServerLogin.logIn(server, "trader");
        PortfolioActivity screen = Robolectric.buildActivity(PortfolioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PortfolioActivity.class)).setup().get();
        // Polls up to 100 rounds; each round keeps the last matching body seen, so a repeated
        // subscription yields the newest request id.
        String request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
            // Advances the main looper's clock by 20 ms, running tasks posted with delays falling
            // in that span.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (String body : server.received()) {
                request = "-20@ACCOUNT".equals(TradingServer.field(body, "7094")) ? body : request;
            }
        }
        server.push("i", "6119=" + TradingServer.field(request, "6119") + "|55=Net Liquidity|31=125,000");
        List<String> shown = new ArrayList<>();
        List<TextView> texts = new ArrayList<>();
        // Each round clears and re-collects the texts, so views replaced since the previous round
        // are not read stale.
        for (int i = 0; i < 100 && !shown.contains("125,000"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            texts.clear();
            OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
            shown.clear();
            texts.forEach(t -> shown.add(t.getText().toString()));
        }
        // the net liquidation cell shows the value beside its label
        assertTrue(shown.toString(), shown.indexOf("125,000") == shown.indexOf("Net Liq.") + 1);
        // the daily P&L intro row's Learn more: its sheet shows the message and, under it, the way to the time-zone setting
        texts.stream().filter(t -> t.isShown() && "Learn more".contentEquals(t.getText())).findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
        // The sheet opened by Learn more is expected to be the first fragment on the screen's
        // support fragment manager.
        android.app.Dialog sheet = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog();
        TextView message = sheet.findViewById(R.id.current_time_zone_message);
        View change = sheet.findViewById(R.id.change_configuration);
        assertEquals("Daily P&L is measured from the start of the day in JST. You can choose another time zone in Configuration.",
                message.getText().toString());
        // A positive height shows the message was laid out, not just made visible.
        assertTrue("message shown: " + message.getHeight(), message.isShown() && message.getHeight() > 0);
        // Comparing the link's top with the message's bottom, both in their parent's coordinates,
        // checks that the link sits below the message.
        assertTrue("a text under the message: " + change, change instanceof TextView && change.getTop() >= message.getBottom() && change.isShown());
        assertEquals(screen.getString(R.string.CONFIGURATION), ((TextView) change).getText().toString());
        change.performClick();
        // Waits up to 3 s for the intent started by the tap.
        Intent next = ServerLogin.nextScreen(3000);
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        // The extra names the preference the configuration screen should scroll to.
        assertEquals("TIMEZONE_SELECT", next.getStringExtra("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE"));
    }
}
