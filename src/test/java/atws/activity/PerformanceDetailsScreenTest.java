package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.allocation.Account;
import app.quote.QuotePersistentItem;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.persistent.UserPersistentStorage;
import chart.AccessPolicy;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The performance details section of the contract details: its web app, as the server hands it over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PerformanceDetailsScreenTest {

    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h|1m=1m:1d"));
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** Market data flags the contract for performance details ("d"): the web app is asked for and its page shown in the section. */
    @Test
    public void performanceSectionShowsTheWebAppOfTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class);
        intent.putExtra("atws.contractdetails.data", new ContractSelection(new QuotePersistentItem(8314, "SMART")));
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(details.isFinishing());
        FixFieldMap quote = FixFieldMap.fromString(session.sent().get(0).getText());
        session.reply("i", null, "6119=" + quote.getFieldValue(6119) + "|55=IBM|6070=STK|7539=IBM|6509=Rd|31=140.25");
        ShadowLooper.idleMainLooper();

        FixFieldMap webApp = session.lastSent();
        assertEquals("JP", webApp.getFieldValue(35));
        assertEquals("PERF", webApp.getFieldValue(6040));
        assertTrue(webApp.getFieldValue(8082), webApp.getFieldValue(8082).contains("performance.html"));
        String page = "<html><body>Performance of IBM</body></html>";
        String file = Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8));
        session.replyFields("JP", webApp.getFieldValue(320), "6040=PERF", "7721=" + webApp.getFieldValue(7721),
                "8082={\"T\":\"DL\",\"P\":{\"FL\":[{\"FN\":\"performance.html\",\"FV\":\"1\",\"FD\":\"" + file + "\"}]}}");
        ShadowWebView web = Shadows.shadowOf((WebView) details.findViewById(R.id.tws_web_view));
        for (int i = 0; i < 50 && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(page, web.getLastLoadDataWithBaseURL().data);
    }
}
