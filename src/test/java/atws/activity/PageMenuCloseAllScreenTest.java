package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/**
 * Close all positions (7007 bit 34) from the portfolio's page menu, the window title's three-dot icon, for an advisor
 * (7007 bit 33, whose model management makes the warning name the accounts) whose first allocation is a group (7298=G),
 * so the selected account: the warning names the group, and the order goes out. Before that, the menu's base-currency
 * row's info icon shows what that setting does, changing neither the setting nor the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class PageMenuCloseAllScreenTest {

    @Test
    public void pageMenuOpensCloseAllAndItsOrderGoesOut() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7007=25769803776|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}"
                + "|7298=G|7005=Family|7298=A|7005=U1;U2");
        atws.activity.navmenu.NavMenuBlankActivity main = ServerLogin.logIn(server, "trader");
        while (ServerLogin.nextScreen(1) != null) {
            // screens the main screen asked for meanwhile
        }
        PortfolioActivity portfolio = WatchlistCloudScreenTest.openFromMenu(main, "Portfolio", PortfolioActivity.class);
        LiveOrderEditScreenTest.idle(1000);
        View icon = portfolio.getWindow().getDecorView().findViewById(R.id.vertical_ellipsis_icon_id);
        assertNotNull("no three-dot icon", icon);
        icon.performClick();
        // the icon asks for the page menu (dialog 82); Robolectric's showDialog calls only onCreateDialog(int),
        // so its creation, preparation and showing are done here as Android does them
        assertEquals(82, (int) Shadows.shadowOf(portfolio).getLastShownDialogId());
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        Dialog menu = (Dialog) create.invoke(portfolio, 82, null);
        prepare.invoke(portfolio, 82, menu, null);
        menu.show();
        LiveOrderEditScreenTest.idle(300);
        // the base-currency row's info icon, touched where it lies in the menu, shows what the setting does and leaves
        // the setting and the menu as they were
        View menuRoot = menu.getWindow().getDecorView();
        View baseCurrency = WatchlistMarketDataScreenTest.rowShowing(menuRoot, "Show position value in base currency");
        View info = baseCurrency.findViewById(R.id.after_title);
        int[] at = new int[2];
        info.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        menuRoot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + info.getWidth() / 2f, at[1] + info.getHeight() / 2f, 0));
        menuRoot.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + info.getWidth() / 2f, at[1] + info.getHeight() / 2f, 0));
        LiveOrderEditScreenTest.idle(300);
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog infoDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<TextView> infoTexts = new ArrayList<>();
        OtherScreensTest.collect(infoDialog.getWindow().getDecorView(), TextView.class, infoTexts);
        assertTrue("info text not shown", infoTexts.stream().anyMatch(t -> t.isShown()
                && t.getText().toString().startsWith("When on, the portfolio shows the value of each position in your base currency")));
        infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveOrderEditScreenTest.idle(300);
        assertFalse("info dialog still shown", infoDialog.isShowing());
        assertTrue("page menu closed", menu.isShowing());
        WatchlistMarketDataScreenTest.rowShowing(menuRoot, "Show position value in base currency");
        for (String body : server.received()) {
            assertFalse("setting sent: " + body, String.valueOf(TradingServer.field(body, "7016")).startsWith("ipv="));
        }
        List<TextView> texts = new ArrayList<>();
        OtherScreensTest.collect(menu.getWindow().getDecorView(), TextView.class, texts);
        TextView closeAll = null;
        for (TextView t : texts) {
            if ("Close all positions".contentEquals(t.getText())) closeAll = t;
        }
        assertNotNull("close all not in the page menu", closeAll);
        View row = closeAll;
        while (row != null && !row.hasOnClickListeners()) row = row.getParent() instanceof View ? (View) row.getParent() : null;
        assertNotNull("close all row not clickable", row);
        row.performClick();
        Intent next = ServerLogin.nextScreen(3000);
        assertNotNull("no screen opened", next);
        assertEquals(CloseAllPositionsActivity.class.getName(), next.getComponent().getClassName());
        CloseAllPositionsActivity screen = Robolectric.buildActivity(CloseAllPositionsActivity.class, next).setup().get();
        LiveOrderEditScreenTest.idle(500);
        TextView warning = screen.findViewById(R.id.cap_warning);
        assertTrue("warning not shown", warning.isShown() && warning.getWidth() > 0 && warning.getHeight() > 0);
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("accounts in group Family will be closed"));
        screen.findViewById(R.id.cap_confirm).performClick();
        LiveOrderEditScreenTest.idle(2000);
        String order = null;
        for (String body : server.received()) {
            if ("CL".equals(TradingServer.field(body, "35"))) order = body;
        }
        // the form's defaults: all of every position, limit orders at the bid, for the day
        assertNotNull("no close-all order sent", order);
        assertEquals("100", TradingServer.field(order, "7600"));
        assertEquals("LIMIT", TradingServer.field(order, "7113"));
        assertEquals("BID", TradingServer.field(order, "7603"));
    }
}
