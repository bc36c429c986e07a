package app.allocation;

import accounts.AllocationListener;

/**
 * Follows the accounts of a screen: the selected account, a switch of the session's account and
 * the refresh of the account tree. Each callback is optional; a change of account is reported as
 * a switch and an allocation update as a refresh.
 */
public interface AccountRefreshListener extends AccountChangeListener, AllocationListener {

    default void onAccountSelected(Account account) {
    }

    @Override
    default void onAccountChanged(Account account) {
        onAccountSwitched(account);
    }

    default void onAccountSwitched(Account account) {
    }

    @Override
    default void onAllocationUpdated() {
        onRefresh();
    }

    default void onRefresh() {
    }
}
