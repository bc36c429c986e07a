/*
 * Stores recent symbol searches in the "atwsRecentSearch" database, version 1. The column names
 * "symbol" and "date" match the keys that RecentSearchItem.toContentValues writes. The row cap for
 * trimming is 100 and each search returns up to 10 symbols. Raising the version wipes the stored
 * history on upgrade.
 */
package atws.shared.recent.search;

import android.content.Context;

import atws.shared.recent.RecentItem;
import atws.shared.recent.RecentItemCache;

public class RecentSearchCache extends RecentItemCache {
    public RecentSearchCache(Context context) {
        super(context, "atwsRecentSearch", 1);
    }

    @Override
    protected String getTableName() {
        return "recentSearch";
    }

    @Override
    protected String getKeyIndexName() {
        return "symbolIndex";
    }

    @Override
    protected String getDateIndexName() {
        return "dateIndex";
    }

    @Override
    protected String getKeyColumn() {
        return "symbol";
    }

    @Override
    protected String getDateColumn() {
        return "date";
    }

    @Override
    protected int getMaxEntries() {
        return 100;
    }

    @Override
    protected int getSearchLimit() {
        return 10;
    }

    /**
     * Overridable factory behind createItem that returns the concrete RecentSearchItem type.
     */
    protected RecentSearchItem newItem(String key, long date) {
        return new RecentSearchItem(key, date);
    }

    @Override
    protected RecentItem createItem(String key, long date) {
        return newItem(key, date);
    }
}
