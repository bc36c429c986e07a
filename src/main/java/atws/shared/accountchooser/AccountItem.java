/*
 * Builds one account row of the account chooser tree. At construction the row works out whether it
 * can expand and fills in its children. Under group headers, a tradable account with a selected
 * sub-account lists its sub-accounts, or a fetch placeholder if they are not loaded yet. In an
 * order-placing context, a pinned account lists its pinned accounts. Children are further
 * AccountItem rows built recursively through addFilteredChildren, one level deeper.
 */
package atws.shared.accountchooser;

import app.allocation.Account;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class AccountItem extends ChooserItem {
    private final Account account;

    public Account getAccount() {
        return account;
    }

    public AccountItem(Account account, String filterText, int level, DisplayMode displayMode, List<String> selectedAccountKeys) {
        // The checks are repeated here and below because the superclass call must come first. An
        // item is expandable when either kind of child applies.
        super(hasMatchingParent(account, displayMode, selectedAccountKeys) || hasMatchingChild(account, displayMode, selectedAccountKeys), level, displayMode);
        this.account = account;

        if (hasMatchingParent(account, displayMode, selectedAccountKeys)) {
            // Tracked accounts already have their sub-accounts, so these are listed. Untracked
            // accounts with an allocation get a single fetching row instead.
            if (account.isTracked()) {
                addFilteredChildren(filterByName(account.getSubAccounts(), selectedAccountKeys), filterText, level + 1, selectedAccountKeys);
            } else {
                if (account.hasAllocation()) {
                    addFetchItem(account, level + 1);
                }
            }
        }

        // addFilteredChildren clears the list first, so when both conditions hold, the pinned
        // accounts replace the sub-account rows added above.
        if (hasMatchingChild(account, displayMode, selectedAccountKeys)) {
            addFilteredChildren(filterByName(account.getPinnedAccounts(), selectedAccountKeys), filterText, level + 1, selectedAccountKeys);
        }
    }

    private static boolean hasMatchingChild(Account account, DisplayMode displayMode, List<String> selectedAccountKeys) {
        return displayMode.isOrderPlaceContext() && account.isPinned() && containsAnyName(account.getPinnedAccounts(), selectedAccountKeys);
    }

    private static boolean hasMatchingParent(Account account, DisplayMode displayMode, List<String> selectedAccountKeys) {
        return displayMode.showsGroupHeaders() && account.isTradable() && containsAnyName(account.getSubAccounts(), selectedAccountKeys);
    }

    /**
     * An empty key list counts as a match for every account. Otherwise at least one account's
     * display key must appear in the list.
     */
    private static boolean containsAnyName(List<Account> accounts, List<String> names) {
        if (!LogUtils.isEmptyCollection(names)) {
            for (Account account : accounts) {
                if (names.contains(account.getDisplayKey())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * With no keys, returns the input list itself. Otherwise it returns only accounts whose
     * display key is listed; for example, keys ["U1"] over [U1, U2] give [U1].
     */
    private static List<Account> filterByName(List<Account> accounts, List<String> names) {
        if (!LogUtils.isEmptyCollection(names)) {
            List<Account> result = new ArrayList<Account>(1);
            for (Account account : accounts) {
                if (names.contains(account.getDisplayKey())) {
                    result.add(account);
                }
            }
            accounts = result;
        }
        return accounts;
    }

    /**
     * The all-accounts entry shows a localized label unless trading is read-only, in which case it
     * shows its own display name.
     */
    @Override
    public String toString() {
        return !TradingControl.getInstance().getReadOnlyState().isReadOnly() && account.isAllAccounts() ? ResourceLookup.getString(AppResources.StringRes.ALL_ACCOUNTS) : account.getDisplayName();
    }

    @Override
    public ItemType  getType() {
        return isExpandable() ? ItemType.EXPANDABLE : ItemType.CHILD;
    }

    @Override
    public String getKey() {
        return account.getDisplayKey();
    }
}
