/*
 * Builds the outgoing place-order message: a "c" message with a fresh id, the contract id and the
 * side, followed by each optional part that is non-null. Those parts are the JSON payload, the
 * flag bitmask as base64, and the price-management flag.
 */
package app.order;

import marketdata.Bitmask;
import marketdata.Flags;
import messages.Message2;
import messages.core.FixTags;
import org.json.JSONObject;

public class OrderMessageBuilder extends Message2 {

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public String encrypt(String msg) {
        // Returns the result of buildSummary for the given message text.
        return buildSummary(msg);
    }

    public OrderMessageBuilder() {
        super("c");
    }

    public static OrderMessageBuilder buildPlaceOrder(String conidEx, char side, JSONObject payload, Flags flags, Boolean pmAlgo) {
        OrderMessageBuilder message = new OrderMessageBuilder();
        message.assignId();
        message.add(FixTags.conidex.withValue(conidEx));
        message.add(FixTags.side.withValue(side));

        if (payload != null) {
            message.add(FixTags.jsonPayload.withValue(payload.toString()));
        }
        if (flags != null) {
            Bitmask mask = Bitmask.fromFlags(flags);
            message.add(FixTags.dataFlagsExtended.withValue(Bitmask.toBase64(mask)));
        }
        if (pmAlgo != null) {
            // True is sent as 1 and false as 0. A null flag leaves the tag out.
            message.add(FixTags.orderExtraAttributes.withValue(pmAlgo ? 1L : 0L));
        }
        return message;
    }
}
