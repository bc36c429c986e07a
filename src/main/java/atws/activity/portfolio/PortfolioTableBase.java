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
        PortfolioTableAdapter adapter = (PortfolioTableAdapter) getAdapter();
        if (adapter != null) {
            adapter.setColumnsVisible(b);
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

    public void reloadData() {
        getPresenter().clearAndReload();
    }

    @Override public void onReset()     {
        BaseActivity.handleReset();
    }

    @Override
    public RowModel getRowModel() {
        return this;
    }
}
