/*
 * A recent search entry made of a symbol and a timestamp. The toContentValues keys must match
 * RecentSearchCache's column names. toString returns the symbol, so the item displays as its key.
 */
package atws.shared.recent.search;

import android.content.ContentValues;

import atws.shared.recent.RecentItem;

public class RecentSearchItem implements RecentItem {
    private String symbol;
    private long date;

    @Override
    public String getKey() {
        return symbol;
    }

    public RecentSearchItem(final String symbol, final long date) {
        this.symbol = symbol;
        this.date = date;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("symbol", symbol);
        values.put("date", date);
        return values;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
