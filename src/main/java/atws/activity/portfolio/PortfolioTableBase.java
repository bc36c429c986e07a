package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.ui.table.TableView;

import app.rows.RowModel;

/**
 * Table model that forwards lifecycle and selection calls to a PortfolioBaseLogic; the presenter
 * must be set before onShow, onHide or setItemEnabled run, or those calls throw.
 */
public abstract class PortfolioTableBase extends PortfolioTableModel implements data.table.model.PortfolioModel {

    private atws.shared.portfolio.PortfolioBaseLogic presenter;

    protected atws.shared.portfolio.PortfolioBaseLogic getPresenter() {
        return presenter;
    }

    protected void setPresenter(atws.shared.portfolio.PortfolioBaseLogic presenter) {
        this.presenter = presenter;
    }

    public PortfolioTableBase(TableView tableView) {
        super(tableView);
    }

    @Override public void setColumnsVisible(boolean b) {
        PortfolioTableAdapter adapter = (PortfolioTableAdapter) getListener();
        if (adapter != null) {
            adapter.setColumnsVisible(b);
        }
    }

    /** The portfolio tells whether its data is loaded; once it is, the table shows all rows. */
    @Override public void setLive(boolean live) {
        if (live) {
            onDataLoaded();
        }
    }

    @Override public RowModel getTable() {
        return this;
    }

    /** The row that matched the symbol search is scrolled to and selected. */
    @Override public void selectMatch(String searchText, int index) {
        TableView view = getListener();
        if (view != null) {
            view.scrollToRow(index);
            view.selectRow(index);
        }
    }

    /** The search was dropped: the rows are shown again without a selected match. */
    @Override public void clearSelection() {
        TableView view = getListener();
        if (view != null) {
            view.refreshTable();
        }
    }

    public void setItemEnabled(int position, boolean b) {
        presenter.setSelectedIndex(position, b);
    }

    @Override
    public void onShow() {
        presenter.subscribeAll();
    }

    @Override
    public void onHide() {
        // The superclass is told about the hide first, then all subscriptions are dropped.
        super.onHide();
        presenter.unsubscribeAll();
    }

    /**
     * Subscribing here only re-applies the current columns through the presenter.
     */
    @Override public void subscribeModel() {
        getPresenter().onColumnsChanged();
    }

    /** The rows are dropped and the portfolio is subscribed again, so it loads anew. */
    public void reloadData() {
        clear();
        getPresenter().unsubscribeAll();
        getPresenter().subscribeAll();
    }

    @Override public void onReset()     {
        BaseActivity.handleReset();
    }

    @Override
    public RowModel getRowModel() {
        return this;
    }
}
