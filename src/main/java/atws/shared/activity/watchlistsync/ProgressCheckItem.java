/*
 * Check list entry for one watchlist that also carries an optional progress pair, current of
 * total, which SyncCheckList adds to the row label when current is set. Selection and completion
 * both read the inherited checked flag.
 */
package atws.shared.activity.watchlistsync;

import atws.shared.persistent.WatchlistPersistentItem;

public class ProgressCheckItem extends CheckList.CheckListItem<WatchlistPersistentItem> {
    /**
     * While null, SyncCheckList shows the bare watchlist name for this item.
     */
    private Integer current;
    private Integer total;

    public Integer getCurrent() {
        return current;
    }

    public Integer getTotal() {
        return total;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public ProgressCheckItem(WatchlistPersistentItem value, boolean checked, boolean locked) {
        super(value, checked, locked);
    }

    public WatchlistPersistentItem getWatchlist() {
        return getValue();
    }

    public boolean isSelected() {
        return isChecked();
    }

    /**
     * An item counts as complete once the user has selected it.
     */
    public boolean isComplete() {
        return isChecked();
    }
}
