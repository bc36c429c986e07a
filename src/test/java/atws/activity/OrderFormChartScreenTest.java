package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import standin.TradingServer;

/** The order form opened by contract details' Buy shows its price chart with the bars of the chart reply (a login of its own). */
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
}
