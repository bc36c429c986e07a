package atws.shared.activity.optionchain;

import pricing.MarketRecord;

/**
 * The view side of one option chain page: it owns the chain lists, follows their scrolling and
 * requests market data for the rows on screen.
 */
public interface TouchHandler {

    void startScrollListening();

    void stopScrollListening();

    void refresh();

    /**
     * Requests data for the displayed rows a little later, so that fast scrolling does not flood requests.
     */
    void scheduleScrollUpdate();

    void cancelPendingRequests();

    void setActive(boolean active);

    void release();

    void notifyAdapters();

    void clearAdapters();

    void ensureReady();

    void onDataUpdated(MarketRecord record);

    /**
     * Drops the requests still pending for the rows and asks again for the rows on screen.
     */
    default void reset() {
        cancelPendingRequests();
        scheduleScrollUpdate();
    }

    /**
     * Subscribes the rows now on screen once scrolling settles.
     */
    default void subscribeDisplayedRowsDelayed() {
        scheduleScrollUpdate();
    }
}
