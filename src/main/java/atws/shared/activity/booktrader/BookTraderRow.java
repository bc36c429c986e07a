/*
 * Adapts BookTraderLogic to a table model. The logic built in the constructor gets this row as two
 * of its collaborators, and the row passes the logic's callbacks on to the shared
 * BookTraderContext. onShow starts the detail progress and loads the logic; onHide releases it.
 * Messages go to the price holder together with the context's refresh task, errors go to the order
 * preview for confirmation, and changed rows reach the adapter.
 */
package atws.shared.activity.booktrader;

import app.StringVector;
import app.feed.RowView;
import app.view.ZoneRow;
import app.view.ZoneView;
import atws.shared.ui.table.ProxyTableModel;

public class BookTraderRow extends ProxyTableModel implements ZoneView {

    public BookTraderLogic getScreen() {
        return screen;
    }

    private final BookTraderLogic screen;

    private final BookTraderContext context;

    public BookTraderRow(BookTraderContext context, String symbol, String bookTraderOrderKey) {
        super(null);
        this.context = context;
        this.screen = new BookTraderLogic(symbol, this, this, bookTraderOrderKey);
    }

    @Override
    public void notifyChanged(int[] rows) {
        // The listener is cast to BookTraderAdapter, and with no listener set the change is
        // dropped.
        BookTraderAdapter listener = (BookTraderAdapter) getListener();
        if (listener != null) {
            listener.notifyRowsChanged(rows);
        }
    }

    @Override
    public ZoneRow createRow(RowView view) {
        return new ZoneRow(view);
    }

    @Override
    public void clear() {
        // Clearing resets the last touch time to 0 rather than dropping the context.
        context.setLastTouchTime(0L);
    }

    @Override
    public void refresh() {
        updateOrder();
    }

    /**
     * The order data is there: the progress shown while it loaded is cleared (only if it is still
     * the current state).
     */
    private void updateOrder() {
        context.getDetails().hideProgress();
    }

    /**
     * Displays given message.
     */
    @Override
    public void showMessage(String info) {
        context.getPriceHolder().showMessage(info, context.getRefreshTask());
    }

    @Override
    public void showError(String errorText, StringVector errorIds) {
        context.getOrderPreview().confirmOrders(errorText, errorIds);
    }

    @Override
    public void onShow() {
        context.getDetails().start();
        screen.load();

        // If load finished at once, the progress started above is hidden now; otherwise a later
        // refresh hides it.
        if (screen.isLoaded()) {
            updateOrder();
        }
    }

    @Override
    public void onHide() {
        // The superclass hide runs before the logic is released.
        super.onHide();
        screen.release();
    }

    @Override
    public void onSelect(final int row) {
        // The result code is set in a posted runnable, so the intent host is read only when it
        // runs and may be null by then; the row index is used as the code.
        post(new Runnable() {
            @Override
            public void run() {
                IntentHost intentHost = context.getIntentHost();
                if (intentHost != null) {
                    intentHost.setResultCode(row);
                }
            }
        });
    }
}
