package accounts;

import app.allocation.Account;

/**
 * Told when the selected account of the session changes.
 */
public interface AccountListener {
    void onAccountChanged(Account account);
}
