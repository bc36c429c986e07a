/*
 * Placeholder row shown under an account while its data is fetched. It is never expandable, and
 * its key is its localized label, so any two such rows compare equal.
 */
package atws.shared.accountchooser;

import app.allocation.Account;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

public class FetchingItem extends ChooserItem {
    public Account getAccount() {
        return account;
    }

    private final Account account;

    public FetchingItem(Account account, int level, DisplayMode displayMode) {
        super(false, level, displayMode);
        this.account = account;
    }

    @Override
    public ItemType getType() {
        return ItemType.FETCH_DATA;
    }

    @Override
    public String getKey() {
        return toString();
    }

    @Override
    public String toString() {
        return ResourceLookup.getString(AppResources.StringRes.DROP_DOWN_FETCHING_DATA);
    }
}
