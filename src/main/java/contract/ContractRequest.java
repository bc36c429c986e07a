/*
 * Builds a "bo" request with a fresh id from assignId, adding the symbol as a bondIssuer field
 * only when it is non-empty; for a null or empty symbol the request goes without that field.
 */
package contract;

import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;

public class ContractRequest extends Message2 {

    public ContractRequest() {
        super("bo");
    }

    public static ContractRequest parse(String symbol) {
        ContractRequest r = new ContractRequest();
        r.assignId();
        if (LogUtils.isNotEmpty(symbol)) {
            r.addField(FixTags.bondIssuer.createField(symbol));
        }
        return r;
    }
}
