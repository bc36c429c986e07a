/*
 * Builds the "SU" request from a summary key and an account's allocation id, writing the account
 * first and then the key.
 */
package portfolio;

import app.allocation.Account;
import messages.Message2;
import messages.core.FixTags;

/**
 * Requests one summary (its key names which) of an account.
 */
public class SummaryRequest extends Message2 {
    private final String key;
    private final String accountId;

    private SummaryRequest(String key, String accountId) {
        super("SU");
        this.key = key;
        this.accountId = accountId;
    }

    /**
     * Only the allocation id is taken from the Account, so a null account fails here, in create,
     * rather than when the body is written.
     */
    public static SummaryRequest create(String key, Account account) {
        SummaryRequest request = new SummaryRequest(key, account.getAllocId());
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountId);
        FixTags.customStringKey.appendString(msg, key);
    }
}
