/*
 * Declares the operations shared by the app's persistent stores: loading and saving a string map,
 * a version number, a changed flag, watchlist items and a ready callback. The two default methods
 * only forward, so getAllWatchlists and saveWatchlists reach the same implementation as getItems
 * and saveItems.
 */
package atws.shared.persistent;

import app.quote.QuotePersistentItem;

import java.util.List;
import java.util.Map;

public interface CommonPersistentStorage {
    void flushChanges();

    void setVersion(int version);

    void runWhenReady(Runnable runnable);

    void saveItems(List<WatchlistPersistentItem> items, Runnable runnable);

    void save(Map<String, String> data);

    Map<String, String> load();

    QuotePersistentItem getSettingsFor(String fieldName);

    boolean isChanged();

    void clearState();

    List<WatchlistPersistentItem> getItems();

    boolean isEnabled();

    void markChanged();

    int getVersion();

    /** Same as getItems: every stored watchlist. */
    default List<WatchlistPersistentItem> getAllWatchlists() {
        return getItems();
    }

    /** Same as saveItems. */
    default void saveWatchlists(List<WatchlistPersistentItem> items, Runnable runnable) {
        saveItems(items, runnable);
    }
}
