package watchlist;

import app.quote.QuotePersistentItem;

import java.util.List;

/** Item sent with a watchlist request. */
public interface WatchlistItem
{
    /**
     * Reports whether this item is enabled.
     */
    boolean isEnabled();

    String getId();
    String getHash();
    String getName();


    /**
     * Only save requests read these entries, turning them into the JSON payload.
     */
    List<QuotePersistentItem> getEntries();
}
