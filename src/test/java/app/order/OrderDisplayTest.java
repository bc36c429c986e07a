package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.allocation.AllocationMethod;

import java.util.Hashtable;

import messages.MessageProxy;
import messages.core.FixTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pricing.AllowedFeatures;
import pricing.LoopbackSession;
import pricing.TradingControl;

/** What the order form reads of a live order and of an order still being built from the rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class OrderDisplayTest {

    private LoopbackSession session;

    @Before
    public void connect() throws Exception {
        session = LoopbackSession.install();
    }

    @After
    public void disconnect() throws Exception {
        TradingControl.getInstance().getReadOnlyState().clearFeature(AllowedFeatures.allowOrderPresets);
        LoopbackSession.uninstall();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value;
    }

    private static OrderRulesResponse rules() {
        return OrderRulesResponse.fromMessage(new MessageProxy("35=OR\u0001" + f(FixTags.size, 100) + "\u0001"
                + f(FixTags.displaySize, 5) + "\u0001" + f(FixTags.jsonPayload, "{\"DV\":{\"LMT\":{\"LP\":\"101.5\","
                + "\"SLOD\":{\"STP\":{\"SP\":\"99\"}}}},\"D\":{\"SIZE\":\"40\",\"DSZ\":\"10\",\"TIF\":\"GTC\"}}") + "\u0001"
                + f(FixTags.lowEdge, "0") + "\u0001" + f(FixTags.priceIncrement, "0.01") + "\u0001"));
    }

    private OrderStatusTracker orderStatus() {
        OrderStatusTracker tracker = new OrderStatusTracker(5L);
        tracker.subscribe(new MarketDataListener() {
            @Override public void onData(Hashtable table, Long id, Long timestamp) { }
            @Override public void onError(String message) { }
            @Override public void onStart() { }
            @Override public void onStop() { }
        });
        session.reply("m", session.lastSent().getFieldValue(320), String.join("|", f(FixTags.orderId, 5),
                f(FixTags.side, "B"), f(FixTags.size, 100), f(FixTags.displaySize, 10), f(FixTags.orderType, "LMT"),
                f(FixTags.limitPrice, "101.50"), f(FixTags.stopPrice, "99.25"), f(FixTags.tif, "GTC"),
                f(FixTags.orderStatus, "Submitted")));
        return tracker;
    }

    @Test
    public void orderStatusReplyIsShownThroughTheWrapper() {
        OrderDisplay.OrderDisplayWrapper order = new OrderDisplay.OrderDisplayWrapper(orderStatus(), null);
        assertTrue(order.isValid() && order.isEditable());
        assertEquals('B', order.getSide());
        assertEquals(100.0, order.getPriceText());
        assertEquals(10.0, order.getOrderType());
        assertEquals("101.50", order.getAvgPrice());
        assertEquals("99.25", order.getFormattedAvg());
        assertEquals("GTC", order.getTimeInForce());
        assertEquals("Submitted", order.getStatusText());
        // with price rules the prices are read as numbers
        order.setRules(rules());
        assertEquals(101.5, order.getAvgPrice());
        assertEquals(99.25, order.getFormattedAvg());
        assertEquals(101.5, order.getLimitDisplay());
    }

    @Test
    public void previewTakesPricesFromTheRulesForBuyAndSell() {
        TradingControl.getInstance().getReadOnlyState().setFeature(AllowedFeatures.allowOrderPresets);
        OrderDisplay buy = new OrderDisplay.PreviewOrderDisplay(rules(), 50.0, 'c', true, null);
        assertEquals(50.0, buy.getPriceText());
        assertEquals(5.0, buy.getOrderType());
        assertEquals(101.5, buy.getAvgPrice());
        assertEquals("GTC", buy.getTimeInForce());
        assertSame(AllocationMethod.PctChange, buy.getAction());
        assertFalse(((AttachOrderDisplayStatus) buy.getStopLossAttached()).getStatus().isAttached());

        OrderDisplay sell = new OrderDisplay.PreviewOrderDisplay(rules(), 50.0, 'c', false, null);
        assertEquals(40.0, sell.getPriceText());
        assertEquals(10.0, sell.getOrderType());
        assertEquals(99.0, sell.getStopLossPrice());
        assertTrue(((AttachOrderDisplayStatus) sell.getStopLossAttached()).getStatus().isAttached());
        assertEquals("true", sell.getPresetsLoaded());
    }

    @Test
    public void orderWithoutStatusShowsNothingAndLeavesQuantity() {
        OrderDisplay.OrderDisplayWrapper order = new OrderDisplay.OrderDisplayWrapper(new OrderStatusTracker(6L), rules());
        assertFalse(order.isValid() || order.isEditable() || order.isActive());
        assertNull(order.getSide());
        assertNull(order.getAvgPrice());
        assertNull(order.getStatusText());
        assertEquals(10.0, order.applyAdjustment(10.0), 0);
    }
}
