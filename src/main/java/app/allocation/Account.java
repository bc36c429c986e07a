/*
 * Holds one account or account group for allocation code. The alias, group and allocation id are
 * fixed at construction, while the pending flag, allocation properties and allocation type are set
 * afterwards. The identity keys getId, id, getCode and getDisplayKey all resolve to the allocation
 * id when it is not empty, and to the alias otherwise. Tracking, tradability, sub-accounts and
 * pinned accounts are not stored here: each call asks the allocation holder of the TradingControl
 * singleton, and answers false or an empty list when there is no holder. The static ALL
 * placeholder stands for every account.
 */
package app.allocation;

import app.LogUtils;
import app.i18n.AppStrings;
import pricing.TradingControl;

import java.util.Collections;
import java.util.List;

/**
 * Represents account or group of accounts.
 */
public class Account {

    // This dummy account represents all accounts.
    public static final Account ALL = new Account(
            "<" + AppStrings.translate(AppStrings.SELECT_ACCOUNT).toUpperCase() + ">",
            String.valueOf(Integer.MAX_VALUE));

    private final String alias;
    private final String allocId;
    private final String group;
    private boolean pending;
    private AllocationProperties allocation;
    /**
     * Starts as UNKNOWN, so toString can read its code before any setType call.
     */
    private AllocationDetailsHolder.AllocationType type = AllocationDetailsHolder.AllocationType.UNKNOWN;

    /**
     * This form keeps alias and group apart, and getQualifiedName joins them with a slash when
     * they differ.
     */
    public Account(String alias, String group, String allocId) {
        this.alias = alias;
        this.group = group;
        this.allocId = allocId;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * An empty allocId falls back to the alias: allocId "" with alias "A1" gives "A1", while
     * allocId "7" gives "7".
     */
    public String getDisplayKey() {
        return !LogUtils.isEmpty(allocId) ? allocId : alias;
    }

    public String getGroup() {
        return group;
    }

    public boolean isPending() {
        return pending;
    }

    public String getAllocId() {
        return allocId;
    }

    public AllocationProperties getAllocation() {
        return allocation;
    }

    /**
     * Enabled unless the allocation properties received for the account say otherwise.
     */
    public boolean isEnabled() {
        return allocation == null || allocation.isEnabled();
    }

    public AllocationProperties getAllocationInfo() {
        return getAllocation();
    }

    /**
     * The key the account is identified by in requests: its allocation id, else its alias.
     */
    public String getId() {
        return getDisplayKey();
    }

    public String id() {
        return getId();
    }

    public String getCode() {
        return getDisplayKey();
    }

    /**
     * True for no account or the placeholder standing for all accounts, i.e. when no real
     * account is chosen.
     */
    public static boolean isUndefined(Account account) {
        return account == null || isAllAccount(account);
    }

    public static boolean isUnset(Account account) {
        return isUndefined(account);
    }

    public AllocationDetailsHolder.AllocationType getType() {
        return type;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setAllocation(AllocationProperties allocation) {
        this.allocation = allocation;
    }

    public void setType(AllocationDetailsHolder.AllocationType type) {
        this.type = type;
    }

    /**
     * Uses the alias as the group too, so getQualifiedName returns just the alias; ALL is built
     * this way.
     */
    public Account(String alias, String allocId) {
        this(alias, alias, allocId);
    }

    /**
     * True only for an account typed GROUP whose group matches "ALL" under equalsIgnoreEmpty, and
     * getDisplayName then shows the translated all-accounts text instead of the group.
     */
    public boolean isAllGroup() {
        return type == AllocationDetailsHolder.AllocationType.GROUP && isAllAccounts();
    }

    public boolean isAllAccounts() {
        return LogUtils.equalsIgnoreEmpty(group, "ALL");
    }

    /**
     * Goes through the equals rules below, so the account's alias must match the placeholder's
     * alias.
     */
    public static boolean isAllAccount(Account account) {
        return account != null && LogUtils.equalsNullSafe(account, Account.ALL);
    }

    public String getDisplayName() {
        return isAllGroup() ? AppStrings.translate(AppStrings.ALL_ACCOUNTS) : getGroup();
    }

    /**
     * Two accounts are equal if both alias and allocId are equal.
     *
     * If allocId is null - the allocId check is ignored.
     */
    @Override
    public boolean equals(final Object o) {
        boolean equals = false;
        if (this == o) {
            equals = true;
        } else if (o != null && getClass() == o.getClass()) {
            final Account a = (Account) o;
            // Only this side's allocId being null skips the id check, so a.equals(b) and
            // b.equals(a) can differ when just one of them has an allocId.
            equals = (allocId == null || LogUtils.equalsNullSafe(allocId, a.allocId)) && LogUtils.equalsNullSafe(alias, a.alias);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashing on the alias alone keeps equal accounts in the same bucket even when equals
        // skipped the allocId check.
        return alias.hashCode();
    }

    @Override
    public String toString() {
        // For alias "A1", group "G", pending, allocId "7", the result is "Account[A1/G, PENDING,
        // alloc ID=7," followed by the type code and "]".
        return "Account[" + getQualifiedName() + (isPending() ? ", PENDING" : "") +
                (allocId != null ? (", alloc ID=" + allocId) : "") + "," + String.valueOf(type.getCode()) + ']';
    }

    /**
     * Alias/Group, or just the group when both names are the same.
     */
    public String getQualifiedName() {
        // Alias "A1" with group "G" gives "A1/G", while alias "G" with group "G" gives just "G".
        return alias.equals(group) ? group : (alias + '/' + group);
    }

    public boolean hasAllocation() {
        // An allocation counts only when it is present and percentage based; isTradable accepts
        // this as an alternative to being tracked.
        return allocation != null && allocation.isPercentage();
    }

    public boolean isTradable() {
        // A read-only state blocks trading whatever the tracking or allocation is.
        return !TradingControl.getInstance().getReadOnlyState().isReadOnly()  && ( isTracked() || hasAllocation());
    }

    public boolean isTracked() {
        // Looked up on each call, so the result follows the holder's current data; with no holder
        // the account is untracked.
        AllocationDataHolder allocationHolder = TradingControl.getInstance().getAllocationHolder();
        return allocationHolder != null && allocationHolder.hasAccount(this);
    }

    public List<Account> getSubAccounts() {
        AllocationDataHolder allocationHolder = TradingControl.getInstance().getAllocationHolder();
        return allocationHolder != null ? allocationHolder.getAccountChildren(this) : Collections.<Account>emptyList();
    }

    public boolean isPinned() {
        AllocationDataHolder allocationHolder = TradingControl.getInstance().getAllocationHolder();
        return allocationHolder != null && allocationHolder.hasModel(this);
    }

    public List<Account> getPinnedAccounts() {
        AllocationDataHolder allocationHolder = TradingControl.getInstance().getAllocationHolder();
        return allocationHolder != null ? allocationHolder.getModelChildren(this) : Collections.<Account>emptyList();
    }
}
