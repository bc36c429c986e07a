/*
 * Builds a "k" request for one execution id and trade time, with a flag bitmask derived from Flags
 * and sent Base64-encoded; it declares a body and routes encrypt to buildSummary.
 */
package app.execution;

import marketdata.Bitmask;
import marketdata.Flags;

import messages.Message2;
import messages.core.FixTags;

public class ExecutionRequest extends Message2 {

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public String encrypt(String value) {
        return buildSummary(value);
    }

    public ExecutionRequest() {
        super("k");
    }

    public static Message2 create(String executionId, String time, Flags flags) {
        ExecutionRequest request = new ExecutionRequest();
        request.assignId();
        request.add(FixTags.executionId.withValue(executionId));
        // Flags are converted to a Bitmask first because the message field carries the Base64 form
        // of that mask.
        Bitmask bitmask = Bitmask.fromFlags(flags);
        request.add(FixTags.dataFlagsExtended.withValue(Bitmask.toBase64(bitmask)));
        request.add(FixTags.tradeTime.withValue(time));
        return request;
    }


}
