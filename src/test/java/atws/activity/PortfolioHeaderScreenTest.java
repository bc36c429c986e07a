package atws.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

import atws.activity.portfolio.PortfolioActivity;
import atws.app.TwsApp;
import standin.TradingServer;

/** Logged in to the stand-in, the portfolio header shows the account value pushed for its record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PortfolioHeaderScreenTest {

    @Test
    public void headerShowsAccountValue() throws Exception {
        TradingServer server = ServerLogin.server();
        ServerLogin.logIn(server, "trader");
        PortfolioActivity screen = Robolectric.buildActivity(PortfolioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PortfolioActivity.class)).setup().get();
        String request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (String body : server.received()) {
                request = "-20@ACCOUNT".equals(TradingServer.field(body, "7094")) ? body : request;
            }
        }
        server.push("i", "6119=" + TradingServer.field(request, "6119") + "|55=Net Liquidity|31=125,000");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains("125,000"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            List<TextView> texts = new ArrayList<>();
            OtherScreensTest.collect(screen.getWindow().getDecorView(), TextView.class, texts);
            shown.clear();
            texts.forEach(t -> shown.add(t.getText().toString()));
        }
        // the net liquidation cell shows the value beside its label
        assertTrue(shown.toString(), shown.indexOf("125,000") == shown.indexOf("Net Liq.") + 1);
    }
}
