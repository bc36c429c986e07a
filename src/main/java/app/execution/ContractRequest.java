/*
 * Builds a request message carrying an account code, a Base64-encoded data-flag bitmask, a day
 * count and at most one instrument identifier; create gives a fresh instance an id before adding
 * any field.
 */
package app.execution;

import app.LogUtils;

import marketdata.Bitmask;

import messages.Message2;
import messages.core.FixTags;

public class ContractRequest extends Message2 {

    public ContractRequest() {
        super("j");
    }

    public static Message2 create(String contractCode, Bitmask bitmask, int days, String symbol, String conidex) {
        ContractRequest request = new ContractRequest();
        request.assignId();
        request.add(FixTags.account.withValue(contractCode));
        request.add(FixTags.dataFlagsExtended.withValue(Bitmask.toBase64(bitmask)));
        request.add(FixTags.tradesDays.withIntValue(days));
        // conidex wins when both identifiers are given, and when both are empty the request
        // carries no instrument field at all.
        if (LogUtils.isNotEmpty((CharSequence) conidex)) {
            request.add(FixTags.conidex.withValue(conidex));
        } else if (LogUtils.isNotEmpty((CharSequence) symbol)) {
            request.add(FixTags.symbol.withValue(symbol));
        }
        return request;
    }

}
