/*
 * Builds the account data message of type "UA": create assigns the message id, and appendBody
 * writes the account id and then the key as the subtype tag.
 */
package accounts;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests one kind of account data (the key names the kind) for one account.
 */
public class AccountDataRequest extends Message2 {
    private final String accountId;
    private final String key;

    private AccountDataRequest(String accountId, String key) {
        super("UA");
        this.accountId = accountId;
        this.key = key;
    }

    public static AccountDataRequest create(String accountId, String key) {
        // The constructor is private, so every instance passes through create and gets its id.
        AccountDataRequest request = new AccountDataRequest(accountId, key);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountId);
        FixTags.subType.appendString(msg, key);
    }
}
