/*
 * Stores recently visited entries keyed by conidex in the "atwsRecentVisited" database, version 1.
 * The trim cap and the search limit are both 12. The column names "conidex" and "date" match the
 * keys that RecentVisitedItem.toContentValues writes.
 */
package atws.shared.recent.visited;

import android.content.Context;

import atws.shared.recent.RecentItem;
import atws.shared.recent.RecentItemCache;

import java.util.ArrayList;

public class RecentVisitedCache extends RecentItemCache {
    public RecentVisitedCache(Context context) {
        super(context, "atwsRecentVisited", 1);
    }

    @Override
    protected String getTableName() {
        return "recentVisited";
    }

    @Override
    protected String getKeyIndexName() {
        return "conidexIndex";
    }

    @Override
    protected String getDateIndexName() {
        return "dateIndex";
    }

    @Override
    protected String getKeyColumn() {
        return "conidex";
    }

    @Override
    protected String getDateColumn() {
        return "date";
    }

    @Override
    protected int getMaxEntries() {
        return 12;
    }

    @Override
    protected int getSearchLimit() {
        return 12;
    }

    /**
     * Overridable factory behind createItem that returns the concrete RecentVisitedItem type.
     */
    protected RecentVisitedItem newItem(String key, long date) {
        return new RecentVisitedItem(key, date);
    }

    @Override
    protected RecentItem createItem(String key, long date) {
        return newItem(key, date);
    }

    public ArrayList<RecentVisitedItem> getAll() {
        // An empty prefix becomes LIKE '%', which matches every key, so this returns up to 12
        // entries, newest first. Because the superclass is raw, the list assignment is unchecked.
        return search("");
    }
}
