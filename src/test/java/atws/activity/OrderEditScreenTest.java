package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.options.ContractSelection;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** The order edit screen, opened for a contract as the contract details "Buy" opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderEditScreenTest {

    /**
     * After the app's start-up, opens the order form for IBM (conid 8314) on the buy side for
     * account U1 and answers its order rules request as the server would: limit, market and stop
     * orders, day or GTC, 100 shares by default, sizes in multiples of lotSize (0: any size);
     * rulesJson is the rules' own part of the reply (presets, flags, error).
     */
    public static OrderEditActivity openBuyOrderForm(LoopbackSession session, int lotSize, String rulesJson) throws Exception {
        OtherScreensTest.startApp();
        // what the login leaves behind: the session's access policy (the form's chart periods and bar sizes)
        java.lang.reflect.Field policy = TradingControl.class.getDeclaredField("accessPolicy");
        policy.setAccessible(true);
        policy.set(TradingControl.getInstance(), new chart.AccessPolicy("#T|1d=1d:1min,5min|1w=1w:30min,1h"));
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderEditActivity.class);
        intent.putExtra("atws.contractdetails.data", new ContractSelection("8314@SMART", "IBM", null, "STK", "USD",
                null, "IBM", null, null, null, null));
        intent.putExtra("atws.act.contractdetails.orderSize", 0.0);
        intent.putExtra("atws.act.contractdetails.orderSide", 'B');
        intent.putExtra("atws.act.contractdetails.orderClose", false);
        intent.putExtra("atws.activity.orders.sameRecord", true);
        OrderEditActivity screen = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("order form refused to show", screen.isFinishing());
        List<String> rules = new ArrayList<>(Arrays.asList(FixTags.size.getTag() + "=100", FixTags.sizeIncrement.getTag() + "=1",
                FixTags.orderType.getTag() + "=LIMIT;MARKET;STOP", FixTags.tif.getTag() + "=DAY;GTC",
                FixTags.jsonPayload.getTag() + "=" + rulesJson));
        if (lotSize > 0) {
            rules.add(FixTags.requiredMultiple.getTag() + "=" + lotSize);
        }
        // the price increments table comes last
        rules.add(FixTags.lowEdge.getTag() + "=0");
        rules.add(FixTags.priceIncrement.getTag() + "=0.01");
        session.replyFields("c", rulesRequest(session).getFieldValue(320), rules.toArray(new String[0]));
        // the reply is handed to the worker thread, then back to the screen
        for (int i = 0; i < 100 && !"Day".equals(text(screen, R.id.SpinnerTifLabel)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    static FixFieldMap rulesRequest(LoopbackSession session) throws Exception {
        for (Object message : session.sent()) {
            FixFieldMap fields = FixFieldMap.fromString(((messages.Message2) message).getText());
            if ("c".equals(fields.getFieldValue(35))) {
                return fields;
            }
        }
        throw new AssertionError("no order rules request was sent");
    }

    public static String text(OrderEditActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The form asks the rules for the contract and side, then shows their defaults in its rows. */
    @Test
    public void orderFormShowsTheRulesOfTheContract() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        try {
            OrderEditActivity screen = openBuyOrderForm(session, 0, "{\"D\":{\"SIZE\":\"100\",\"TIF\":\"DAY\"}}");
            FixFieldMap request = rulesRequest(session);
            assertEquals("8314", request.getFieldValue(FixTags.conidex.getTag()));
            assertEquals("B", request.getFieldValue(FixTags.side.getTag()));
            assertEquals("100", text(screen, R.id.QtyEditor));
            assertEquals("Day", text(screen, R.id.SpinnerTifLabel));
            assertEquals("U1", text(screen, R.id.TextViewAccountValue));
            assertTrue(screen.findViewById(R.id.LinearLayoutOTypeHolder).isShown());
            // the wait shown while the rules were asked for is gone once they arrived
            android.app.Dialog wait = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue("no wait was shown", wait != null);
            assertFalse("the wait stays up after the rules", wait.isShowing());
            // no decision makers are registered, so their row stays hidden
            assertFalse(screen.findViewById(R.id.LinearLayoutDecisionMakersHolder).isShown());
        } finally {
            LoopbackSession.uninstall();
        }
    }
}
