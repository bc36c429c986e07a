package accounts;

import app.allocation.AllocationAccounts;

/**
 * Receives the account data rows of one account, or the reason they could not be loaded.
 */
public interface AccountDataCallback {
    void onSuccess(AllocationAccounts response);

    void onFailure(String message);
}
