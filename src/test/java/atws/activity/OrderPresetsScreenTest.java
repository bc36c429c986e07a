package atws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.ui.component.TwsSlider;
import standin.TradingServer;

/** With order presets (7007 bit 39) the order form takes the preset's order type and offers the others, MIDPRICE with its price cap, which the order sends as its price. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderPresetsScreenTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void presetOrderTypeIsShownAndMidPriceSendsItsPriceCap() throws Exception {
        TradingServer server = ServerLogin.server();
        server.reply("A", "108=30|7098=60|7005=U1|7007=549755813888|8082={\"accessPolicy\":\"#T\\u007c1d=1d:1min,5min\"}");
        // the rules with the preset of a limit order (its fields, the reference offset among them) and the defaults
        server.reply("c", "151=100|7122=1|7113=LIMIT;MARKET;STOP;MIDPRICE|7110=DAY;GTC|7215=0|7216=0.01"
                + "|8082={\"DV\":{\"LMT\":{\"ROA\":\"0\"}},\"D\":{\"SIZE\":\"100\",\"TIF\":\"DAY\"}}");
        ServerLogin.logIn(server, "trader");
        // the order form opened by contract details' Buy
        Robolectric.buildActivity(ContractDetailsActivity2.class, ChartScreenTest.detailsIntent()).setup().get()
                .findViewById(R.id.btn_buy).performClick();
        Intent intent = ServerLogin.nextScreen(3000);
        assertEquals(OrderEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().visible().get();
        LiveOrderEditScreenTest.idle(3000);
        TextView type = form.findViewById(R.id.SpinnerOrdTypeLabel);
        assertEquals("Limit", type.getText().toString());
        // a new order has no subtype: its row stays hidden (it showed the preset's type token)
        assertFalse(form.findViewById(R.id.order_subtype_holder).isShown());

        type.performClick();
        LiveOrderEditScreenTest.idle(300);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("[MIDPRICE,")) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        LiveOrderEditScreenTest.idle(2000);
        assertEquals("Midprice", type.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.PriceCapEditor).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.LinearLayoutPriceCap).getVisibility());
        // the cap typed is the Midprice order's price
        server.reply("d", "11=5003|7108=Submitted");
        OrderFormChartScreenTest.keys(form, R.id.PriceCapEditor, "142.00");
        LiveOrderEditScreenTest.slide((TwsSlider) form.findViewById(R.id.SliderTransmit));
        String order = ServerLogin.received(server, body -> "d".equals(TradingServer.field(body, "35")));
        assertEquals("MIDPRICE", TradingServer.field(order, "7113"));
        assertEquals(142.0, Double.parseDouble(TradingServer.field(order, "7104")), 0);
    }
}
