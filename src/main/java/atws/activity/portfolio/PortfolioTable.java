/*
 * RecyclerView adapter for the main portfolio screen. It creates a PortfolioPresenter as its data
 * provider, with filter and sort taken from preferences. It reuses the window's controller or
 * builds one, and maps header sort taps to presenter sorts. Rows use one of three view types: cash
 * rows (14) with their own layout and a close-balance holder, leg rows (13), and expanded rows,
 * whose holder toggles a legs label. Binding attaches the account panel to the presenter's
 * notifier and reloads the data; unbinding detaches the panel.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.partitions.CloseBalanceViewHolder;
import atws.app.R;
import atws.shared.activity.account.PortfolioAccountDataPanel;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.ui.table.ExtendedChartRowHolder;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableModel;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.ViewUtils;
import atws.shared.columns.WebAppColumn;

import contract.ComboContract;
import app.rows.Row;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import app.session.ServerRecord;

import java.util.List;

public class PortfolioTable extends atws.activity.portfolio.PortfolioTableAdapter<PortfolioPresenter.PortfolioRow> {

    /**
     * Static flag shared by every table. When it is true, the presenter is created with a row
     * limit of 1 instead of the activity's column count.
     */
    public static boolean legsCollapsed = false;
    private final atws.activity.portfolio.PortfolioController controller;

    PortfolioController getController() {
        return controller;
    }

    private static ColumnLayout createHeaderSpec() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    /** The data provider of this table. */
    PortfolioPresenter getPresenter() {
        // The cast requires applySortAndRefresh to return the PortfolioPresenter built in
        // createDataProvider.
        return (PortfolioPresenter) applySortAndRefresh();
    }

    private PortfolioActivity getPortfolioActivity() {
        return (PortfolioActivity) getActivity();
    }

    PortfolioTable(PortfolioActivity pActivity, atws.activity.portfolio.PortfolioPresenter presenter) {
        super(pActivity, presenter, R.layout.portfolio_position_row, -1, R.layout.table_header_row, createHeaderSpec());
        PortfolioController fragment = pActivity.getWindowComponent();
        // A controller the window already holds is reused. Otherwise a new one is built on this
        // table's presenter, with the activity state as the subscription key.
        controller = fragment == null ? new PortfolioController(getPresenter(), pActivity.getActivityState()) : fragment;
        // Stable ids let RecyclerView match item views to rows across data changes.
        setHasStableIds(true);
    }

    @Override
    protected SortingModel<PortfolioPresenter.PortfolioRow> createSortModel(Context context) {
        return new SortingModel<>(context, this, false);
    }

    @Override
    public boolean onSortToggled(TableColumn<PortfolioPresenter.PortfolioRow> column, Boolean isAscending) {
        boolean sortingMode = false;
        if (column instanceof SymbolColumn) {
            // The flag sent is the negation of "null or true". A null or true isAscending
            // therefore sends false, and only an explicit false sends true.
            sortingMode = getPresenter().applySort(SortOrder.SORT_SERVER, !((isAscending == null || isAscending)));
        } else if (column instanceof UnrealizedPnlColumn) {
            sortingMode = getPresenter().applySort(SortOrder.SORT_PRIORITY, !((isAscending == null || isAscending)));
        } else {
            if (column instanceof WebAppColumn) {
                WebAppColumn webAppColumn = ((WebAppColumn) column);
                String key = webAppColumn.getServerSortField();
                if (LogUtils.isNotEmpty(key)) {
                    SortOrder tableColumnType = SortOrder.fromCode(key, webAppColumn.getSecondarySortField());
                    // This branch returns directly. A web-app column with an empty server sort
                    // field falls through to the failure log.
                    return getPresenter().applySort(tableColumnType, !((isAscending == null || isAscending)));
                }
            }
            LogUtils.logFailure(String.format("Portfolio doesn't support sorting by column with id=%s & Column Name =%s )", column.getSortKey(), column.getDisplayText()));
        }

        return sortingMode;
    }

    @Override
    protected ProxyTableModel createDataProvider(TableModel model) {
        PortfolioActivity activity = getPortfolioActivity();
        // The FX-portfolio preference picks PRIVATE, otherwise OPEN. Sort order and direction come
        // from preferences, snapshot age is 0, and page and row index are null.
        return new PortfolioPresenter((PortfolioTable) model,
                AppPreferences.instance.isFxPortfolio() ? PortfolioType.PRIVATE : PortfolioType.OPEN,
                AppPreferences.instance.getPortfolioSorting(),
                AppPreferences.instance.isPortfolioSortingAscending(),
                getLegsColumnCount(activity),
                0,
                null,
                null,
                activity.getAccountChoicer());
    }

    private static int getLegsColumnCount(final PortfolioActivity activity) {
        // With legs collapsed the limit is 1; otherwise it is the activity's column count, so an
        // activity reporting 4 gives 4.
        return legsCollapsed ? 1 : activity.getColumnCount();
    }

    @Override
    public void bind() {
        super.bind();
        PortfolioAccountDataPanel accountDataPanel = getPortfolioActivity().getAccountChoicer();
        // The notifier gets the current panel before reload, and reloadData then clears the rows
        // and unsubscribes and resubscribes the portfolio.
        getPresenter().getActivityNotifier().setActivity(accountDataPanel);
        getPresenter().reload();
        getPresenter().reloadData();
    }

    @Override
    public void unbind() {
        super.unbind();
        // Clearing the panel makes the notifier drop account updates while the table is unbound.
        getPresenter().getActivityNotifier().clearActivity();
    }

    @Override
    protected int getRowViewType(PortfolioPresenter.PortfolioRow position) {
        // Cash is checked first, so a row that is both cash and a leg gets type 14.
        return position.isCash() ? 14 : position.isLeg() ? 13 : ROW_EXPANDED_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int rowType) {
        // Only cash rows get a dedicated row layout here; every other type uses the base holder
        // creation.
        if (rowType == 14) {
            return createCashViewHolder(parent, rowType);
        }
        return super.onCreateViewHolder(parent, rowType);
    }

    private RecyclerView.ViewHolder createCashViewHolder(ViewGroup parent, int rowType) {
        return createRowHolder(parent, rowType, R.layout.portfolio_cash_row);
    }

    @Override
    protected ColumnLayout<PortfolioPresenter.PortfolioRow> getTableModelAt(int viewType) {
        // Type 14 must be handled here as well as in onCreateViewHolder, so that cash rows get the
        // cash column layout instead of the base one.
        if (viewType == 14) {
            return BaseLayoutManager.getCashRowLayout(false);
        }
        return super.getTableModelAt(viewType);
    }

    @Override
    protected TableAdapterBase<PortfolioPresenter.PortfolioRow, ComboContract, ServerRecord> createExpandLogic() {
        return new PortfolioRowAdapter();
    }

    /**
     * Builds the row and cell holders, takes the controller's presenter as the subscription
     * source, and forwards row changes to the enclosing table.
     */
    private class PortfolioRowAdapter extends TableAdapterBase<PortfolioPresenter.PortfolioRow, ComboContract, ServerRecord> {

        @Override
        protected CellHolder createRowCell(View view, PortfolioPresenter.PortfolioRow position) {
            return new ExtendedChartRowHolder(view);
        }

        @Override
        protected CellHolder createCell(View view, int rowType) {
            CellHolder cellHolder = null;
            if (rowType == ROW_EXPANDED_VIEW_TYPE) {
                // The label is looked up once in the parent of the cell view, so the view must
                // already have a ViewGroup parent when the holder is created.
                final View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
                cellHolder = new ExtendedChartRowHolder(view) {
                    @Override public void bind(Row<ExpanderCell, ServerRecord> position) {
                        super.bind(position);
                        ExpanderCell row = position.getData();
                        // The label is shown only when the order's tag collection is not empty; a null
                        // row hides it.
                        final boolean haveLegs = (row != null) && !row.getOrder().getTags().isEmpty();
                        ViewUtils.setVisible(legsLabel, haveLegs);
                    }
                };
            } else if (rowType == 14) {
                // Cash rows get a close-balance holder; any other type returns null.
                cellHolder = new CloseBalanceViewHolder(view);
            }
            return cellHolder;
        }

        @Override
        protected ExpandableSubscriptionHost<ComboContract, ServerRecord> createSubscription() {
            // Subscriptions for expanded rows come from the controller's presenter rather than
            // from this table's presenter.
            return controller.getPresenter();
        }

        @Override
        public void onRowsChanged() {
            PortfolioTable.this.requestUpdate();
        }

        @Override
        public void onRowChanged(PortfolioPresenter.PortfolioRow positionData) {
            PortfolioTable.this.notifyRowChanged(positionData);
        }

        @Override
        public void onRowsUpdated(List<PortfolioPresenter.PortfolioRow> rows) {
            super.onRowsUpdated(rows);
            // The kept filter text is pushed to the presenter after every batch of rows.
            getPresenter().setSortName(getSavedFilter());
        }
    }
}
