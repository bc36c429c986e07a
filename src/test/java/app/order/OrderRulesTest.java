/*
 * Tests OrderRules.parse on JSON rules replies: "DV" holds order-type defaults keyed by type code,
 * each of which may nest a stop-loss under "SLOD"; "D" holds size, display size and time in force;
 * "PN", "FG" and "ERR" give the preset name, flags and error. The tests also build a request with
 * buildRequest and parse it back, and check how mergeFrom copies one parsed result into another.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class OrderRulesTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    @Test
    public void rulesReplyGivesPresetsAttachedOrderLimitsAndFlags() {
        // "SP":"invalid" and "DSZ":"empty" are values that cannot be read as numbers; the rest of
        // the reply parses normally.
        OrderRules rules = OrderRules.parse("{\"DV\":{\"LMT\":{\"LP\":\"101.5\",\"SP\":\"invalid\",\"ORTH\":true,"
                + "\"SLOD\":{\"STP\":{\"SP\":\"99\"}}}},"
                + "\"D\":{\"SIZE\":\"100\",\"DSZ\":\"empty\",\"TIF\":\"GTC\"},\"PN\":\"Default\",\"FG\":[\"CLS\",\"BLK\"]}", null);
        OrderPreset preset = rules.getPresets();
        assertSame(OrderType.LIMIT, preset.getOrderType());
        assertEquals(101.5, preset.getLimitPrice(), 0);
        assertTrue(preset.isOrth());
        assertSame(OrderType.STOP, preset.getStopLoss().getOrderType());
        assertEquals(99, preset.getStopLoss().getStopPrice(), 0);
        // The set holds just 5 for the unreadable value. The "empty" display size is not listed;
        // it reads as Double.MAX_VALUE two lines below.
        assertEquals(new LinkedHashSet<>(Arrays.asList(5)), rules.getInvalidFields());
        assertEquals(100, rules.getSizeValue(), 0);
        assertEquals(Double.MAX_VALUE, rules.getDszValue(), 0);
        // The "TIF" value "GTC" is returned by getSizeRule as TimeInForce.GTC.
        assertEquals(TimeInForce.GTC, rules.getSizeRule());
        assertEquals("Default", rules.getPresetName());
        // The "FG" array ["CLS","BLK"] makes both getBlocked and isCloseOnly true.
        assertTrue(rules.getBlocked() && rules.isCloseOnly());
    }

    @Test
    public void invalidOrderTypeAndTimeInForceAreReportedAsInvalidFields() {
        // An unknown order-type key and an unknown TIF value do not fail the parse: the preset
        // type becomes EMPTY and each problem is reported in getInvalidFields.
        OrderRules rules = OrderRules.parse("{\"DV\":{\"invalid\":{}},\"D\":{\"TIF\":\"invalid\"}}", null);
        assertSame(OrderType.EMPTY, rules.getPresets().getOrderType());
        assertEquals(new LinkedHashSet<>(Arrays.asList(16, 8, 14, 15)), rules.getInvalidFields());
        // With no "FG" array, getBlocked is null rather than false.
        assertNull(rules.getBlocked());
        // An empty string parses to null, not to empty rules.
        assertNull(OrderRules.parse("", null));
    }

    /** An error reply carries no presets; its error must still be read (today it throws). */
    @Test
    public void errorReplyWithoutPresetsKeepsItsError() {
        // A reply holding only "ERR" must give its error text while getPresets is null.
        OrderRules rules = OrderRules.parse("{\"ERR\":\"No trading permission\"}", null);
        assertEquals("No trading permission", rules.getError());
        assertNull(rules.getPresets());
    }

    @Test
    public void stopLossRequestIsReadBackAsTheRulesItAsksFor() throws Exception {
        // The request asks to attach a stop loss to a 100-lot limit order at 101.5 (DAY), with the
        // stop at 98.0 and its limit at 97.0. Parsing the request's JSON as a reply gives these
        // values back, so the request uses the reply's keys.
        JSONObject request = OrderRules.buildRequest(OrderChangeType.ATTACH_STOP_LOSS, false, 100, null, "LMT",
                101.5, null, null, null, null, "DAY", true, null, "STP", 98.0, 97.0);
        OrderRules rules = OrderRules.parse(request.toString(), null);
        OrderPreset preset = rules.getPresets();
        assertEquals(101.5, preset.getLimitPrice(), 0);
        assertSame(OrderType.STOP, preset.getStopLoss().getOrderType());
        assertEquals(98.0, preset.getStopLoss().getStopPrice(), 0);
        assertEquals(97.0, preset.getStopLoss().getLimitPrice(), 0);
        assertEquals(100, rules.getSizeValue(), 0);
    }

    @Test
    public void mergeWithRulesLackingPresetsEmptiesTypeAndTakesError() {
        OrderRules first = OrderRules.parse("{\"DV\":{\"LMT\":{\"LP\":\"1\"}},\"D\":{},\"ERR\":\"old\"}", null);
        OrderRules second = OrderRules.parse("{\"DV\":{},\"D\":{},\"ERR\":\"new\"}", null);
        // The merge writes into first: second's empty "DV" makes first's order type EMPTY, and
        // second's error "new" replaces "old".
        OrderRules.mergeFrom(first, second);
        assertSame(OrderType.EMPTY, first.getPresets().getOrderType());
        assertEquals("new", first.getError());
    }
}
