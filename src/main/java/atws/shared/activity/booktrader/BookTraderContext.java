package atws.shared.activity.booktrader;

import atws.shared.activity.base.StatefulActivityBinder;

/**
 * Shared state for a book-trader row; an order id of 0 is what BookTraderRow.clear stores.
 */
public interface BookTraderContext {
    long getOrderId();

    void setOrderId(long orderIdValue);

    StatefulActivityBinder.FullScreenProgressState getDetails();

    StatefulActivityBinder.MessageState getPriceHolder();

    Runnable getRefreshTask();

    IntentHost getHost2();

    BookTraderStateManager.OrderConfirmTask getOrderPreview();

    /**
     * The ladder's table model.
     */
    BookTraderRow getTableModel();

    StatefulActivityBinder<?> getPriceLadder();
}
