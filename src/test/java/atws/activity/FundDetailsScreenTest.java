/*
 * Opens contract details for a mutual fund over a loopback session and checks the round trip of
 * the fund section's web app. The @Before step starts the app, installs the session, initializes
 * user storage, turns on bond trading, sets TradingControl's access policy and sets account U1;
 * @After undoes the feature, the session and the storage. The test finds the JP request the screen
 * sent, answers it with a Base64-encoded page in a file list, and polls the screen's web views
 * until one has loaded that page.
 */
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
import pricing.AllowedFeatures;
import messages.FixFieldMap;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The fund section of a mutual fund's contract details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class FundDetailsScreenTest {

    private LoopbackSession session;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        // the server allows bond trading, which brings the bond and fund details
        TradingControl.getInstance().serverFeatures().setFeature(AllowedFeatures.allowBondTrading);
        // The field is private, so it is set through reflection on the shared TradingControl
        // instance; the test never reads the policy back.
        Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h|1m=1m:1d"));
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
    }

    @After
    public void stop() throws Exception {
        // TradingControl is a shared instance, so the feature is cleared here or it would stay set
        // for tests run after this one in the same process.
        TradingControl.getInstance().serverFeatures().clearFeature(AllowedFeatures.allowBondTrading);
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** A mutual fund's details section asks for the funds web app and shows the page the server sends. */
    @Test
    public void fundDetailsOfTheReplyShow() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class);
        intent.putExtra("atws.contractdetails.data", new ContractSelection(new QuotePersistentItem("12087792@FUNDSERV", "SIFX", "SIFX", "FUND", "USD",
                null, "Sample Index Fund", null, null, null, null, null)));
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(details.isFinishing());
        FixFieldMap webApp = null;
        // Keeps the last sent message whose field 35 is JP; if there is none, webApp stays null
        // and the next line fails with a NullPointerException.
        for (com.connection.connect.Message2 m : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(m.getText());
            if ("JP".equals(fields.getFieldValue(35))) webApp = fields;
        }
        // the fund section asks the server for the funds web app
        assertEquals("MFUNDS", webApp.getFieldValue(6040));
        assertTrue(webApp.getFieldValue(8082), webApp.getFieldValue(8082).contains("mfunds.html"));
        String page = "<html><body>Sample Index Fund: expense ratio 0.04%</body></html>";
        // The reply carries the file as Base64 in its FD entry, so a web view receiving exactly
        // page shows the app decoded that content back to the same text.
        String file = Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8));
        session.replyFields("JP", webApp.getFieldValue(320), "6040=MFUNDS", "7721=" + webApp.getFieldValue(7721),
                "8082={\"T\":\"DL\",\"P\":{\"FL\":[{\"FN\":\"mfunds.html\",\"FV\":\"1\",\"FD\":\"" + file + "\"}]}}");
        java.util.List<WebView> webs = new java.util.ArrayList<>();
        OtherScreensTest.collect(details.getWindow().getDecorView(), WebView.class, webs);
        String shown = null;
        // Polls up to 50 times, 20 ms apart, about one second in all; if no web view loaded data,
        // shown stays null and the final assertion fails.
        for (int i = 0; i < 50 && shown == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // Any collected web view may take the page, so each one's last loadDataWithBaseURL
            // call is checked.
            for (WebView w : webs) {
                ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf(w).getLastLoadDataWithBaseURL();
                if (loaded != null) shown = loaded.data;
            }
        }
        assertEquals(page, shown);
    }
}
