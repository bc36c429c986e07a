/*
 * Turns one contract reply message into exactly one ContractListener callback. A present and false
 * isOk flag sends the text and error code to onLegQuantity. Otherwise every field is read up
 * front, and the first match in a fixed order wins: parsed leg contracts, then call strikes, then
 * a max value, and finally the single-leg fallback.
 */
package optionchain;

import app.LogUtils;

import app.handlers.CommandListener;
import app.handlers.JsonResponseHandler;

import messages.FixFieldMap;
import messages.MessageProxy;

import messages.core.FixTags;

/**
 * Parse reply from ContractRequest.
 */
public class ContractReplyHandler implements CommandListener, JsonResponseHandler {
    /**
     * Receives every callback; it is set once in the constructor.
     */
    private final ContractListener listener;

    public ContractReplyHandler(ContractListener replyHandler) {
        this.listener = replyHandler;
    }

    @Override
    public void handle(MessageProxy msg) {
        FixFieldMap map = msg.getFields();
        // A reply without isOk counts as success, so only an explicit false takes the error path.
        if (FixTags.isOk.contains(map) && !FixTags.isOk.get(map)) {
            listener.onLegQuantity(FixTags.text.get(map), FixTags.errorCode.extract(map));
        } else {
            String conId = FixTags.conidex.get(map);
            String months = FixTags.months.get(map);
            String underlyingIds = FixTags.underlyingIds.get(map);
            String timePeriod = FixTags.timePeriod.get(map);
            String strikesCall = FixTags.strikesCall.get(map);
            String right = FixTags.right.get(map);
            String strikesPut = FixTags.strikesPut.get(map);
            String atmValue = FixTags.atmStrike.get(map);
            String maxValue = FixTags.maxValue.get(map);
            String legExchange = FixTags.legExchange.get(map);
            String tradingClass = FixTags.legTradingClass.get(map);
            String symbol = FixTags.underlyingSymbol.get(map);
            String exchange = FixTags.exchange.get(map);
            String expirationTypeLabel = FixTags.expirationTypeLabel.get(map);
            String nextTradingPeriod = FixTags.nextTradingPeriod.get(map);
            String futUnderlyingIds = FixTags.futUnderlyingIds.get(map);

            // Holds the strike groups, or the stock single-price shape; see LegContractsReply for
            // when it stays empty.
            LegContractsReply legStrikeSize = new LegContractsReply(msg);
            String description1 = FixTags.description1.get(map);
            String description2 = FixTags.description2.get(map);

            // The order of these branches matters: a reply with both leg contracts and call
            // strikes goes only to onLegContracts, so reordering them changes which callback
            // fires.
            if (!legStrikeSize.getContracts().isEmpty()) {
                listener.onLegContracts(conId, months, strikesCall, right, legStrikeSize);
            } else if (LogUtils.isNotEmpty(strikesCall)) {
                listener.onComboLegs(conId, months, right, strikesCall, strikesPut, atmValue, description1, description2);
            } else if (LogUtils.isNotEmpty(maxValue)) {
                listener.onLegPrices(conId, description2, maxValue, legExchange, tradingClass, symbol);
            } else {
                listener.onSingleLeg(conId, months, underlyingIds, expirationTypeLabel, timePeriod, exchange,
                        nextTradingPeriod, futUnderlyingIds);
            }
        }
    }
}
