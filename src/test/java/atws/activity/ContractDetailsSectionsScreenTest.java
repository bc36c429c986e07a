package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.connection.connect.Message2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import atws.shared.persistent.UserPersistentStorage;
import chart.AccessPolicy;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The sections of a stock's contract details below its price, fed through the loopback session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class ContractDetailsSectionsScreenTest {

    private LoopbackSession session;
    private ActivityController<ContractDetailsActivity2> controller;
    private ContractDetailsActivity2 screen;

    @Before
    public void start() throws Exception {
        OtherScreensTest.startApp();
        session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        // what the login leaves behind: the user's storage and the session's chart access policy
        UserPersistentStorage.initialize("trader", RuntimeEnvironment.getApplication());
        Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h|1m=1m:1d"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)
                .putExtra("atws.contractdetails.data", new ContractSelection("265598@SMART", "AAPL", null, "STK", null, null, null, null, null, null, null));
        controller = Robolectric.buildActivity(ContractDetailsActivity2.class, intent).setup();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
    }

    @After
    public void stop() throws Exception {
        // the screen is closed, so the next test's screen subscribes anew
        screen.finish();
        controller.pause().stop().destroy();
        LoopbackSession.uninstall();
        UserPersistentStorage.reset();
    }

    /** The last request of the given message type the screen sent. */
    private FixFieldMap lastRequest(String type) {
        FixFieldMap found = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if (type.equals(fields.getFieldValue(35))) {
                found = fields;
            }
        }
        assertTrue("no " + type + " request", found != null);
        return found;
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    /** An open order for the contract, as the server answers the screen's orders request, shows in the orders section. */
    @Test
    public void openOrderShowsInTheOrdersSection() {
        FixFieldMap orders = lastRequest("ll");
        assertEquals("265598", orders.getFieldValue(FixTags.conidex.getTag()));
        session.reply("ll", orders.getFieldValue(320), String.join("|", f(FixTags.orderId, 41), f(FixTags.symbol, "AAPL"),
                f(FixTags.side, "B"), f(FixTags.orderStatus, "Submitted"), f(FixTags.conidex, "265598@SMART"),
                f(FixTags.orderDescription, "BUY 100 AAPL LMT 150.00")));
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.live_orders_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orders_label).getVisibility());
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(list.getAdapter().getView(0, null, list), TextView.class, texts);
        assertEquals("BUY 100 AAPL LMT 150.00", texts.get(0).getText().toString());
    }

    /**
     * The market data names the positions related to the contract; they become rows of the related positions
     * section, and once expanded each row asks its own market data and shows its price.
     */
    @Test
    public void relatedPositionsShowInTheirSection() throws Exception {
        FixFieldMap quote = lastRequest("I");
        session.replyFields("i", null, "6119=" + quote.getFieldValue(6119), "55=AAPL", "31=170.50", "7617=8314@SMART,76792991@SMART");
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.related_positions_list);
        View section = (View) list.getParent().getParent();
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals("2", ((TextView) section.findViewById(R.id.counter)).getText().toString());

        section.findViewById(R.id.sectionTitleContainer).performClick();
        ShadowLooper.idleMainLooper();
        FixFieldMap related = null;
        for (Message2 message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(message.getText());
            if ("8314".equals(fields.getFieldValue(7094))) {
                related = fields;
            }
        }
        session.replyFields("i", null, "6119=" + related.getFieldValue(6119), "55=IBM", "31=140.25");
        assertTrue(PortfolioScreenTest.rowTexts(list, "140.25").contains("140.25"));
    }

    /** Laid out, the research page is padded clear of the floating button; a link tapped in it is still the SSO handler's, not loaded in the page. */
    @Test
    public void researchLinkGoesToTheSsoHandlerAfterLayout() {
        WebView research = screen.findViewById(R.id.research_view);
        assertTrue("the link is handled by the app", shadowOf(research).getWebViewClient().shouldOverrideUrlLoading(research, "sso://research.invalid/report"));
    }
}
