/*
 * Builds the "h" message for one contract's info. appendBody writes the key, the sub type "I", and
 * then the security type and exchange when they are given.
 */
package contract;

import app.LogUtils;
import messages.Message2;
import messages.core.FixTags;

/**
 * Asks for the security type and underlying of one contract.
 */
public class ContractInfoRequest extends Message2 {
    private final String conidex;
    private final SecType secType;
    private final String exchange;

    /**
     * Private, so every request goes through create and carries an id.
     */
    private ContractInfoRequest(String conidex, SecType secType, String exchange) {
        super("h");
        this.conidex = conidex;
        this.secType = secType;
        this.exchange = exchange;
    }

    public static ContractInfoRequest create(String conidex, SecType secType, String exchange) {
        ContractInfoRequest request = new ContractInfoRequest(conidex, secType, exchange);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.append(msg, conidex);
        FixTags.subType.append(msg, "I");
        // Written only when set and known to SecType; otherwise the tag is left out.
        if (secType != null && SecType.isKnown(secType)) {
            FixTags.secType.append(msg, secType.getCode());
        }
        // A null or empty exchange adds no tag.
        if (LogUtils.isNotEmpty(exchange)) {
            FixTags.exchange.append(msg, exchange);
        }
    }
}
