package atws.shared.activity.orderentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.OrderEditScreenTest;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.ui.component.TwsSlider;
import messages.FixFieldMap;
import messages.core.FixTags;
import pricing.LoopbackSession;

/** An order built by the order form from the fields the user fills in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderFormOrderTest {

    /** Picks the order type from the row's drop-down, as the user taps it. */
    static void pickOrderType(OrderEditActivity screen, String name) {
        screen.findViewById(R.id.SpinnerOrdTypeLabel).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("[" + name + ",")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the row's editor and finishes the edit with the keyboard's done key. */
    static void type(OrderEditActivity screen, int editorId, String text) {
        EditText editor = screen.findViewById(editorId);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** Slides the transmit slider to its end, as the user sends the order. */
    private static void slideToTransmit(OrderEditActivity screen) throws Exception {
        TwsSlider slider = screen.findViewById(R.id.SliderTransmit);
        java.lang.reflect.Field listener = TwsSlider.class.getDeclaredField("submitListener");
        listener.setAccessible(true);
        ((TwsSlider.OnSubmitListener) listener.get(slider)).onSubmit(slider);
        ShadowLooper.idleMainLooper();
    }

    /** A buy limit order goes to the server with the quantity, price and time in force typed in. */
    @Test
    public void limitOrderCarriesTheFormFields() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        try {
            OrderEditActivity screen = OrderEditScreenTest.openBuyOrderForm(session, 0, "{\"D\":{\"SIZE\":\"100\",\"TIF\":\"DAY\"}}");
            pickOrderType(screen, "LIMIT");
            assertTrue(screen.findViewById(R.id.LinearLayoutLimitHolder).isShown());
            type(screen, R.id.QtyEditor, "200");
            type(screen, R.id.LmtPriceEditor, "101.25");

            slideToTransmit(screen);
            FixFieldMap order = session.lastSent();
            assertEquals("8314", order.getFieldValue(FixTags.conidex.getTag()));
            assertEquals("B", order.getFieldValue(FixTags.side.getTag()));
            assertEquals("U1", order.getFieldValue(FixTags.account.getTag()));
            assertEquals(200.0, Double.parseDouble(order.getFieldValue(FixTags.size.getTag())), 0);
            assertEquals("LIMIT", order.getFieldValue(FixTags.orderType.getTag()));
            assertEquals(101.25, Double.parseDouble(order.getFieldValue(FixTags.limitPriceDecimal.getTag())), 0);
            assertEquals("DAY", order.getFieldValue(FixTags.tif.getTag()));
        } finally {
            LoopbackSession.uninstall();
        }
    }
}
