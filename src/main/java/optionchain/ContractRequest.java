/*
 * Builds outgoing contract-info requests of message type C with subtype I. Every public factory
 * funnels into one private builder. That builder assigns an id and always adds conidex and symbol.
 * It adds each optional field only when the string is non-empty, the Boolean is non-null or the
 * bitmask is set. The overloads differ only in which optional fields they pass, so their
 * positional arguments must line up with the private signature.
 */
package optionchain;

import app.LogUtils;
import app.ObjectVector;

import contract.Right;
import contract.SecType;

import marketdata.Bitmask;

import messages.Message2;

import messages.core.FixTags;

/**
 * Request for info about available contracts.
 */
public class ContractRequest extends Message2 {

    /**
     * Every request starts with the message type and the subtype field; the factories append their
     * fields after it.
     */
    private ContractRequest() {
        super("C");
        add(FixTags.subType.create("I"));
    }

    private static ContractRequest create(String conId, String symbol, String secType, Bitmask flags, Boolean reset, String months, String right,
            String strike, String exchange, String strikes, String standardDeviation, String tradingPeriod, String tradingClass) {
        ContractRequest msg = new ContractRequest();
        msg.assignId();
        msg.add(FixTags.conidex.create(conId));
        msg.add(FixTags.symbol.create(symbol));
        if (LogUtils.isNotEmpty(secType)) {
            msg.add(FixTags.secType.create(secType));
        }
        if (Bitmask.isSet(flags)) {
            msg.add(FixTags.dataFlagsExtended.create(Bitmask.toBase64(flags)));
        }
        if (reset != null) {
            // The nullable Boolean has three states: null leaves the field out, true sends 1 and
            // false sends 0.
            msg.add(FixTags.resetSnapshot.fromInt(reset ? 1 : 0));
        }
        if (LogUtils.isNotEmpty(months)) {
            msg.add(FixTags.months.create(months));
        }
        if (LogUtils.isNotEmpty(right)) {
            msg.add(FixTags.right.create(right));
        }
        if (LogUtils.isNotEmpty(strike)) {
            msg.add(FixTags.strike.create(strike));
        }
        if (LogUtils.isNotEmpty(exchange)) {
            msg.add(FixTags.exchange.create(exchange));
        }
        // The literal All means no strike filter, so the field is left out instead of being sent.
        if (LogUtils.isNotEmpty(strikes) && !"All".equals(strikes)) {
            msg.add(FixTags.strikes.create(strikes));
        }
        if (LogUtils.isNotEmpty(standardDeviation)) {
            msg.add(FixTags.standardDeviation.create(standardDeviation));
        }
        if (LogUtils.isNotEmpty(tradingPeriod)) {
            msg.add(FixTags.tradingPeriod.create(tradingPeriod));
        }
        if (LogUtils.isNotEmpty(tradingClass)) {
            msg.add(FixTags.tradingClass.create(tradingClass));
        }
        return msg;
    }

    public static ContractRequest create(String conId, String symbol, String secType, Bitmask flags,
                                         Boolean reset, String exchange, String days, String tradingClass) {
        // Passes days into the tradingPeriod slot; months, right, strike and standardDeviation
        // stay null.
        return create(conId, symbol, secType, flags, reset,
                null, null, null, exchange, null, null, days, tradingClass);
    }

    public static ContractRequest create(String conId, String symbol, String secType, String months,
                                         Bitmask flags, Boolean reset, String timePeriod, String tradingClass) {
        return create(conId, symbol, secType, flags, reset,
                months, null, null, null, timePeriod, tradingClass, null, null);
    }

    /* Create request message for option contract info */
    public static ContractRequest create(String conId, String symbol, String secType, Bitmask flags, Boolean reset,
                                         String months, Right right, ObjectVector strikes) {
        // For a stock secType, months, right and strikes are dropped, so the request carries only
        // identity, flags and reset. Otherwise the strikes vector is joined with commas and sent
        // in the strike field, so 100 and 105 become 100,105. A null right is left out.
        return create(conId, symbol, secType, flags, reset, (SecType.STOCK.matchesCode(secType) ? null : months),
                (SecType.STOCK.matchesCode(secType) || (right == null) ? null : right.getName()),
                (SecType.STOCK.matchesCode(secType) ? null : LogUtils.join(strikes, ",")),
                null, null, null, null, null);
    }

    /**
     * Asks only by contract id and flags. Every optional field is null and so skipped, but symbol
     * is still passed to create as null.
     */
    public static ContractRequest create(String conId, Bitmask flags) {
        return create(conId, null, null, flags, null, null, null, null, null, null, null, null, null);
    }
}
