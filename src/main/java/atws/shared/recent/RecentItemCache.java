/*
 * Keeps a SQLite history of string keys with timestamps, one table per subclass; each subclass
 * supplies the names, limits and item factory. save inserts a new key or overwrites its existing
 * row. search returns keys newest first, optionally by prefix, and trim works toward the row cap.
 * Rows are written straight from toContentValues, so its keys must equal the subclass's key and
 * date column names. Moving to a new version wipes the table and its history.
 */
package atws.shared.recent;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.LogUtils;

import java.util.ArrayList;

public abstract class RecentItemCache<R extends RecentItem> extends SQLiteOpenHelper {

    private final String databaseName;

    /**
     * The database name serves both as the file name and in the upgrade log message.
     */
    protected RecentItemCache(Context context, final String database, int version) {
        super(context, database, null, version);
        databaseName = database;
    }

    protected abstract R createItem(String key, long date);

    protected abstract String getTableName();

    protected abstract String getKeyIndexName();

    protected abstract String getDateIndexName();

    protected abstract String getKeyColumn();

    protected abstract String getDateColumn();

    protected abstract int getMaxEntries();

    protected abstract int getSearchLimit();

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // The key column is indexed for lookups by key, and the date column for ordering and
        // trimming.
        database.execSQL(
            "CREATE TABLE " + getTableName() + " (" +
                getKeyColumn() + " TEXT NOT NULL," +
                getDateColumn() + " INTEGER NOT NULL" +
                ")"
        );
        database.execSQL(
            "CREATE INDEX " + getKeyIndexName() + " " +
                "ON " + getTableName() + " (" + getKeyColumn() + ")"
        );
        database.execSQL(
            "CREATE INDEX " + getDateIndexName() + " " +
                "ON " + getTableName() + " (" + getDateColumn() + ")"
        );
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        LogUtils.logMessage(databaseName + " is upgraded.");
        // Dropping the table drops its indexes too, so onCreate can create them again without a
        // name clash.
        database.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(database);
    }

    public void save(final R item) {
        final SQLiteDatabase database = getWritableDatabase();
        // For an existing key the whole row is updated, including the date, which moves the item
        // to the top of search results. A new key is inserted, and insertOrThrow throws
        // SQLException if the insert fails.
        final String[] params = {item.getKey()};
        final Cursor aggregatedItem = database.query(
            getTableName(), new String[]{getKeyColumn()},
            getKeyColumn() + " = ?",
            params, null, null, null, "1"
        );
        if (aggregatedItem.getCount() > 0) {
            aggregatedItem.close();
            database.update(getTableName(), item.toContentValues(), getKeyColumn() + " = ?", params);
        } else {
            aggregatedItem.close();
            database.insertOrThrow(getTableName(), null, item.toContentValues());
        }
    }

    /**
     * Ends the transaction open on the cache's database, if there is one.
     */
    public void endTransaction() {
        final SQLiteDatabase database = getReadableDatabase();
        if (database.inTransaction()) {
            database.endTransaction();
        }
    }

    public ArrayList<R> search(final String searchText) {
        // A null searchText removes the filter. Otherwise LIKE matches keys that start with it, so
        // "IB" matches "IBM". A % or _ in the text acts as a wildcard, and SQLite's LIKE ignores
        // ASCII case.
        final Cursor searchHistory = getReadableDatabase().query(
            getTableName(),
            new String[]{getKeyColumn()},
            null == searchText ? null : getKeyColumn() + " LIKE ?",
            null == searchText ? null : new String[]{searchText + "%"},
            null,
            null,
            getDateColumn() + " DESC",
            Integer.toString(getSearchLimit())
        );

        final ArrayList<R> items;
        try {
            items = new ArrayList<>(getSearchLimit());

            while (searchHistory.moveToNext()) {
                final String text = searchHistory.getString(0);
                // Only the key column is read, so every returned item has date -1.
                items.add(createItem(text, -1));
            }
        } finally {
            // The cursor is closed in finally even if createItem throws.
            searchHistory.close();
        }

        return items;
    }

    public void trim() {
        final SQLiteDatabase database = getWritableDatabase();
        final long totalItems = DatabaseUtils.queryNumEntries(database, getTableName());
        // Counts the surplus rows: 105 rows with a maximum of 100 give 5, while 100 rows or fewer
        // delete nothing.
        final long trimSize = totalItems - getMaxEntries();

        if (trimSize > 0) {
            final Cursor trimSizeCursor = database.query(
                getTableName(),
                new String[]{getDateColumn()}, null, null, null, null,
                getDateColumn() + " ASC", Long.toString(trimSize)
            );

            if (trimSizeCursor.moveToNext()) {
                final String date = Long.toString(trimSizeCursor.getLong(0));
                trimSizeCursor.close();
                database.delete(getTableName(), getDateColumn() + " <= ?", new String[]{date});
            } else {
                LogUtils.logFailure("Couldn't maintain Recent Search database.");
                trimSizeCursor.close();
            }
        }
    }

}
