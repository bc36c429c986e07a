package optionchain;

import static org.junit.Assert.assertEquals;

import app.TestDevice;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.core.FixTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = atws.app.TwsApp.class)
public class OptionChainReplyTest {

    @Before
    public void startDevice() {
        TestDevice.install();
    }

    private final List<String> calls = new ArrayList<>();
    private final List<LegContractsReply> replies = new ArrayList<>();

    private final ContractReplyHandler handler = new ContractReplyHandler(new ContractListener() {
        @Override
        public void onLegQuantity(String error, int code) {
            calls.add("error:" + error + ":" + code);
        }

        @Override
        public void onLegContracts(String conId, String months, String strikesCall, String right, LegContractsReply legs) {
            calls.add("legs:" + conId + ":" + months + ":" + right);
            replies.add(legs);
        }

        @Override
        public void onComboLegs(String conId, String months, String right, String strikesCall, String strikesPut,
                String atmValue, String description1, String description2) {
            calls.add("strikes:" + strikesCall + ":" + strikesPut + ":" + atmValue);
        }
    });

    private static String f(FixTags.FixTag tag, Object value) {
        return tag.getTag() + "=" + value + "\u0001";
    }

    private void receive(String fields) {
        handler.handle(new MessageProxy("35=U\u0001" + fields));
    }

    @Test
    public void chainReplyGivesOneLegPerStrike() {
        receive(f(FixTags.conidex, "265598") + f(FixTags.months, "JAN27;FEB27") + f(FixTags.right, "C")
                + f(FixTags.strike, "150") + f(FixTags.conid, 111) + f(FixTags.legConidex, "111")
                + f(FixTags.strike, "155") + f(FixTags.conid, 112) + f(FixTags.legConidex, "112"));
        assertEquals("[legs:265598:JAN27;FEB27:C]", calls.toString());
        List<?> legs = replies.get(0).getContracts();
        assertEquals(2, legs.size());
        LegContractDescription second = (LegContractDescription) legs.get(1);
        assertEquals("155", second.getStrike());
        assertEquals("112", second.getLegConid());
    }

    @Test
    public void strikeListsWithoutLegRowsGiveTheStrikeLadder() {
        receive(f(FixTags.conidex, "265598") + f(FixTags.secType, "OPT") + f(FixTags.strikesCall, "145;150;155")
                + f(FixTags.strikesPut, "140;145") + f(FixTags.atmStrike, "150"));
        assertEquals("[strikes:145;150;155:140;145:150]", calls.toString());
    }

    @Test
    public void failedReplyReportsTextAndCode() {
        receive(f(FixTags.isOk, "0") + f(FixTags.text, "No option chain") + f(FixTags.errorCode, 200));
        assertEquals("[error:No option chain:200]", calls.toString());
    }
}
