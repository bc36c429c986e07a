package accounts;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks the server to make the given account the selected one for the session.
 */
public class AccountChangeRequest extends Message2 {
    private final String accountId;

    private AccountChangeRequest(String accountId) {
        super("U");
        this.accountId = accountId;
    }

    public static AccountChangeRequest create(String accountId) {
        AccountChangeRequest request = new AccountChangeRequest(accountId);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountId);
    }
}
