/*
 * Encodes both transfer actions in one "TF" message. forQuery and forCancel fill the fields for
 * their sub type and assign the id. appendBody writes the sub type and account, then whichever of
 * currency and transfer id is set.
 */
package portfolio;

import messages.Message2;
import messages.core.FixTags;

/**
 * A transfer request: sub type "Q" queries transfers, "C" cancels one.
 */
public class TransferRequest extends Message2 {
    private final String subType;
    private final String accountId;
    private final String currency;
    private final String transferId;

    /**
     * Private, so only the two factories decide which of currency and transfer id stays null.
     */
    private TransferRequest(String subType, String accountId, String currency, String transferId) {
        super("TF");
        this.subType = subType;
        this.accountId = accountId;
        this.currency = currency;
        this.transferId = transferId;
    }

    public static TransferRequest forQuery(TransferQuery query) {
        TransferRequest request = new TransferRequest("Q", query.accountId(), query.currency(), null);
        request.assignId();
        return request;
    }

    public static TransferRequest forCancel(TransferCancel cancel) {
        TransferRequest request = new TransferRequest("C", cancel.accountId(), null, cancel.transferId());
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.subType.appendString(msg, subType);
        FixTags.account.appendString(msg, accountId);
        // A query without a currency sends no currency field, which asks for all currencies; a
        // cancel never sets one.
        if (currency != null) {
            FixTags.currency.appendString(msg, currency);
        }
        if (transferId != null) {
            // The transfer id travels in the server id field.
            FixTags.serverId.appendString(msg, transferId);
        }
    }
}
