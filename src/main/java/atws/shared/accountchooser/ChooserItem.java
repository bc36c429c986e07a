/*
 * Base node of the account chooser tree. Each node carries its nesting level, the display mode and
 * an expanded flag, and holds a child list that subclasses fill. Subclasses supply the row type
 * and a key. Equality compares keys, and only between nodes of the same concrete class.
 */
package atws.shared.accountchooser;

import app.allocation.Account;

import app.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ChooserItem {
    private final List<ChooserItem> children = new ArrayList<ChooserItem>();
    /**
     * Only a view-state flag; children are built whether or not the node is expanded.
     */
    private boolean expanded = false;
    private final boolean expandable;
    private final int level;
    private final DisplayMode displayMode;

    public ChooserItem(boolean expandable, int level, DisplayMode displayMode) {
        this.expandable = expandable;
        this.level = level;
        this.displayMode = displayMode;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<ChooserItem> getChildren() {
        return children;
    }

    public int getLevel() {
        return level;
    }

    protected boolean isExpandable() {
        return expandable;
    }

    protected DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setExpanded(boolean value) {
        expanded = value;
    }

    /**
     * Replaces all children with accounts whose display name contains the filter text, ignoring
     * case; for example, "Ab" matches "Lab Fund". An empty filter keeps every account. The
     * original filter text is passed down unchanged, so deeper levels apply the same filter.
     */
    protected void addFilteredChildren(List<Account> accounts, String filterText, int level, List<String> selectedAccountKeys) {
        children.clear();
        String adjustedFilterText = !LogUtils.isEmptyText(filterText) ? filterText.toLowerCase() : filterText;

        for (Account account : accounts) {
            if (LogUtils.isEmptyText(filterText) || account.getDisplayName().toLowerCase().contains(adjustedFilterText)) {
                children.add(new AccountItem(account, filterText, level, displayMode, selectedAccountKeys));
            }
        }
    }

    /**
     * Replaces all children with a single placeholder row shown while the account's data is
     * loading.
     */
    protected void addFetchItem(Account account, int level) {
        children.clear();
        children.add(new FetchingItem(account, level, displayMode));
    }

    public enum ItemType {
        EXPANDABLE,
        CHILD,
        FETCH_DATA,
    }

    public abstract ItemType getType();

    public abstract String getKey();

    /**
     * Two items are equal when their keys match as LogUtils.equalsIgnoreEmpty judges, within the
     * same subclass; for example, an AccountItem never equals a FetchingItem.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        ChooserItem that = (ChooserItem) other;

        return LogUtils.equalsIgnoreEmpty(getKey(), that.getKey());
    }
}
