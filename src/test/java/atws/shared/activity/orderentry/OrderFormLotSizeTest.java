/*
 * Drives a buy limit order form on a contract traded in lots of 100, typing a quantity that is not
 * a whole number of lots and then one that is, and reads the panel's error text after each edit.
 */
package atws.shared.activity.orderentry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.OrderEditScreenTest;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import pricing.LoopbackSession;

/** A quantity the order rules reject: the contract trades in lots of 100. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class)
public class OrderFormLotSizeTest {

    /** 250 shares is no whole number of lots and the form reports the lot size error; 300 is. */
    @Test
    public void quantityOutsideTheLotSizeGetsTheRulesError() throws Exception {
        LoopbackSession session = LoopbackSession.install();
        try {
            // The second argument, 100, is the lot size that the error text quotes back.
            OrderEditActivity screen = OrderEditScreenTest.openBuyOrderForm(session, 100,
                    "{\"D\":{\"SIZE\":\"100\",\"TIF\":\"DAY\"}}");
            OrderFormOrderTest.pickOrderType(screen, "LIMIT");
            OrderFormOrderTest.type(screen, R.id.LmtPriceEditor, "101.25");

            OrderFormOrderTest.type(screen, R.id.QtyEditor, "250");
            // 250 / 100 = 2.5 lots, so the rules error is expected; the quantity is quoted as the
            // parsed double "250.0".
            assertEquals(ResourceLookup.getFormattedString(AppResources.StringRes.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR,
                    new Object[]{"250.0", "100"}), screen.getOrderPanel().getErrorMessage());

            OrderFormOrderTest.type(screen, R.id.QtyEditor, "300");
            // 300 / 100 = 3 whole lots, so the error text goes back to empty.
            assertEquals("", screen.getOrderPanel().getErrorMessage());
        } finally {
            // Runs in finally so a failed assertion does not leave the loopback session installed.
            LoopbackSession.uninstall();
        }
    }
}
