package atws.activity.quotes.edit;

import app.LogUtils;
import app.rows.BaseRow;

import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.persistent.WatchlistPersistentItem;

/**
 * Row of the watchlist tab editor: one watchlist and whether it is checked for deletion. Every
 * tab may be deleted.
 */
public class QuoteTabRow extends BaseRow implements ScannerListItem {

    private final WatchlistPersistentItem watchlistItem;
    private boolean deleteChecked;

    public QuoteTabRow(WatchlistPersistentItem watchlistItem, boolean deleteChecked) {
        this.watchlistItem = watchlistItem;
        this.deleteChecked = deleteChecked;
    }

    public WatchlistPersistentItem getWatchlistItem() {
        return watchlistItem;
    }

    /**
     * The alias when there is one, else the watchlist name; a row without a watchlist shows "*".
     */
    @Override
    public String getName() {
        if (watchlistItem == null) {
            return "*";
        }
        String alias = watchlistItem.getId();
        return LogUtils.isNotEmptyText(alias) ? alias : watchlistItem.getName();
    }

    @Override
    public boolean isDeleteChecked() {
        return deleteChecked;
    }

    @Override
    public boolean isDeleteAllowed() {
        return true;
    }

    @Override
    public void setDeleteChecked(boolean val) {
        deleteChecked = val;
    }

    @Override
    public String toString() {
        return "QuoteTabRow[" + getName() + "]";
    }
}
