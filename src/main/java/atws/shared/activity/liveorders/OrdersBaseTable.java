/*
 * Turns order report records into LiveOrder rows and keeps a loading flag in step with show and
 * hide. onShow sets the flag, reloadOrders refreshes the OrdersLogic model and clears it, and
 * onHide clears the model's account before the base hide. setAccount passes the account to the
 * model and then calls onShow, so changing the account marks the table as loading again.
 */
package atws.shared.activity.liveorders;

import app.allocation.Account;
import app.BaseDataRecord;
import app.orders.ListItem;
import app.orders.OrdersLogic;
import app.rows.Row;
import app.order.OrderReport;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;

public class OrdersBaseTable<T extends OrdersLogic> extends OrderRowBase<T> {
    /**
     * True from onShow until reloadOrders or onHide; read through isLoading.
     */
    private boolean loading = false;

    @Override
    public Row createItem(BaseDataRecord record, Row row) {
        return buildItem(record, row);
    }

    public boolean isLoading() {
        return loading;
    }

    public ListItem buildItem(BaseDataRecord record, Row row) {
        // The record must be an OrderReport and the row a ListItem; any other type fails the cast
        // with a ClassCastException.
        return new LiveOrder((OrderReport) record, (ListItem) row);
    }

    @Override
    public void showError(String message) {
    }

    protected long getRefreshPeriod() {
        return 3935L;
    }

    protected String getFilterText() {
        return null;
    }

    public void reloadOrders() {
        ((OrdersLogic) getModel()).refresh();
        loading = false;
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.NO_ITEMS_TO_DISPLAY);
    }

    public void setAccount(Account account) {
        ((OrdersLogic) getModel()).setAccount(account);
        onShow();
    }

    @Override
    public void onShow() {
        super.onShow();
        loading = true;
    }

    @Override
    public void onHide() {
        ((OrdersLogic) getModel()).setAccount((Account) null);
        super.onHide();
        loading = false;
    }
}
