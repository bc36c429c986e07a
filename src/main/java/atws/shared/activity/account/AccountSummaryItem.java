/*
 * Adapts an AccountDataLogic controller to the table model. Each getter and setter forwards to
 * that controller, which is built with this object as its view, while the superclass gets a
 * balance-type data store. onShow refreshes the controller and then selects its current type
 * again. onHide lets the superclass hide before the controller unsubscribes, so showing again
 * needs a new onShow.
 */
package atws.shared.activity.account;

import app.StringVector;
import app.allocation.AllocationAccounts;
import app.accountdata.AccountDataLogic;
import app.accountdata.AccountDataView;
import app.accountdata.AccountType;
import app.rows.RowModel;
import app.rows.RowProvider;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;

import java.util.List;

public class AccountSummaryItem extends ProxyTableModel implements AccountDataView {

    /**
     * Bound to this object as its AccountDataView; the true flag is passed through unchanged.
     */
    private final AccountDataLogic dataController = new AccountDataLogic(this, true);

    public StringVector getAccountSummary() {
        return dataController.getHeaders();
    }

    public List<AllocationAccounts.AllocationAccount> getPositionList() {
        return dataController.getItems();
    }

    public String getAccountId() {
        return dataController.getTitle();
    }

    /**
     * The period is an index into the header list from getAccountSummary; AccountTableAdapter
     * passes the value list's selected index here.
     */
    public void setPeriod(int period) {
        dataController.selectIndex(period);
    }

    public AccountType getDataType() {
        return dataController.getSelectedType();
    }

    public int getPeriod() {
        return dataController.getSelectedIndex();
    }

    public void addListener(AccountDataLogic.AccountListener listener) {
        dataController.addListener(listener);
    }

    public void removeListener(AccountDataLogic.AccountListener listener) {
        dataController.removeListener(listener);
    }

    public AccountSummaryItem(BoundTableAdapter viewModel) {
        super(viewModel, new AccountDataLogic.AccountDataStore(AccountType.BALANCE_TYPE));
    }

    @Override
    public void showError(String error) {

    }

    @Override
    public RowModel getPresenter() {
        return this;
    }

    @Override
    public RowProvider getScreen() {
        return super.getProvider();
    }

    @Override
    public void onShow() {
        dataController.refresh();
        // Selects again the type the controller already holds, so that selection is applied once
        // more after the refresh.
        setDataType(dataController.getSelectedType());
    }

    @Override
    public void onHide() {
        super.onHide();
        dataController.unsubscribe();
    }

    public void setDataType(AccountType type) {
        dataController.select(type);
    }
}
