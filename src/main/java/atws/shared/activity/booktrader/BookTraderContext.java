package atws.shared.activity.booktrader;

import atws.shared.activity.base.StatefulActivityBinder;

/**
 * Shared state for a book-trader row; a last touch time of 0 is what BookTraderRow.clear stores.
 */
public interface BookTraderContext {
    long getLastTouchTime();

    void setLastTouchTime(long millis);

    StatefulActivityBinder.FullScreenProgressState getDetails();

    StatefulActivityBinder.MessageState getPriceHolder();

    Runnable getRefreshTask();

    IntentHost getIntentHost();

    BookTraderStateManager.OrderConfirmTask getOrderPreview();

    /**
     * The ladder's table model.
     */
    BookTraderRow getTableModel();

    StatefulActivityBinder<?> getPriceLadder();
}
