package accounts;

import app.allocation.Account;

/**
 * An account listener that is also told when the fields of a known account change.
 */
public interface AccountUpdateListener extends AccountListener {
    void onAccountUpdated(Account account);
}
