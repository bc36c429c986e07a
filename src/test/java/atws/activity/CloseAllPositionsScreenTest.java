/*
 * Checks that the portfolio menu's close-all item leads to a closing order being sent. The test
 * starts the app, installs a loopback session and sets account U1. It writes a session into
 * SessionClient's `userSession` field by reflection and turns on `allowCloseAll`. It then runs the
 * menu item found by its localized name and builds the close-all screen from the intent that was
 * recorded. After clicking confirm, it polls the loopback's sent messages for the order. `stop`
 * undoes the feature, the session and the loopback, so that singleton state does not leak into the
 * next test.
 */
package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.allocation.Account;
import app.login.UserCredentials;
import app.session2.UserSession;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.app.TwsApp;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.app.BaseClient;
import atws.shared.lang.ResourceLookup;
import com.connection.connect.Message2;
import com.connection.connect.ProductType;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.AllowedFeatures;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** Close all positions, picked from the portfolio's menu, sends the closing order of the form's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class CloseAllPositionsScreenTest {

    @After
    public void stop() throws Exception {
        // `TradingControl` is reached through `getInstance`, so the feature flag would otherwise
        // stay set for later tests in the same run.
        TradingControl.getInstance().getReadOnlyState().clearFeature(AllowedFeatures.allowCloseAll);
        setUserSession(null);
        LoopbackSession.uninstall();
    }

    /** The session of a signed-in paid user, as the login leaves it: orders may be sent. */
    static void setUserSession(UserSession session) throws Exception {
        // The field is looked up on `BaseClient`, where it is declared; `getDeclaredField` finds
        // non-public fields, and `setAccessible` lets `set` write it. A renamed field throws
        // `NoSuchFieldException` out of the test.
        Field user = BaseClient.class.getDeclaredField("userSession");
        user.setAccessible(true);
        user.set(SessionClient.getInstance(), session);
    }

    /**
     * Builds the session that the test passes to `setUserSession` before opening the portfolio.
     */
    static UserSession paidUser() {
        return new UserSession(new UserCredentials("user1", "pw", null, false), false, ProductType.PROD, true, false);
    }

    @Test
    public void confirmSendsTheClosingOrder() throws Exception {
        OtherScreensTest.startApp();
        LoopbackSession session = LoopbackSession.install();
        TradingControl.getInstance().setCurrentAccount(new Account("U1", null), false);
        setUserSession(paidUser());
        // The feature is switched on before the portfolio is opened, so it is already set when the
        // screen builds its menu.
        TradingControl.getInstance().getReadOnlyState().setFeature(AllowedFeatures.allowCloseAll);
        PortfolioActivity portfolio = OtherScreensTest.open(PortfolioActivity.class);
        PageConfigMenuItem<?> closeAll = null;
        // Keeps the last item whose name matches; if none matches, `closeAll` stays null and the
        // next assertion fails.
        for (PageConfigMenuItem<?> item : portfolio.getItems()) {
            if (ResourceLookup.getString(R.string.CLOSE_ALL_POSITIONS).equals(item.getName())) closeAll = item;
        }
        assertNotNull("close all offered", closeAll);
        closeAll.getAction().run();
        Intent opened = Shadows.shadowOf(portfolio).getNextStartedActivity();
        assertEquals(CloseAllPositionsActivity.class.getName(), opened.getComponent().getClassName());

        CloseAllPositionsActivity screen = Robolectric.buildActivity(CloseAllPositionsActivity.class, opened).setup().get();
        // Runs the tasks queued during setup, so a screen that finishes itself shows up in the
        // next check.
        ShadowLooper.idleMainLooper();
        assertFalse("close all refused to show", screen.isFinishing());
        screen.findViewById(R.id.cap_confirm).performClick();
        // the order goes out once the progress state shows, through the worker thread
        FixFieldMap order = null;
        // Polls at most 100 times with a 20 ms sleep each, about 2 seconds in all. Each pass idles
        // the main looper and rescans every sent message, keeping the last one that carries
        // `percentAmount`. If none arrives, `order` stays null.
        for (int i = 0; i < 100 && order == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Message2 message : session.sent()) {
                FixFieldMap fields = FixFieldMap.fromString(message.getText());
                if (fields.getFieldValue(FixTags.percentAmount.getTag()) != null) order = fields;
            }
        }
        // the form's defaults: all of every position, limit orders at the bid, for the day
        assertNotNull("closing order sent", order);
        // The expected values are the form's untouched defaults, because the test confirms without
        // editing any row.
        assertEquals("P", order.getFieldValue(FixTags.subType.getTag()));
        assertEquals("100", order.getFieldValue(FixTags.percentAmount.getTag()));
        assertEquals("LIMIT", order.getFieldValue(FixTags.orderType.getTag()));
        assertEquals("BID", order.getFieldValue(FixTags.priceType.getTag()));
        assertEquals("DAY", order.getFieldValue(FixTags.tif.getTag()));
    }
}
