package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** The order form opened by contract details' Buy shows its price chart with the bars of the chart reply (a login of its own);
 *  from the menu's order ticket, a time in force that the order type may not have asks first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderFormChartScreenTest {

    @Test
    public void orderFormFromBuyShowsItsPriceChartWithTheBarsOfTheReply() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", ChartScreenTest.LOGIN_WITH_CHARTS);
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC|8082={}|7215=0|7216=0.01");
        server.reply("dm", "8082={\"decision_makers\":[],\"default_decision_maker\":\"\"}");
        ServerLogin.logIn(server, "trader");
        server.reply("w", ChartScreenTest.BARS);
        ContractDetailsActivity2 details = Robolectric.buildActivity(ContractDetailsActivity2.class, ChartScreenTest.detailsIntent()).setup().get();
        ChartScreenTest.settle();
        details.findViewById(R.id.btn_buy).performClick();
        Intent intent = ServerLogin.nextScreen(3000);
        assertEquals(OrderEditActivity.class.getName(), intent.getComponent().getClassName());
        OrderEditActivity form = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().visible().get();
        ChartScreenTest.settle();
        View chart = form.findViewById(R.id.chart_price_select_fragment);
        assertTrue("price chart hidden", chart.isShown());
        assertEquals(5, ChartScreenTest.painted(chart).getPainter().getTickCount());
    }

    /** The order ticket from the menu: IBM searched, its details' Buy; Market picked, then Good till cancel, which the rules
     *  permit only for limit orders (7110 GTC/LIMIT): the warning asks, with Yes and No; No sets the time in force back. */
    @Test
    public void tifNotPermittedForMarketAsksAndNoSetsItBack() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP|7110=DAY;GTC/LIMIT|8082={}|7215=0|7216=0.01");
        server.reply("e", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6457=8314|6070=STK|6008=8314|7094=8314@SMART");
        server.reply("h", "7051=INTL BUSINESS MACHINES|55=IBM|7221=NYSE|6070=STK");
        ServerLogin.typeAndLogIn(ServerLogin.loginScreen(server), "trader", "secret");
        ActivityController<NavMenuBlankActivity> main = Robolectric.buildActivity(NavMenuBlankActivity.class, ServerLogin.nextScreen(20000)).setup();
        while (ServerLogin.nextScreen(1) != null) {
            // the screens the main screen asked for meanwhile
        }
        QueryContractActivity search = WatchlistCloudScreenTest.openFromMenu(main.get(), "Order ticket", QueryContractActivity.class);
        main.pause().stop();
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("IBM");
        search.findViewById(R.id.searchTool).performClick();
        WatchlistMarketDataScreenTest.rowShowing(ContractSelectScreensTest.firstResultsPage(search).findViewById(R.id.derivativesList), "Stock").performClick();
        // the search closes down to the main screen, which opens the chosen contract's details
        for (int i = 0; i < 250 && !search.isFinishing(); i++) {
            LiveOrderEditScreenTest.idle(20);
        }
        main.restart().resume();
        Intent details = ServerLogin.nextScreen(3000);
        assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
        Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().get().findViewById(R.id.btn_buy).performClick();
        Activity form = Robolectric.buildActivity(OrderEditActivity.class, ServerLogin.nextScreen(3000)).setup().visible().get();
        pick(form, R.id.SpinnerOrdTypeLabel, "[MARKET,");
        pick(form, R.id.SpinnerTifLabel, "GTC;supported=true;order types=OrderTypeToken[LIMIT]");
        for (int i = 0; i < 100 && Shadows.shadowOf(form).getLastShownDialogId() != 78; i++) {
            LiveOrderEditScreenTest.idle(20);
        }
        AlertDialog warning = (AlertDialog) LogoutScreenTest.shownDialog(form, 78);
        String text = "Time in force Good till cancel is not permitted for order type MARKET. Allowed order type: LMT";
        List<String> shown = WatchlistMarketDataScreenTest.waitFor(warning.getWindow().getDecorView(), text);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(text, "Yes", "No")));
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WatchlistMarketDataScreenTest.waitFor(form.getWindow().getDecorView(), "Day");
        assertEquals("Day", ((TextView) form.findViewById(R.id.SpinnerTifLabel)).getText().toString());
        assertEquals("Market", ((TextView) form.findViewById(R.id.SpinnerOrdTypeLabel)).getText().toString());
    }

    /** Taps the row's label and, once its list offers it (the rules' reply fills the list), the item whose text holds the token. */
    private static void pick(Activity form, int label, String token) throws Exception {
        for (int i = 0; i < 100; i++) {
            form.findViewById(label).performClick();
            LiveOrderEditScreenTest.idle(20);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                if (list.getAdapter().getItem(j).toString().contains(token)) {
                    list.performItemClick(list.getAdapter().getView(j, null, list), j, j);
                    return;
                }
            }
            dialog.dismiss();
        }
        throw new AssertionError(token + " not offered");
    }
}
