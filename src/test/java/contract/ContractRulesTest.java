/*
 * Checks the parsing rules of the contract types and OrderSide. ComboContract parses a spread
 * string into its parts and writes it back. Further tests cover conid text with routing suffixes,
 * SecType code lookups and lists, and OrderSide character codes, including the fractional and
 * option-chain sides. TestDevice is installed before each test.
 */
package contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pricing.OrderSide;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class ContractRulesTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    @Test
    public void spreadDescriptionIsParsedIntoLegsAndWrittenBackUnchanged() {
        // The format is conid;secType;exchange;legs, where the legs are comma-separated
        // conid/ratio pairs. Here leg 1 has ratio +1 and leg 2 has ratio -1. containsLegFor
        // matches by conid, so 2 is found and 3 is not. Serializing must give back the exact
        // input.
        String spread = "12345;BAG;EX;1/+1,2/-1";
        ComboContract combo = new ComboContract(spread);
        assertEquals(12345, combo.getConId());
        assertEquals("BAG", combo.getSecType());
        assertEquals("EX", combo.getExchange());
        assertTrue(combo.isCombo());
        assertTrue(combo.containsLegFor(new ComboContract("2")));
        assertFalse(combo.containsLegFor(new ComboContract("3")));
        assertEquals(spread, ComboContract.serialize(combo));
    }

    @Test
    public void smartRoutingIsDroppedAndConidParsed() {
        // The @SMART suffix is removed whatever its case. parseConId keeps a minus sign and
        // ignores any other suffix after '@'. Text with no number is expected to give
        // Integer.MAX_VALUE rather than throw.
        assertEquals("265598", ComboContract.stripSmart("265598@SMART"));
        assertEquals(265598, new ComboContract("265598@smart").getConId());
        assertEquals(-42, ComboContract.parseConId("-42@X"));
        assertEquals(Integer.MAX_VALUE, ComboContract.parseConId("abc"));
    }

    @Test
    public void secTypeCodesMapExactlyAndUnknownBecomesNone() {
        // Codes match case-sensitively, so "opt" and null both give NONE. parseList keeps an
        // unknown code as NONE in its place, and joinCodes joins codes with ';'.
        assertSame(SecType.OPTION, SecType.fromCode("OPT"));
        assertSame(SecType.NONE, SecType.fromCode("opt"));
        assertSame(SecType.NONE, SecType.fromCode(null));
        assertEquals(Arrays.asList(SecType.STOCK, SecType.NONE, SecType.FOREX), SecType.parseList("STK;XYZ;CASH"));
        assertEquals("STK;OPT", SecType.joinCodes(Arrays.asList(SecType.STOCK, SecType.OPTION)));
        assertTrue(SecType.FUTURE_OPTION.hasUnderlying() && SecType.FUTURE.hasUnderlying());
        assertFalse(SecType.STOCK.hasUnderlying());
        assertTrue(SecType.INDEX.isNonTradable());
        assertFalse(SecType.isKnown(SecType.FORWARD));
        // The array lists every other code plus "junk". Only STK and FUT are expected back, in
        // that order, so the unknown entry changes nothing, and FORWARD, which is not known, is
        // not offered.
        assertEquals(Arrays.asList("STK", "FUT"), Arrays.asList(SecType.excludeTypes(new String[] {"OPT", "IND",
                "FOP", "WAR", "CASH", "CMDTY", "CFD", "BAG", "IOPT", "BOND", "BILL", "FIXED", "FUND", "junk"})));
    }

    @Test
    public void orderSideCodesIncludingFractionalFills() {
        // Lower-case 's' is the fractional sell. Unknown characters and a null Character both give
        // NONE; the cast picks the boxed overload.
        assertSame(OrderSide.FRACTIONAL_SELL, OrderSide.fromCode('s'));
        assertTrue(OrderSide.FRACTIONAL_SELL.isSell() && OrderSide.FRACTIONAL_SELL.isFractional());
        assertTrue(OrderSide.fromCode('B').isBuy());
        assertSame(OrderSide.NONE, OrderSide.fromCode('?'));
        assertSame(OrderSide.NONE, OrderSide.fromCode((Character) null));
        // a leg picked in the option chain at the ask is a buy, one picked at the bid a sell
        assertTrue(OrderSide.SELECTED.isBuy() && OrderSide.TIMING_SELECTED.isSell());
    }
}
