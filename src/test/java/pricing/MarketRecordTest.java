package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.TestDevice;

import contract.ComboContract;

import java.util.ArrayList;
import java.util.List;

import marketdata.MarketDataCommand;
import marketdata.MessageFilter;
import marketdata.StateCallback;
import messages.MessageProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class MarketRecordTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private static final String SOH = "\u0001";

    private final MarketRecordCache cache = new MarketRecordCache();
    private final List<String> texts = new ArrayList<>();

    private final MarketDataCommand command = new MarketDataCommand(new StateCallback() {
        @Override public int getState() { return 1; }
        @Override public void onText(String message) { texts.add(message); }
        @Override public void onResponse(MessageFilter filter) { cache.applyUpdates(filter); }
    });

    private void receive(String fields) {
        command.handle(new MessageProxy("35=i" + SOH + fields.replace("|", SOH)));
    }

    @Test
    public void marketDataReplyFillsTheRecordAndReadsBack() {
        MarketRecord record = cache.getOrCreate(new ComboContract("265598"), null, null);
        MarketRecord other = cache.getOrCreate(new ComboContract("8314"), null, null);
        receive("6119=" + record.getKey() + "|84=101.25|86=101.5|31=C1,101.40|6119=" + other.getKey() + "|84=7|");

        assertEquals("101.25", record.getBidPrice());
        assertEquals("101.5", record.getAskPrice());
        assertEquals("C1,101.40", record.getLastPrice());
        assertTrue(record.isPricedAndValid());
        assertEquals(2, record.getDecimals());
        assertEquals("101.25/101.5 -", record.formatWith("{getBidPrice}/{getAskPrice} {noSuchGetter}", "-"));
        assertEquals("101.25 101.5", record.formatWith("getBidPrice", "getVolume", "getAskPrice"));
        assertEquals("7", other.getBidPrice());
        assertNull(other.getAskPrice());
        assertTrue(texts.isEmpty());
    }

    @Test
    public void errorTextReachesTheCallbackAndLeavesRecordsAlone() {
        MarketRecord record = cache.getOrCreate(new ComboContract("265598"), null, null);
        receive("58=No market data permissions|6119=" + record.getKey() + "|84=1|");
        assertEquals("[No market data permissions]", texts.toString());
        assertNull(record.getBidPrice());
        assertFalse(record.hasPrices());
    }

    @Test
    public void priceTextParsesPastMarksAndRejectsGarbage() {
        assertEquals(1101.4, MarketRecord.parsePrice("C1,101.40"), 0);
        assertEquals(-0.5, MarketRecord.parsePrice("H-0.5"), 0);
        assertNull(MarketRecord.parsePrice("N/A"));
        assertNull(MarketRecord.parsePrice(""));
    }
}
