/*
 * A recently visited entry made of a conidex key and a timestamp. The toContentValues keys must
 * match RecentVisitedCache's column names, and toString returns the conidex.
 */
package atws.shared.recent.visited;

import android.content.ContentValues;

import atws.shared.recent.RecentItem;

public class RecentVisitedItem implements RecentItem {
    private String conidex;
    private long date;

    @Override
    public String getKey() {
        return conidex;
    }

    public RecentVisitedItem(final String conidex, final long date) {
        this.conidex = conidex;
        // Entries rebuilt by a cache search carry date -1, because only the key column is read.
        this.date = date;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("conidex", conidex);
        values.put("date", date);
        return values;
    }

    @Override
    public String toString() {
        return conidex;
    }
}
