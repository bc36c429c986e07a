/*
 * Adapts partitioned portfolio rows (sections, subsections, pie, wizard, legs, cash and positions)
 * to a RecyclerView, giving each partition type its own view type, layout and cell holders. Row
 * clicks and expand requests go through the PartitionedPortfolioModel, which fills a
 * PartitionedRowsAnimation that is then played on the recycler view; only one such animation runs
 * at a time, and a request to pause data-change events is refused while it runs. When an animation
 * finishes, isTotalsEnabled recomputes the header indexes that should stick and stores them in the
 * model, and getHiddenRowIds reads them back from there. setRecyclerView must be called before any
 * click, expand, collapse or flag change, because those paths read the recycler view's animation.
 */
package atws.activity.partitions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;
import app.ThrottledLogger;
import app.market.Order;
import app.portfolio.SortOrder;
import data.table.model.RowUtils;
import app.rows.Row;
import app.session.ServerRecord;
import atws.activity.portfolio.PortfolioRowAdapter;
import atws.activity.portfolio.SymbolColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.app.R;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.columns.WebAppColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.ui.table.ExtendedChartRowHolder;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableModel;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.ViewUtils;
import contract.ComboContract;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PartitionedPortfolioAdapter extends PortfolioRowAdapter<PartitionedPortfolioRow> {
    /**
     * Shared by every instance; used only for trace output while a login is pending.
     */
    private static final ThrottledLogger logger = new ThrottledLogger("PPA: ");
    /**
     * The controller that owns the presenter handed to PartitionRowBuilder as the expand
     * subscription.
     */
    private PartitionedPortfolioController model;
    /**
     * Target of every row animation and the source of the layout manager whose sticky headers are
     * refreshed; stays null until setRecyclerView is called.
     */
    private OneWayScrollPaceableRecyclerView recyclerView;

    /**
     * The controller resolved in the constructor.
     */
    public PartitionedPortfolioController getController() {
        return model;
    }

    /**
     * The data provider cast to PartitionedPortfolioModel; the cast
     * holds because createDataProvider always builds that type.
     */
    PartitionedPortfolioModel getModel() {
        return (PartitionedPortfolioModel) applySortAndRefresh();
    }

    private PartitionedPortfolioActivity getPortfolioActivity() {
        return (PartitionedPortfolioActivity) getActivity();
    }

    public void setRecyclerView(OneWayScrollPaceableRecyclerView view) {
        recyclerView = view;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public List<Integer> getHiddenRowIds() {
        // The same index list that isTotalsEnabled computes and stores through setConids.
        return getModel().getConids();
    }

    PartitionedPortfolioAdapter(PartitionedPortfolioActivity activity, PartitionedPortfolioModel partitionedPortfolioModel) {
        super(activity, partitionedPortfolioModel, R.layout.partitioned_portfolio_position_row_new, -1, R.layout.table_header_row, BaseLayoutManager.getPartitionedPortfolioLayout());
        // A controller kept by the activity's window component is reused, so its presenter
        // survives a new adapter; only when there is none is a fresh one built around this
        // adapter's model and the activity state.
        PartitionedPortfolioController componentFromActivity = activity.getWindowComponent();
        if (componentFromActivity == null) {
            componentFromActivity = new PartitionedPortfolioController(getModel(), activity.getActivityState());
        }
        model = componentFromActivity;
    }

    @Override
    protected SortingModel<PartitionedPortfolioRow> createSortModel(Context context) {
        return new SortingModel<>(context, this, false);
    }

    @Override
    protected ProxyTableModel createDataProvider(TableModel tableModel) {
        // The table model is cast back to this adapter type, and the column width comes from the
        // hosting activity.
        return new PartitionedPortfolioModel((PartitionedPortfolioAdapter) tableModel, getPortfolioActivity().getColumnWidth(), 0);
    }

    @Override
    protected int getRowViewType(PartitionedPortfolioRow partitionedPortfolioRow) {
        // Maps partition types onto the private view-type ids 9 to 14 that getTableModelAt,
        // onCreateViewHolder, createCellsFor and PartitionRowBuilder.createCell switch on;
        // POSITION reuses the base expanded type so it can carry a chart cell.
        int rowType;
        switch (partitionedPortfolioRow.getType()) {
            case SECTION:
                rowType = 9;
                break;

            case SUBSECTION:
                rowType = 10;
                break;

            case PIE:
                rowType = 11;
                break;

            case WIZARD:
                rowType = 12;
                break;

            case LEG:
                rowType = 13;
                break;

            case CASH:
                rowType = 14;
                break;

            case POSITION:
                rowType = ROW_EXPANDED_VIEW_TYPE;
                break;

            default:
                rowType = super.getRowViewType(partitionedPortfolioRow);
                break;
        }
        return rowType;
    }

    @Override
    protected ColumnLayout<PartitionedPortfolioRow> getTableModelAt(int i) {
        ColumnLayout<PartitionedPortfolioRow> columnLayout;
        // Cash rows (14) get the cash column layout, while pie (11) and wizard (12) rows get no
        // column layout because their holders bind whole views rather than columns.
        if (i == 14) {
            columnLayout = BaseLayoutManager.getCashRowLayout(true);
        } else if (i == 11 || i == 12) {
            columnLayout = null;
        } else {
            columnLayout = super.getTableModelAt(i);
        }
        return columnLayout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowType) {
        RecyclerView.ViewHolder viewHolder;
        switch (rowType) {
            case 9:
                // Section and subsection rows get a holder that also refreshes a header binder on
                // every bind; the other custom types use plain row holders with their own layouts.
                viewHolder = createCustomViewHolder(viewGroup, rowType, R.layout.partitioned_portfolio_section_row);
                break;

            case 10:
                viewHolder = createCustomViewHolder(viewGroup, rowType, R.layout.partitioned_portfolio_subsection_row);
                break;

            case 11:
                viewHolder = createRowHolder(viewGroup, rowType, R.layout.partitioned_portfolio_pie_row);
                break;

            case 12:
                viewHolder = createRowHolder(viewGroup, rowType, R.layout.partitioned_portfolio_wizard_row);
                break;

            case 13:
                viewHolder = createRowHolder(viewGroup, rowType, R.layout.expander_leg_row);
                break;

            case 14:
                viewHolder = createRowHolder(viewGroup, rowType, R.layout.partitioned_portfolio_cash_row);
                break;

            default:
                viewHolder = super.onCreateViewHolder(viewGroup, rowType);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder createCustomViewHolder(ViewGroup viewGroup, int rowType, int layoutId) {
        // The column layout is looked up by view type, so section (9) and subsection (10) rows
        // fall through to the base class layout.
        ColumnLayout<PartitionedPortfolioRow> columnLayout = getTableModelAt(rowType);
        View view = inflater.inflate(layoutId, viewGroup, false);
        // createCellsFor returns a single section or subsection cell for these two view types and
        // ignores the column layout.
        List<CellHolder> cellHolders = createCellsFor(true, view, columnLayout, rowType);
        // The header binder is sized to the full screen width, not to the parent's width.
        HeaderRowHolder binder = new HeaderRowHolder(view, columnLayout, ViewUtils.getScreenWidth(viewGroup.getContext()));
        return new SectionRowHolder(view, createFixedRowHolder(view, cellHolders), binder);
    }

    @Override
    protected List<CellHolder> createCellsFor(boolean collect, View view, ColumnLayout<PartitionedPortfolioRow> columnLayout, int rowType) {
        List<CellHolder> list;
        switch (rowType) {
            case 9:
                list = addCellAndCollect(view, rowType, new SectionViewHolder(view));
                break;

            case 10:
                list = addCellAndCollect(view, rowType, new SubsectionViewHolder(view));
                break;

            default:
                list = super.createCellsFor(collect, view, columnLayout, rowType);
                break;
        }
        return list;
    }

    /**
     * Binds the one cell to the view before wrapping it in a one-element list, matching the list
     * shape the base class returns.
     */
    private List<CellHolder> addCellAndCollect(View view, int type, CellHolder cellHolder) {
        bindCell(view, type, cellHolder);
        List<CellHolder> list = new ArrayList<>();
        list.add(cellHolder);
        return list;
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // The model is refreshed after the base class has handled the change, so it works on the
        // updated rows.
        getModel().refresh();
    }

    /**
     * Handles a tap on a row: ignored while a row animation is running or while the model reports
     * data; otherwise the model updates the tapped section into a new animation, which is played
     * or, when it produced no rows, finished at once.
     */
    public void getCellLayoutId(int index) {
        if (isAnimating(recyclerView)) {
            LogUtils.logVerbose(" click on row index=" + index + " ignoring since haveRunningAnimation");
        } else if (getModel().hasData()) {
            LogUtils.logVerbose(" click on row index=" + index + " ignoring since animating");
        } else {
            PartitionedPortfolioRow partitionedPortfolioRow = getSortedRow(index);
            LogUtils.logMessage(" click on row(index=" + index + "): " + partitionedPortfolioRow);
            // Inactive rows neither expand nor open an order.
            if (RowUtils.isInactive(partitionedPortfolioRow)) {
                return;
            }
            String rowId = partitionedPortfolioRow.getRowId();
            PartitionedRowsAnimation partitionedRowsAnimation = new PartitionedRowsAnimation(rowId, recyclerView);
            // The last argument is true here, while the expand path in onRowsChanged passes false.
            getModel().updateSection(index, partitionedPortfolioRow, partitionedRowsAnimation, true);
            // Once the rows settle, the sticky header indexes are recomputed from the new row
            // order.
            partitionedRowsAnimation.addFinishCallback(new Runnable() {
                @Override
                public void run() {
                    isTotalsEnabled();
                }
            });
            Order order = partitionedPortfolioRow.getOrder();
            if (order != null) {
                // A row carrying an order is reported to the activity as well as being expanded or
                // collapsed.
                getPortfolioActivity().onPositionClicked(index, partitionedPortfolioRow, order);
            }
            if (partitionedRowsAnimation.hasRows()) {
                recyclerView.startAnimation(partitionedRowsAnimation);
            } else {
                // With no rows to animate, the finish callbacks still run so the sticky headers
                // are updated.
                partitionedRowsAnimation.runFinishCallbacks();
            }
        }
    }

    /**
     * Assumes any animation set on the view is a PartitionedRowsAnimation; a null or finished
     * animation counts as not animating.
     */
    private static boolean isAnimating(View view) {
        PartitionedRowsAnimation partitionedRowsAnimation = (PartitionedRowsAnimation) view.getAnimation();
        return partitionedRowsAnimation != null && !partitionedRowsAnimation.hasEnded();
    }

    @Override
    protected void onRowsChanged(final boolean expand, final int index, final Runnable callback) {
        // The expand flag is only logged and handed on to the retry; the model decides the
        // direction from the section's state.
        LogUtils.logValue("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);
        int rowsCount = getItemCount();
        // An out-of-range index is logged and dropped, and the callback is then never run.
        if (index < 0 || index >= rowsCount) {
            LogUtils.logFailure("animateExpand(index=" + index + ") invalid index. rowsCount=" + rowsCount);
            return;
        }
        PartitionedPortfolioRow partitionedPortfolioRow = getSortedRow(index);
        boolean isLoginPending = TradingControl.isLoginPending();
        if (isLoginPending) {
            LogUtils.logVerbose(" got row: " + partitionedPortfolioRow);
        }
        String rowId = partitionedPortfolioRow.getRowId();
        PartitionedPortfolioModel partitionedPortfolioModel = getModel();
        PartitionedRowsAnimation partitionedRowsAnimation = (PartitionedRowsAnimation) recyclerView.getAnimation();
        // Only one row animation may run; this branch starts a new one when the view is idle.
        if (partitionedRowsAnimation == null || partitionedRowsAnimation.hasEnded()) {
            if (isLoginPending) {
                LogUtils.logVerbose(" no animation already running - fine");
            }
            partitionedPortfolioModel.selectSection(index);
            PartitionedRowsAnimation partitionedRowsAnimation1 = new PartitionedRowsAnimation(rowId, recyclerView);
            partitionedPortfolioModel.updateSection(index, partitionedPortfolioRow, partitionedRowsAnimation1, false);
            // The caller's callback is added before the sticky header update, so it runs first
            // when the animation ends.
            partitionedRowsAnimation1.addFinishCallback(callback);
            partitionedRowsAnimation1.addFinishCallback(new Runnable() {
                @Override
                public void run() {
                    isTotalsEnabled();
                }
            });
            if (partitionedRowsAnimation1.hasRows()) {
                recyclerView.startAnimation(partitionedRowsAnimation1);
            } else {
                partitionedRowsAnimation1.runFinishCallbacks();
            }
        } else {
            // A running animation is cancelled whether it belongs to this row or another; the two
            // cases differ only in logging.
            String animationRowId = partitionedRowsAnimation.getId();
            if (LogUtils.isSameText(animationRowId, rowId)) {
                if (isLoginPending) {
                    LogUtils.logVerbose(" animation already running for this row. canceling");
                }
            } else  {
                LogUtils.logFailure("animation is running for another row. animationRowId=" + animationRowId + ", requested=" + rowId);
            }
            partitionedRowsAnimation.cancel();
            // The request is posted rather than retried inline, so it runs after the cancel has
            // taken effect; if an animation is still running then, it is cancelled and posted
            // again.
            partitionedPortfolioModel.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logVerbose("restarting animateExpand(index=" + index + ")");
                    onRowsChanged(expand, index, callback);
                }
            });
        }
    }

    /**
     * Collapses the section or subsection owning the given data, as triggered by a hide control;
     * does nothing while an animation runs or when no header row matches.
     */
    void animateCollapseItem(PartitionedPortfolioRow.ExpandableRowData expandableRowData) {
        PartitionedRowsAnimation partitionedRowsAnimation = (PartitionedRowsAnimation) recyclerView.getAnimation();
        if (partitionedRowsAnimation == null || partitionedRowsAnimation.hasEnded()) {
            int i = findRowIndex(expandableRowData);
            if (i != -1) {
                PartitionedPortfolioRow partitionedPortfolioRow = getSortedRow(i);
                String rowId = partitionedPortfolioRow.getRowId();
                partitionedRowsAnimation = new PartitionedRowsAnimation(rowId, recyclerView);
                // Uses the three-argument updateSection, unlike the click and expand paths.
                getModel().updateSection(i, partitionedPortfolioRow, partitionedRowsAnimation);
                partitionedRowsAnimation.addFinishCallback(new Runnable() {
                    @Override
                    public void run() {
                        isTotalsEnabled();
                    }
                });
                if (partitionedRowsAnimation.hasRows()) {
                    recyclerView.startAnimation(partitionedRowsAnimation);
                }
            }
        }
    }

    @Override
    public boolean onSortToggled(TableColumn<PartitionedPortfolioRow> tableColumn, Boolean sortDirection) {
        boolean sortResult = false;
        if (tableColumn instanceof SymbolColumn) {
            // A null or true direction passes false and only an explicit false passes true; symbol
            // sorts by server order and unrealized P&L by priority.
            sortResult = getModel().applySortingType(SortOrder.SORT_SERVER, sortDirection != null && !sortDirection.booleanValue());
        } else if (tableColumn instanceof UnrealizedPnlColumn) {
            sortResult = getModel().applySortingType(SortOrder.SORT_PRIORITY, sortDirection != null && !sortDirection.booleanValue());
        } else if (tableColumn instanceof WebAppColumn) {
            WebAppColumn webAppColumn = (WebAppColumn) tableColumn;
            String sortField = webAppColumn.getServerSortField();
            // Web-app columns sort only when they name a server sort field, which is turned into a
            // SortOrder together with the column's own sort direction.
            if (LogUtils.hasText(sortField)) {
                sortResult = getModel().applySortingType(
                        SortOrder.fromCode(sortField, webAppColumn.getSortDirection()),
                        sortDirection != null && !sortDirection.booleanValue());
            } else {
                LogUtils.logVerbose("Portfolio doesn't support sorting by column with id=" + tableColumn.getSortKey() + " & Column Name=" + tableColumn.getDisplayText());
            }
        } else {
            LogUtils.logVerbose("Portfolio doesn't support sorting by column with id=" + tableColumn.getSortKey() + " & Column Name=" + tableColumn.getDisplayText());
        }
        // False for every column the portfolio cannot sort by.
        return sortResult;
    }

    void setPartitionState(PartitionedPortfolioRow.SectionData sectionData) {
        // Delegates to the model, which builds a row from the given section data.
        getModel().createRow(sectionData);
    }

    /**
     * Scans the sorted rows in order and returns the first section or subsection whose id2 matches
     * the data's id2, so with duplicate ids the topmost wins.
     */
    private int findRowIndex(PartitionedPortfolioRow.ExpandableRowData expandableRowData) {
        String rowId = expandableRowData.getId2();
        int rowsCount = getItemCount();
        for (int i = 0; i < rowsCount; i++) {
            PartitionedPortfolioRow partitionedportfoliorow = getSortedRow(i);
            PartitionType type = partitionedportfoliorow.getType();
            if (type == PartitionType.SUBSECTION) {
                if (LogUtils.isSameText(rowId, partitionedportfoliorow.getSubsection().getId2())) {
                    return i;
                }
            } else if (type == PartitionType.SECTION && LogUtils.isSameText(rowId, partitionedportfoliorow.getSection().getId2())) {
                return i;
            }
        }
        return -1;
    }

    // Collects the indexes of section/subsection headers followed by content rows
    // and refreshes the sticky headers when that list changes.
    public void isTotalsEnabled() {
        boolean hasChanged = false;
        ArrayList<Integer> arraylist = new ArrayList<>();
        List<PartitionedPortfolioRow> partitionedportfoliorows = getSortedRows();
        for (int i = 0; i < partitionedportfoliorows.size(); i++) {
            PartitionedPortfolioRow partitionedportfoliorow = partitionedportfoliorows.get(i);
            // A header counts only when the next row is content; the last row is never counted
            // since nothing follows it. For rows SECTION(0), SUBSECTION(1), POSITION(2), index 0
            // is skipped and index 1 adds 0 then 1, giving [0, 1].
            if ((partitionedportfoliorow.getType() == PartitionType.SUBSECTION || partitionedportfoliorow.getType() == PartitionType.SECTION) && i < partitionedportfoliorows.size() - 1) {
                PartitionedPortfolioRow nextRow = partitionedportfoliorows.get(i + 1);
                if (nextRow.getType() != PartitionType.SECTION && nextRow.getType() != PartitionType.SUBSECTION) {
                    if (partitionedportfoliorow.getType() == PartitionType.SUBSECTION) {
                        // A qualifying subsection first adds the nearest section at or above it,
                        // so one section can appear twice: SECTION(0), POSITION(1), SUBSECTION(2),
                        // POSITION(3) gives [0, 0, 2].
                        for (int j = i; j >= 0; j--) {
                            if (partitionedportfoliorows.get(j).getType() == PartitionType.SECTION) {
                                arraylist.add(j);
                                break;
                            }
                        }
                    }
                    arraylist.add(i);
                }
            }
        }

        List<Integer> conids = getModel().getConids();
        // Despite its name, hasChanged is true only when the stored list exists and matches the
        // new one element by element; any size or value difference, or a null stored list, leaves
        // it false.
        hasChanged = conids != null ? arraylist.size() == conids.size() : false;
        if (conids != null && arraylist.size() == conids.size()) {
            boolean mismatch = false;
            for (int n = 0; n < conids.size(); n++) {
                if (!Objects.equals(conids.get(n), arraylist.get(n))) {
                    mismatch = true;
                    break;
                }
            }

            if (mismatch) {
                hasChanged = false;
            }
        }

        // Only a differing list is stored and triggers a sticky header refresh, so repeated calls
        // with unchanged rows do no layout work.
        if (!hasChanged) {
            getModel().setConids(arraylist);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if ((layoutManager instanceof FixedColumnTableLayoutManager)) {
                ((FixedColumnTableLayoutManager) layoutManager).updateStickyHeaders();
            }
        }
    }

    void updateActivityState(final boolean active) {
        // Posted to the UI thread because it reaches into the activity; the instance count is
        // updated only when getSortKey() returns true.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSortKey()) {
                    getPortfolioActivity().updateInstanceCount(active);
                }
            }
        });
    }

    @Override
    public boolean applyFlags(boolean isPaused, boolean allowNotify) {
        if (TradingControl.isLoginPending()) {
            logger.logTrace("setFireDataChangedEventPaused(" + isPaused + " allowNotify:" + allowNotify + ")");
        }
        boolean result;
        // Pausing data-change events is refused while a row animation runs, and false is returned
        // without asking the base class; resuming is always passed through.
        if (isPaused && isAnimating(recyclerView)) {
            if (TradingControl.isLoginPending()) {
                logger.logTrace(" pause FireDataChangedEvent cancelled - haveRunningAnimation");
            }
            result = false;
        } else {
            result = super.applyFlags(isPaused, allowNotify);
        }
        return result;
    }

    @Override
    protected TableAdapterBase<PartitionedPortfolioRow, ComboContract, ServerRecord> createExpandLogic() {
        // Supplies the partition-specific cell creation and row-change callbacks used for
        // expandable rows.
        return new PartitionRowBuilder();
    }

    /**
     * Row holder for section and subsection rows; each bind also refreshes the header binder built
     * in createCustomViewHolder.
     */
    private class SectionRowHolder extends RowHolder {
        private final HeaderRowHolder binder;

        SectionRowHolder(View itemView, FixedRowHolder fixedRowHolder, HeaderRowHolder binder) {
            // The third holder argument is null, so these rows have no extra cell holder.
            super(itemView, fixedRowHolder, null);
            this.binder = binder;
        }

        @Override
        public void bind(PartitionedPortfolioRow partitionedportfoliorow, int i) {
            super.bind(partitionedportfoliorow, i);
            binder.refresh();
        }
    }

    private class PartitionRowBuilder extends TableAdapterBase<PartitionedPortfolioRow, ComboContract, ServerRecord> {

        @Override
        protected CellHolder createRowCell(View itemView, PartitionedPortfolioRow partitionedPortfolioRow) {
            // Only position rows get a chart cell; every other partition type gets none.
            return partitionedPortfolioRow.getType() == PartitionType.POSITION ? new ExtendedChartRowHolder(itemView) : null;
        }

        @Override
        protected CellHolder createCell(View view, int cellLayoutId) {
            CellHolder cellHolder = null;
            if (cellLayoutId == ROW_EXPANDED_VIEW_TYPE) {
                // The legs label is looked up in the parent of the cell view once, when the holder
                // is created, and captured by the anonymous holder.
                final View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
                cellHolder = new ExtendedChartRowHolder(view) {
                    @Override
                    public void bind(Row<ExpanderCell, ServerRecord> row) {
                        super.bind(row);
                        ExpanderCell expandableRow = row.getData();
                        // Shows the legs label only when the bound position's contract has legs; a
                        // row with no data hides it.
                        boolean expandores = expandableRow != null && expandableRow.getPosition().getContract().hasLegs();
                        ViewUtils.setVisible(legsLabel, expandores);
                    }
                };
            } else if (cellLayoutId == 14) {
                // Cash rows (type 14) get a closing-balance holder; other layout ids get no cell.
                cellHolder = new CloseBalanceViewHolder(view);
            }
            return cellHolder;
        }

        @Override
        protected ExpandableSubscriptionHost<ComboContract, ServerRecord> createSubscription() {
            // Expandable row data is subscribed through the controller's presenter.
            return model.getPresenter();
        }

        @Override
        public void onRowsChanged() {
            // Structural changes request a full update, while a single row change only notifies
            // that row.
            requestUpdate();
        }

        @Override
        public void onRowChanged(PartitionedPortfolioRow partitionedportfoliorow) {
            notifyRowChanged(partitionedportfoliorow);
        }

        /**
         * The kept filter text is forwarded after the update so the model filters the new rows as
         * well.
         */
        @Override
        public void onRowsUpdated(List<PartitionedPortfolioRow> list) {
            super.onRowsUpdated(list);
            getModel().setSearchText(getSavedFilter());
        }
    }
}
