/*
 * Builds an "AP" message: create gives it an id, then adds a contract field and a
 * requested-account field, with null as the account value when no account is given.
 */
package app.order;

import app.allocation.Account;
import messages.Message2;
import messages.core.FixTags;

public class AccountRequest extends Message2 {

    public AccountRequest() {
        super("AP");
    }

    public static AccountRequest create(final String contract, Account account) {
        final AccountRequest message = new AccountRequest();
        message.assignId();
        message.addField(FixTags.conidex.parseBoolean(contract));
        message.addField(FixTags.requestedAcct.parseBoolean(account != null? account.getDisplayKey() : null));
        return message;
    }

}
