package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import messages.MessageProxy;
import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The order-entry rules reply: price increments by price level, size rules and presets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class OrderRulesResponseTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value + "\u0001";
    }

    private static OrderRulesResponse reply() {
        // single fields come first: each is read from the first row of the increment table
        return OrderRulesResponse.fromMessage(new MessageProxy("35=OR\u0001" + f(FixTags.size, 100)
                + f(FixTags.requiredMultiple, 100) + f(FixTags.limitPriceDecimal, "101.5")
                + f(FixTags.jsonPayload, "{\"DV\":{\"LMT\":{\"LP\":\"101.5\"}},\"D\":{\"SIZE\":\"100\"}}")
                + f(FixTags.lowEdge, "0") + f(FixTags.priceIncrement, "0.0001")
                + f(FixTags.lowEdge, "1") + f(FixTags.priceIncrement, "0.01")
                + f(FixTags.lowEdge, "10") + f(FixTags.priceIncrement, "0.05")));
    }

    @Test
    public void priceIncrementFollowsThePriceLevel() {
        OrderRulesResponse rules = reply();
        assertEquals("0.0001", rules.formatPriceIncrement("0.5"));
        assertEquals("0.01", rules.formatPriceIncrement("5"));
        assertEquals("0.01", rules.formatPriceIncrement("1"));
        assertEquals("0.05", rules.formatPriceIncrement("25"));
    }

    @Test
    public void sizeRulesAndPresetsComeFromTheReply() {
        OrderRulesResponse rules = reply();
        assertEquals(100, rules.getOrderSizeValue(), 0);
        assertEquals(101.5, rules.getLimitPrice(), 0);
        assertTrue(rules.isNotMultipleOf(250));
        assertFalse(rules.isNotMultipleOf(300));
        assertSame(OrderType.LIMIT, rules.getPriceRules().getPresets().getOrderType());
        assertEquals(100, rules.getPriceRules().getSizeValue(), 0);
    }
}
