/*
 * Adapts a list of rows to a RecyclerView table made of a header item, row items split into fixed
 * left columns and scrollable columns, and optional trailing summary items. Rows come in through
 * setRows and may be sorted by the SortingModel, either inline or on the trading queue, into
 * sortedRows. Every position lookup, click and expand call goes through getSortedRows, which falls
 * back to the unsorted rows. Cell widths are percentages of the table width minus an inset, and
 * leftover screen width is spread over the columns. Updates are throttled through a Handler whose
 * window is set by setPace, and sort choices persist in static maps keyed by layout type and id.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.session.Selectable;
import app.LogUtils;
import app.QueueThread;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.RenderStats;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.ViewUtils;
import com.connection.util.DebugLog;
import app.rows.Row;
import pricing.TradingControl;

/**
 * Base class for "table" list views - with fixed columns
 */
public abstract class BaseFixedColumnTableRowAdapter<RowType extends Row> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TableCallbacks<RowType> {

    /**
     * Column layout used for the header, the row cells, the width sums and the sort storage key;
     * getTableModelAt returns it for every view type unless a subclass overrides it.
     */
    private ColumnLayout<RowType> tableModel;
    /**
     * Base for the ids given to header cells, plus the cell's index. layoutCellWidth relies on
     * these ids being consecutive, because it places each cell RIGHT_OF the id one lower.
     */
    private static int viewIdBase = 0x6F090135;
    /**
     * Rows in source order. The list instance lives as long as the adapter, and setRows copies new
     * contents into it rather than replacing it.
     */
    private final ArrayList<RowType> rows;
    protected final TableAdapterBase<RowType, ?, ?> expandLogic;
    /**
     * Static, so shared by every adapter instance; resetTimers sets it back to zero.
     */
    public static int rowsGeneration = 0;
    private final int cellLayoutId;
    private final int rowLayoutId;
    private final int headerLayoutId;
    protected boolean clickHandled;
    private final ActivityHost host;
    protected final LayoutInflater inflater;
    /**
     * Static maps that outlive single adapters, so a table recreated with the same storage key
     * gets its sort back. The column map and the ascending-flag map are always written and removed
     * together.
     */
    private static Map<String, String> savedSortColumns = new HashMap<String, String>();
    private static Map<String, Boolean> savedSortAscending = new HashMap<String, Boolean>();
    /**
     * Null means no sort is applied and getSortedRows returns rows. It is replaced by sortRows or
     * a background sort, and cleared by clearSort.
     */
    private List<RowType> sortedRows;
    /**
     * One shared runnable, so immediate updates and paced updates run the same onBeforeUpdate hook
     * followed by a full rebind.
     */
    private Runnable notifyRunnable = new Runnable() {
        public void run() {
            onBeforeUpdate();
            notifyDataSetChanged();
            if (TradingControl.isLoginPending()) {
                logDebug("Update", false);
            }
        }
    };
    protected final SortingModel<RowType> sortModel;

    //Table optimization / throttling
    private volatile boolean paceScheduled;
    static int pageSize;
    /**
     * Candidate pace delays. notifyRowChanged compares paceDelay to longPaceMs to switch from
     * per-item notifications to one paced full refresh.
     */
    static long shortPaceMs = 400;
    static long longPaceMs = 5000;
    private long paceDelay = 0L; // 0 disables pacing.
    /**
     * Starts at -1 so the first requestUpdate always sees a count change and notifies without
     * pacing.
     */
    private int lastRowCount = -1;
    // Delivers the paced updates scheduled by requestUpdate.
    private final Handler pacer = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Reading and clearing the flag first means any number of requests made during the
            // window collapse into one notify. If none arrived, the message simply closes the
            // window without a redraw.
            boolean requestUpdate = paceScheduled;
            paceScheduled = false;
            if (requestUpdate) {
                notifyRunnable.run();
                if (TradingControl.isLoginPending()) {
                    logDebug("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    /**
     * Debug counters for cell inflation, logged at most about once a second, and only while a
     * login is pending.
     */
    private long lastInflateLogTime = System.currentTimeMillis();
    private int inflatedCount = 0;
    public static DebugLog uiTimer = new DebugLog();
    public static DebugLog layoutTimer = new DebugLog();
    public static interface RowClickListener {
        void onRowClick(int position, RecyclerView.Adapter adapter);
    }

    private RowClickListener clickListener;

    private boolean needsRefresh;
    /**
     * Evaluated once while the object is being constructed, so later changes to the inset sources
     * do not affect the widths computed from it.
     */
    private int columnInset = computeInset();

    public BaseFixedColumnTableRowAdapter(ActivityHost host, int cellLayout, int rowLayout, int headerLayout, ColumnLayout<RowType> tableModel) {
        // Ids are stable only in the sense that getItemId returns the position, so an id follows
        // the position and not the row.
        setHasStableIds(true);
        this.needsRefresh = true;
        this.rows = new ArrayList<>(12);
        this.host = host;
        this.cellLayoutId = cellLayout;
        this.rowLayoutId = rowLayout;
        this.headerLayoutId = headerLayout;
        this.tableModel = tableModel;
        Context context = host.getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater = inflater;
        // The expand logic is created from the constructor. The default is the
        // TableAdapterBase.NULL object; a null result is tolerated where isSet is checked, but it
        // is logged.
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            LogUtils.logVerbose("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }

        // Created last, after the inflater and the expand logic are in place.
        this.sortModel = createSortModel(context);
    }

    public List<RowType> getRows() {
        return rows;
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public ColumnLayout<RowType> getTableModel() {
        return tableModel;
    }

    public RowType getRow(int position) {
        return getRows().get(position);
    }

    /**
     * Does not throw when the position is past the end: it logs both lists and the sort model and
     * returns null, so callers must handle null. For example, position 5 with 5 sorted rows gives
     * null.
     */
    public RowType getSortedRow(int position) {
        List<RowType> sortedRows = getSortedRows();
        RowType row
            ;
        int size = sortedRows.size();
        if (position < size) {
            row = sortedRows.get(position);
        } else {
            LogUtils.logFailure("sorted rows index mismatch: position=" + position + " size=" + size);
            LogUtils.logFailure("sorted rows =" + this.sortedRows);
            LogUtils.logFailure("rows =" + rows);
            LogUtils.logFailure("sortModel =" + sortModel);
            row = null;
        }
        return row;
    }

    @Override
    public int getItemCount() {
        // Counts the rows, one header item, and for a summary two items plus one more when totals
        // are enabled. For example, 10 rows with a header, a summary and totals on give 10 + 1 + 2
        // + 1 = 14.
        int result = getRows().size() + (hasHeader() ? 1 : 0);
        if (hasSummaryRow()) {
            result += 2 + (isTotalsEnabled() ? 1 : 0);
        }
        return result;
    }

    protected int getRowViewType(RowType row) {
        return ROW_VIEW_TYPE;
    }

    protected boolean hasSummaryRow() { return false; }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when rows are inserted or reordered.
        return position;
    }

    /**
     * Row-related view types. getItemViewType also returns 5, 7 and 8 for trailing summary items,
     * and onCreateViewHolder and onBindViewHolder route those to the placeholder hooks.
     */
    protected static final int HEADER_VIEW_TYPE = 1;
    protected static final int ROW_SELECTED_VIEW_TYPE = 2;
    protected static final int ROW_VIEW_TYPE = 3;
    protected static final int ROW_EXPANDED_VIEW_TYPE = 4;

    protected List<TableColumn<RowType>> getHeaderColumns() {
        return tableModel.getVisibleColumns();
    }

    public RowType getExpandedRow() {
        // The expanded row is looked up in sorted order, the same order the adapter positions use.
        return TableAdapterBase.isSet(expandLogic) ? expandLogic.getExpanded(getSortedRows()) : null;
    }

    protected TableAdapterBase<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    private int getCellLayoutId(int viewType) { return cellLayoutId; }

    protected int getCellContainerId() { return AppResources.ViewIds.cell_container; }

    private int getRowLayoutId() { return rowLayoutId; }

    private int getHeaderLayoutId() { return headerLayoutId; }

    /**
     * Adds the optional summary item. It is evaluated on each call, so getItemCount and
     * getItemViewType follow the trading state and the base-currency preference at that moment.
     */
    private boolean isTotalsEnabled() {
        return TradingControl.getInstance().getState().isSupported() && !AppPreferences.instance.isShowPositionValueInBaseCurrency();
    }

    protected ColumnLayout<RowType> getTableModelAt(int viewType) {
        return tableModel;
    }

    protected void onRowBind(RowType row) { /* override if you need clicks on rows */ }

    public boolean hasHeader() {
        return true;
    }

    public List<Integer> getHiddenRowIds() {
        return null;
    }

    protected boolean isDeferredSort() {
        return false;
    }

    protected SortingModel<RowType> createSortModel(Context context) {
        return new SortingModel<>(context, this);
    }

    protected void onBeforeUpdate() {
    }

    protected TableAdapterBase<RowType, ?, ?> createExpandLogic() {
        return TableAdapterBase.NULL;
    }

    protected int getFirstCellLayoutId() { return 0; }
    protected int getSecondCellLayoutId() { return 0; }

    public void onViewInflated(View view) { }

    /**
     * whether the row is selected - say has different text color or highlighted
     */
    @Override
    public boolean isSelectedRow(RowType row) {
        return row.isSelected();
    }

    protected int getTableWidth() {
        return ViewUtils.getDisplayWidth(host.getActivity());
    }

    /**
     * Width in pixels of the columns fixed at the left of the layout, as their cells take it.
     */
    public int getFixedColumnWidth(ColumnLayout<RowType> layout) {
        return computeCellsWidth(layout);
    }

    protected int getScreenWidth() {
        return ViewUtils.getScreenWidth(host.getActivity());
    }

    protected int getScrollInset() { return ResourceLookup.getDimensionPixels(AppResources.DimenRes.standart_scroll_inset); }

    protected int getExtraInset() { return 0; }

    /**
     * Sum of the subclass extra inset and the standard scroll inset, subtracted from the table
     * width before any percentage is applied.
     */
    protected int computeInset() {
        return getExtraInset() + getScrollInset();
    }

    void setClickListener(RowClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Collects ids from the visible columns that implement ColumnIdsProvider, in column order,
     * skipping entries equal to Integer.MAX_VALUE. Duplicates are kept.
     */
    public List<Integer> getHiddenColumnIds() {
        List<Integer> result = new ArrayList<>();
        for (TableColumn<RowType> col: getHeaderColumns()) {
            if (col instanceof ColumnIdsProvider) {
                for (Integer i: ((ColumnIdsProvider) col).getColumnIds()) {
                    if (i != Integer.MAX_VALUE) {
                        result.add(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A row layout holds two parts found by row_fixed and row_scrollable. The fixed part gets the
     * partitioned and extra columns, and the scrollable part gets model.getColumns, offset by the
     * fixed width.
     */
    private RowHolder createRowHolder(View rootView, ColumnLayout<RowType> model, int viewType) {
        View fixedRowView = rootView.findViewById(AppResources.ViewIds.row_fixed);
        List<CellHolder> fixedCells = createCells(rootView, fixedRowView, model, viewType);
        FixedRowHolder fixedHolder = createFixedRowHolder(fixedRowView, fixedCells);
        View rowView = rootView.findViewById(AppResources.ViewIds.row_scrollable);
        List<CellHolder> cells = createScrollableCells(rowView, model, viewType);
        ScrollableRowHolder holder = new ScrollableRowHolder(rowView, cells);
        return new RowHolder(rootView, fixedHolder, holder);
    }

    protected FixedRowHolder createFixedRowHolder(View row, List<CellHolder> cells) {
        return new FixedRowHolder(row, cells);
    }

    public void runOnUiThread(Runnable runnable) {
        host.runOnUiThread(runnable);
    }


    @Override
    public int getItemViewType(int position) {
        // Example with a header, 3 rows, a summary and totals on: the count is 7. Position 0 is
        // the header, 6 gives 5, 5 gives 7, 4 gives 8, and 1 to 3 map to sorted rows 0 to 2. With
        // totals off the count is 6, and position 4 is a row.
        int result = HEADER_VIEW_TYPE;
        boolean hasHeader = hasHeader();
        if (position != 0 || !hasHeader) {
            if (hasSummaryRow()) {
                int count = getItemCount();
                if (position == count - 1) {
                    return 5;
                }
                if (position == count - 2) {
                    return 7;
                }
                if (position == count - 3 && isTotalsEnabled()) {
                    return 8;
                }
            }

            // Subtracts the header item so the adapter position becomes an index into the sorted
            // rows.
            int rowPosition = position - (hasHeader() ? 1 : 0);
            RowType rowType = getSortedRows().get(rowPosition);
            // Selected rows take ROW_SELECTED_VIEW_TYPE before getRowViewType is consulted, so a
            // subclass type never applies to a selected row.
            if (isSelectedRow(rowType)) {
                result = ROW_SELECTED_VIEW_TYPE;
            } else {
                result = getRowViewType(rowType);
            }
        }
        return result;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Normal and expanded rows both inflate the cell layout, because getCellLayoutId returns
        // the same id for every view type. createCells adds the expand cell only for
        // ROW_EXPANDED_VIEW_TYPE.
        if (viewType == ROW_VIEW_TYPE || viewType == ROW_EXPANDED_VIEW_TYPE) {
            holder = createRowHolder(
                inflateLayout(getCellLayoutId(viewType), parent),
                getTableModelAt(viewType),
                viewType);
        } else if (viewType == HEADER_VIEW_TYPE) {
            View view =
                inflateLayout(getHeaderLayoutId(),parent);
            // The third argument is the screen width. HeaderHolder stores it as columnCount and
            // skips building cells when it is not positive.
            holder = new HeaderRowHolder(view, tableModel, ViewUtils.getScreenWidth(host.getActivity()));
        } else if (viewType == ROW_SELECTED_VIEW_TYPE) {
            View view = inflateLayout(getRowLayoutId(), parent);
            // Selected rows get a plain holder from the row layout; its binding only records the
            // position and calls onViewInflated.
            holder = new PlaceholderRowHolder(view);
        } else if (viewType == 5 || viewType == 8 || viewType == 7) {
            holder = createPlaceholderHolder(parent, viewType);
        } else {
            // Any type returned by a getRowViewType override must be one of the cases above, or
            // creating the holder throws.
            throw new RuntimeException("unsupported viewType=" + viewType);
        }

        return holder;
    }

    /**
     * Hook for the summary item types 5, 7 and 8; subclasses override it together with
     * onBindPlaceholder to supply and fill those views.
     */
    protected RecyclerView.ViewHolder createPlaceholderHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(parent) {
        };
    }

    protected void onBindPlaceholder(RecyclerView.ViewHolder holder) {

    }

    private View inflateLayout(int layout, ViewGroup parent) {
        long inflateStart = System.currentTimeMillis();
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type. Header holders only rebuild their cells when the
        // column version or the sort spec changed, so rebinding a header is cheap otherwise.
        if (holder.getItemViewType() == HEADER_VIEW_TYPE) {
            HeaderRowHolder headerHolder = (HeaderRowHolder) holder;
            headerHolder.refresh();
        } else if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8 || holder.getItemViewType() == 7) {
            onBindPlaceholder(holder);
        } else {
            int rowPosition = position - (hasHeader() ? 1 : 0);
            RowType row = getSortedRows().get(rowPosition);
            // Selected rows bind the placeholder holder with the position only; other rows bind
            // both the fixed and the scrollable cell lists.
            if (isSelectedRow(row)) {
                PlaceholderRowHolder rowHolder = (PlaceholderRowHolder) holder;
                rowHolder.bind(rowPosition);
            } else {
                RowHolder rowHolder = (RowHolder) holder;
                rowHolder.bind(row, rowPosition);
            }
        }
    }

    public void requestUpdate() {
        requestUpdate(false);
    }

    /**
     * Decides in this order. A change in row count notifies at once. A pace of 0 or an immediate
     * request notifies at once. Otherwise, if no pace message is pending, it notifies now and
     * opens a window of paceDelay; inside the window it only sets the flag. Example with a 400 ms
     * pace and requests at 0, 100 and 300 ms: one notify at 0 and one at 400.
     */
    public void requestUpdate(boolean immediate) {
        needsRefresh = true;
        int newRowCount = getRows().size();
        if (newRowCount != lastRowCount) {
            if (TradingControl.isLoginPending()) {
                logDebug("rows num changed - notify without pace (" + lastRowCount + "->" + newRowCount + ")", true);
            }
            runOnUiThread(notifyRunnable);
        } else if (paceDelay == 0L || immediate) {
            runOnUiThread(notifyRunnable);
        } else {
            if (!pacer.hasMessages(1)) {
                runOnUiThread(notifyRunnable);
                // The notify was just posted, so nothing is owed for this window yet.
                paceScheduled = false;
                pacer.sendEmptyMessageDelayed(1, paceDelay);
                if (TradingControl.isLoginPending()) {
                    logDebug("Table executed pacer started", true);
                }
            } else {
                paceScheduled = true;
            }
        }

        // Remembered for every call, so only the first request after a count change skips pacing.
        lastRowCount = newRowCount;
    }

    /**
     * At the long pace, single-row changes are not sent one by one. The first one schedules a full
     * refresh at the end of the window, and later ones find a message already pending. Otherwise
     * the row is searched in sorted order and that item is refreshed, shifted by the header. Rows
     * not in the list are ignored.
     */
    public void notifyRowChanged(RowType row) {
        if (RenderStats.enabled) {
            uiTimer.start();
        }

        if (paceDelay == longPaceMs) {
            if (!pacer.hasMessages(1)) {
                pacer.sendEmptyMessageDelayed(1, paceDelay);
                paceScheduled = true;
            }
        } else {
            int index = getSortedRows().indexOf(row);
            if (index >= 0) {
                notifyItemChanged((hasHeader() ? 1 : 0) + index);

            }
        }

        if (RenderStats.enabled) {
            layoutTimer.stop();
        }
    }

    /**
     * Recomputes expand state over the sorted rows and rebinds everything; it does nothing when no
     * expand logic is set.
     */
    public void refreshExpandLogic() {
        if (TableAdapterBase.isSet(expandLogic)) {
            expandLogic.refresh(getSortedRows());
            notifyDataSetChanged();
        }
    }

    /**
     * The expander view is optional in a layout; when present it is shown only for expanded rows.
     */
    private void updateExpander(RowType row, View rootView) {
        View expander = rootView.findViewById(AppResources.ViewIds.EXPANDER);
        if (expander != null) {
            expander.setVisibility(row.isExpanded() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the fixed-side cells from the partitioned columns followed by the extra columns.
     * isFullWidth is true only when the model has no scrollable columns, so leftover width is
     * spread here only in that case. A NullPointerException while building is logged and gives an
     * empty list, leaving the row with no bound cells.
     */
    protected List<CellHolder> createCells(View rootView, View rowView, ColumnLayout<RowType> model, int viewType) {
        List<CellHolder> result = new ArrayList<>();

        try {
            List<TableColumn<RowType>> columnsToInspect = new ArrayList<>();

            if (model.getPartitionedColumns() != null) {
                columnsToInspect.addAll(model.getPartitionedColumns());
            }
            if (model.getExtraColumns() != null) {
                columnsToInspect.addAll(model.getExtraColumns());
            }

            boolean isFullWidth = model.getColumns().isEmpty();
            inflateCells(rowView, columnsToInspect, viewType, result, 0, AppResources.ViewIds.cell_container, isFullWidth);
            // Expanded rows also get the expand cell. When both child layouts are configured, they
            // also get a holder that inflates one pair of views per child row into the root view.
            if (viewType == ROW_EXPANDED_VIEW_TYPE) {
                if (TableAdapterBase.isSet(expandLogic)) {
                    CellHolder expandedCell = expandLogic.createExpandCell(rowView, viewType);
                    if (expandedCell != null) {
                        result.add(expandedCell);

                        if (getFirstCellLayoutId() != 0 && getSecondCellLayoutId() != 0) {
                            CellHolder expandableCellsHolder = createColumnsCell(rootView, model);
                            result.add(expandableCellsHolder);
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            LogUtils.logException(e);
            result = new ArrayList<>();
        }

        return result;
    }

    private List<CellHolder> createScrollableCells(View rowView, ColumnLayout<RowType> model, int viewType) {
        ArrayList<CellHolder> result = new ArrayList<>();
        try {
        // The fixed width is passed so computeExtraWidth subtracts the space the fixed columns
        // already take from the screen.
        int fixedWidth = computeCellsWidth(model);
        inflateCells(rowView, model.getColumns(), viewType, result, fixedWidth, getCellContainerId());
        } catch (NullPointerException e) {
            LogUtils.logException(e);
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Sums each partitioned column's percentage of the table width minus the inset, rounding each
     * down separately. Example: width 1080 and inset 40 give 1040; styles 30 and 25 give 312 + 260
     * = 572. getCellStyle is treated as a percent here.
     */
    int computeCellsWidth(ColumnLayout<RowType> model) {
        int tableWidth = getTableWidth();
        tableWidth -= columnInset;
        int cellsWidth = 0;
        for (TableColumn<RowType> column : model.getPartitionedColumns()) {
            cellsWidth += (tableWidth * column.getCellStyle()) / 100;
        }
        return cellsWidth;
    }

    /**
     * Combines createCells and createScrollableCells, chosen by isFixed. The fixed branch also
     * adds the expand cell for view type 14 when the cell state is enabled. Since && binds tighter
     * than ||, ROW_EXPANDED_VIEW_TYPE qualifies regardless of that state.
     */
    protected List<CellHolder> createCellsFor(boolean isFixed, View rootView, ColumnLayout<RowType> model, int viewType) {
        ArrayList<CellHolder> result = new ArrayList<>();

        try {
            if (isFixed) {
                List<TableColumn<RowType>> columnsToInspect = new ArrayList<>();

                if (model.getPartitionedColumns() != null) {
                    columnsToInspect.addAll(model.getPartitionedColumns());
                }
                if (model.getExtraColumns() != null) {
                    columnsToInspect.addAll(model.getExtraColumns());
                }

                inflateCells(rootView, columnsToInspect, viewType, result, 0, AppResources.ViewIds.cell_container);
                if (viewType == ROW_EXPANDED_VIEW_TYPE || viewType == 14 && TradingControl.getInstance().getState().isCellEnabled()) {
                    if (TableAdapterBase.isSet(expandLogic)) {
                        CellHolder expandedCell = expandLogic.createExpandCell(rootView, viewType);
                        if (expandedCell != null) {
                            result.add(expandedCell);

                            if (getFirstCellLayoutId() != 0 && getSecondCellLayoutId() != 0) {
                                CellHolder expandableCellsHolder = createColumnsCell(rootView, model);
                                result.add(expandableCellsHolder);
                            }
                        }
                    }
                }

            } else {
                // The scrollable branch uses the overload with isFullWidth true, so leftover
                // screen width is spread over these columns.
                int fixedWidth = computeCellsWidth(model);
                inflateCells(rootView, model.getColumns(), viewType, result, fixedWidth, AppResources.ViewIds.cell_container);
            }

        } catch (NullPointerException e) {
            LogUtils.logException(e);
            result = new ArrayList<>();
        }

        return result;
    }

    private CellHolder createColumnsCell(View rootView, ColumnLayout<RowType> model) {
        ViewGroup parent = (ViewGroup) rootView;
        return new ExpandableCellsHolder(parent, model);
    }

    /**
     * Always spreads leftover width; callers that must not spread it use the overload with
     * isFullWidth.
     */
    private void inflateCells(View rowView, List<TableColumn<RowType>> columnsToInspect, int viewType, List<CellHolder> result, int fixedWidth, int containerId) {
        inflateCells(rowView, columnsToInspect, viewType, result, fixedWidth, containerId, true);
    }

    /**
     * Handles two kinds of column. A column with a saved index has that layout inflated into the
     * container and gets a computed width. Any other column creates its holder on the row view
     * itself and is sized by bindCell. The container is looked up and cleared lazily at the first
     * saved-index column, so rows with none keep their views. If the container is missing, those
     * columns are skipped.
     */
    private void inflateCells(View rowView, List<TableColumn<RowType>> columnsToInspect, int viewType, List<CellHolder> result, int fixedWidth , int containerId, boolean isFullWidth) {
        int extraWidthOfEachCol = 0;
        int tableWidth = getTableWidth();
        tableWidth -= columnInset;
        ViewGroup parent = null;

        for (TableColumn<RowType> column : columnsToInspect) {
            CellHolder holder;

            if (column.hasSavedIndex()) {
                if (parent == null) {
                    parent = (ViewGroup) rowView.findViewById(containerId);
                    if (parent == null) {
                        continue;
                    }
                    parent.removeAllViews();
                    // Extra width is computed once per call and given equally to every saved-index
                    // column.
                    extraWidthOfEachCol = isFullWidth ? computeExtraWidth(columnsToInspect, fixedWidth) : 0;
                }
                int resId = column.getSavedIndex();
                View view = inflater.inflate(resId, parent, false);
                if (TradingControl.isLoginPending()) {
                    inflatedCount += 1;
                    long current = System.currentTimeMillis();
                    long delta = current - lastInflateLogTime;
                    if ( delta > 1000) {
                        logDebug("inflated " + inflatedCount + " cells in " + delta + "ms", true);
                        inflatedCount = 0;
                        lastInflateLogTime = current;
                    }


                }
                parent.addView(view);
                // The holder is created from the inflated cell after the cell is attached to the
                // container.
                holder = column.createHolder(view);
                if (holder instanceof FixedWidthColumn) {
                    ((FixedWidthColumn) holder).setWidth(tableWidth);
                }
                view.setId(viewIdBase + 0);

                ViewUtils.setViewName(view, null, column.getSortKey() + ".cell");
                // Width is the column's percentage of the table width plus its share of the extra.
                // For example, 1040 * 25 / 100 = 260, plus an extra of 20, gives 280.
                view.getLayoutParams().width = (tableWidth * column.getCellStyle() / 100) + extraWidthOfEachCol;
            } else {
                holder = column.createHolder(rowView);
                bindCell(rowView, viewType, holder);
            }

            ViewUtils.fixLayout(rowView);
            // Holders that implement IntListener are told the extra width so their content can use
            // the added space.
            if (extraWidthOfEachCol > 0 && holder instanceof IntListener) {
                ((IntListener) holder).onValue(extraWidthOfEachCol);
            }


            result.add(holder);
        }
    }

    /**
     * The view from the cell's createView, if any, is stretched to the screen width; a null view
     * leaves nothing to size.
     */
    protected void bindCell(View rootView, int viewType, CellHolder cell) {
        View view = cell.createView(rootView, viewType);
        if (view != null) {
            ViewGroup.LayoutParams vl = view.getLayoutParams();
            vl.width = ViewUtils.getScreenWidth(host.getActivity());
        }
    }

    /**
     * Spreads unused screen width over the saved-index columns. Example: table width 1080 minus
     * inset 40 gives 1040, minus padding 40 gives 1000. Styles 30 and 20 give 300 + 200 = 500. The
     * remainder is 1080 - 40 - fixed 300 = 740, so each column gets (740 - 500) / 2 = 120. With no
     * such columns, or no remainder beyond 500, the result is 0.
     */
    private int computeExtraWidth(List<TableColumn<RowType>> columnsToInspect, int fixedWidth) {
        int extraWidthOfEachCol = 0;
        int tableWidth = getTableWidth();
        tableWidth -= columnInset;

        int totalExtraPadding = 0;
        for (TableColumn<RowType> column : columnsToInspect) {
            totalExtraPadding += column.getExtraPadding();
        }

        tableWidth -= totalExtraPadding;

        int fullActiveWidth = 0;
        int activeColumnCount = 0;
        for (TableColumn<RowType> column : columnsToInspect) {
            if (column.hasSavedIndex()) {
                // Percentages apply to the table width after padding is taken off, while the
                // remainder below starts from the screen width.
                fullActiveWidth += (tableWidth * column.getCellStyle()) / 100;
                activeColumnCount += 1;
            }
        }
        int remain = getScreenWidth() - columnInset;
        remain -= fixedWidth;
        if (activeColumnCount > 0 && remain > fullActiveWidth) {
            extraWidthOfEachCol = (remain - fullActiveWidth) / activeColumnCount;
        }
        return extraWidthOfEachCol;
    }

    /**
     * When the delay changes while a window is open, the pending message is replaced so it fires
     * after the new delay from now; a new value of 0 makes it fire right away. Later requestUpdate
     * calls use the new value, and 0 turns pacing off.
     */
    void setPace(long availableInterval) {
        if (availableInterval != paceDelay && pacer.hasMessages(1)) {
            pacer.removeMessages(1);
            pacer.sendEmptyMessageDelayed(1, availableInterval);
        }
        paceDelay = availableInterval;
        if (TradingControl.isLoginPending()) {
            logDebug("Pace set to:" + availableInterval, false);
        }
    }

    /**
     * Chains cells left to right in a RelativeLayout. A child count of 1 means the view just added
     * is the only child, so it is pinned to the parent's left. Text cells are baseline-aligned to
     * the anchor, so all titles share one baseline.
     */
    private static void layoutCellWidth(ViewGroup parent, View view, int cellWidth) {
        RelativeLayout.LayoutParams lpt = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lpt.width = cellWidth;

        if (view instanceof TextView) {
            lpt.addRule(RelativeLayout.ALIGN_BASELINE, AppResources.ViewIds.anchor);
        }

        if (parent.getChildCount() == 1) { // first
            lpt.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            lpt.addRule(RelativeLayout.RIGHT_OF, (view.getId() - 1));
        }
    }

    /**
     * The anchor is centered vertically at the right edge. It exists only to give text cells a
     * common baseline and the row its height.
     */
    private void addHeaderAnchor(ViewGroup parent) {
        View anchor = inflater.inflate(AppResources.LayoutIds.table_header_anchor, parent, false);
        parent.addView(anchor);
        RelativeLayout.LayoutParams lpt = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        lpt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    }

    /**
     * Inflates the column's header style and finds the title by the column's cell type id. A
     * missing title is logged but the cell is still returned. Otherwise the sort model binds the
     * title so it can show and toggle the sort.
     */
    private View inflateHeaderCell(TableColumn<RowType> column, ViewGroup parent) {
        int res = column.getHeaderStyle();
        View view = inflater.inflate(res, parent, false);
        TextView columnTitleView = (TextView) view.findViewById(column.getCellType());
        if (columnTitleView == null) {
            LogUtils.logFailure("no headerCell for column " + column.getSortKey() + " found");
        } else {
            this.sortModel.bindHeaderView(columnTitleView, column);
        }
        return view;
    }

    /**
     * Returns an index in sorted order, without the header offset, or -1 when nothing matches.
     */
    public int indexOf(Predicate<RowType> predicate) {
        List<RowType> rows = getSortedRows();
        for (int i = 0; i < rows.size(); i++) {
            RowType row = rows.get(i);
            if (predicate.test(row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the title view of each column, or an empty map when the table width minus the inset
     * is not positive. An existing anchor is kept across the clear and added back first; otherwise
     * a new anchor is added before the first cell. Cell ids are viewIdBase plus the index, which
     * layoutCellWidth depends on.
     */
    private Map<TableColumn, TextView> createHeaderCells(List<TableColumn<RowType>> columnsToInspect, View rowView, int containerId, int fixedWidth, boolean isFullWidth) {
        Map<TableColumn, TextView> result = new HashMap<>();
        int tableWidth = getTableWidth();
        tableWidth -= columnInset;
        if (tableWidth <= 0) {
            return result;
        }
        ViewGroup parent = (ViewGroup) rowView.findViewById(containerId);
        View anchor = parent.findViewById(AppResources.ViewIds.anchor);
        parent.removeAllViews();
        int extraWidth = isFullWidth ? computeExtraWidth(columnsToInspect, fixedWidth): 0;

        //anchor view is used for vertical align (cell height)
        if (anchor != null) {
            parent.addView(anchor);
        }

        int cellWidth = 0;
        int idx = 0;
        for (TableColumn<RowType> column : columnsToInspect) {
            if (anchor == null && idx == 0) {
                addHeaderAnchor(parent);
            }
            View cell = inflateHeaderCell(column, parent);
            TextView tv = (TextView) cell.findViewById(column.getCellType());
            cell.setId(viewIdBase + idx);
            parent.addView(cell);

            if (tv != null) {
                result.put(column, tv);
            }
            // Header width matches the row cells: extra share plus percentage, plus the column's
            // own extra padding.
            int cellWidthPx = extraWidth + (tableWidth * column.getCellStyle() / 100) + column.getExtraPadding();
            cellWidth += cellWidthPx;
            layoutCellWidth(parent, cell, cellWidthPx);
            column.bindView(tv);
            idx++;
        }

        // Leftover width goes to the last child. Example: screen 1080, fixed 300, inset 40 and
        // cells totalling 700 leave 40, which is added to the last cell.
        int extraPadding = isFullWidth && idx > 0 ? getScreenWidth() - fixedWidth - columnInset - cellWidth : 0;
        if (extraPadding > 0) {
            // the last cell takes the remaining width
            int childCount = parent.getChildCount();
            View lastView = parent.getChildAt(childCount - 1);
            ViewGroup.LayoutParams lpt = lastView.getLayoutParams();
            lpt.width += extraPadding;
        }

        return result;
    }

    /**
     * Gives header titles a common size. It skips empty or single maps and a missing activity.
     * Each title gets the largest size that fits its width minus padding, with a floor read from
     * resources. If all sizes match, nothing changes. Otherwise it takes the average weighted by
     * count, caps it at 1.15 times the average and at the largest size, and converts by density.
     * Example: 30, 30 and 36 px at density 2 average 32, so the maximum is min(36.8, 36) / 2 = 18
     * and the minimum is 16.
     */
    public static void adjustHeaderTextSize(Map<TableColumn, TextView> headerCells, ActivityHost host) {
        Activity activity = host.getActivity();
        if (LogUtils.isEmptyMap(headerCells) || headerCells.size() == 1 || activity == null){
            return;
        }
        TypedValue typedValue = new TypedValue();
        activity.getResources().getValue(AppResources.DimenRes.web_app_column_header_min_size, typedValue, true);

        Map<Float, Integer> sizeMap = new HashMap<>();
        float currMaxSize = 0;
        for (TextView tv : headerCells.values()) {
            // Builds an exact measure spec from the layout width and reads its size back, then
            // takes off the horizontal padding to get the room left for text.
            int columnWidth = View.MeasureSpec.makeMeasureSpec(tv.getLayoutParams().width, View.MeasureSpec.EXACTLY);
            columnWidth = View.MeasureSpec.getSize(columnWidth) - tv.getPaddingLeft() - tv.getPaddingRight();
            float newSize = ViewUtils.measureTextSize(tv, tv.getText(), columnWidth, typedValue.getFloat(), 1);
            if (currMaxSize == 0 || newSize > currMaxSize) {
                currMaxSize = newSize;
            }
            // Counts how many titles fit each size; the weighted average below uses these counts.
            Integer count = sizeMap.get(newSize);
            if (count == null) {
                sizeMap.put(newSize, 1);
            } else {
                count += 1;
                sizeMap.put(newSize, count);
            }
        }


        if (sizeMap.size() != 1) {
            // The idea is to find max common size
            double sum = 0D;
            Set<Float> sizes = sizeMap.keySet();
            for (Float size : sizes) {
                Integer count = sizeMap.get(size);
                sum += size * count;
            }
            double columnsAvgSize = sum / headerCells.size();
            float maxTextSize = Math.min((float) (columnsAvgSize * 1.15), currMaxSize);
            float minTextSize = (float) (columnsAvgSize / ViewUtils.getDensity());
            maxTextSize = maxTextSize / ViewUtils.getDensity();
            // Set new values
            for (TextView tv : headerCells.values()) {
                if (tv instanceof AdjustableTextView) {
                    ((AdjustableTextView) tv).setMinTextSizeDip(minTextSize);
                }
                tv.setTextSize(maxTextSize);
            }
            if (LogUtils.isRecording()) {
                LogUtils.logMessage("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + sizeMap);
                LogUtils.logMessage(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", minTextSize, currMaxSize / ViewUtils.getDensity(), maxTextSize));
            }
            // Columns are bound again after the sizes change so they see the new text sizes.
            for (TableColumn column : headerCells.keySet()) {
                column.bindView(headerCells.get(column));
            }
        }
    }

    /**
     * Any toggle re-sorts all rows and reports the toggle as handled.
     */
    @Override
    public boolean onSortToggled(TableColumn<RowType> column, Boolean newOrder) {
        refreshSort();
        return true;
    }

    /**
     * Deferred sorting runs on the trading queue when one exists. The sorted rows and the update
     * are then posted back to the UI thread, where sortedRows is replaced.
     */
    protected void refreshSort() {
        QueueThread queue = TradingControl.getInstance().getQueue();
        if (isDeferredSort() && queue != null) {
            sortInBackground(queue);
        } else {
            applySortAndRefresh();
        }
    }

    /**
     * Synchronous path: sorts on the calling thread, then requests a paced update.
     */
    private void applySortAndRefresh() {
        sortRows();
        requestUpdate();
    }

    private void sortInBackground(QueueThread queue) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // Only the sort runs on the queue. The new list is assigned to sortedRows on the
                // UI thread, so position lookups keep the old order until then.
                final List<RowType> sorted = sortModel.sortRows(getRows());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sortedRows = sorted;
                        requestUpdate();
                    }
                });
            }
        });
    }

    /**
     * Always sorts the current unsorted rows, never the previous order.
     */
    protected void sortRows() {
        List<RowType> rows = getRows();
        sortedRows = sortModel.sortRows(rows);
    }

    public List<RowType> getSortedRows() {
        return sortedRows == null ? getRows() : sortedRows;
    }

    /**
     * Resets the sort model against the unsorted rows and drops the sorted list, so positions
     * follow source order again.
     */
    protected void clearSort() {
        sortModel.clearSort(getRows());
        sortedRows = null;
        requestUpdate();
    }

    /**
     * The column is looked up by id and handed to the sort model even when no id was saved. Rows
     * are ranked into sortedRows only when an id exists.
     */
    private void restoreSort(String sortColumnId, Boolean order) {
        TableColumn<RowType> column = tableModel.findColumn(sortColumnId);
        sortModel.setSort(column, order);
        if (sortColumnId != null) {
            List<RowType> rows = getRows();
            this.sortedRows = sortModel.sortRowsByRank(rows);
        }
    }

    private String getSortKey() {
        return sortModel != null ? sortModel.getSortSpec() : null;
    }

    /**
     * Nothing is restored without a storage key. A key with no saved entry passes null column and
     * order to restoreSort.
     */
    protected void restoreSortState(String layoutId) {
        String storageKey = getStorageKey(layoutId);
        if (!LogUtils.isEmptyText(storageKey)) {
            String sortColumnId = savedSortColumns.get(storageKey);
            Boolean order = savedSortAscending.get(storageKey);
            restoreSort(sortColumnId, order);
        }
    }

    /**
     * Without a model there is no key, so the sort is logged as not saved instead of being stored
     * under a null key.
     */
    protected void saveSortState(String layoutId, String sortColumnId, Boolean order) {
        String storageKey = getStorageKey(layoutId);
        if (LogUtils.isEmptyText(storageKey)) {
            LogUtils.logFailure("Failed to save sorting since layout is unknown.");
        } else {
            savedSortColumns.put(storageKey, sortColumnId);
            savedSortAscending.put(storageKey, order);
        }
    }

    protected void clearSavedSortState(String layoutId) {
        String storageKey = getStorageKey(layoutId);
        if (!LogUtils.isEmptyText(storageKey)) {
            savedSortColumns.remove(storageKey);
            savedSortAscending.remove(storageKey);
        }
    }

    /**
     * The key is the layout type id, with "_" and the layout id added when that id is not empty;
     * for example, type T and layout L give T_L. It is null when there is no table model.
     */
    private String getStorageKey(String layoutId) {
        ColumnLayout<RowType> model = getTableModel();
        String storageKey;
        if (model == null) {
            storageKey = null;
        } else {
            storageKey = model.getType().getId();
            if (LogUtils.isNotEmptyText(layoutId)) {
                storageKey = storageKey + "_" + layoutId;
            }
        }
        return storageKey;
    }

    /**
     * Copies the new rows unless the same list instance is passed, which is kept as is. It
     * re-sorts only when a sort is active, refreshes expand state from newRows in their given
     * order, and rebinds everything. lastRowCount is not updated here.
     */
    public void setRows(List<RowType> newRows) {
        if (newRows != rows) {
            rows.clear();
            rows.addAll(newRows);
        }
        if (sortedRows != null) {
            sortRows();
        }
        if (TableAdapterBase.isSet(expandLogic)) {
            expandLogic.refresh(newRows);
        }
        notifyDataSetChanged();
    }

    /**
     * Every debug line gets the class prefix; the flag is passed through to LogUtils.logValue.
     */
    private static void logDebug(String message, boolean recording) {
        LogUtils.logValue("BaseFixedColumnTableRowAdapter:" + message, recording);
    }

    /**
     * Clears the static timers and the generation counter that all adapters share.
     */
    public static void resetTimers() {
        uiTimer.reset();
        layoutTimer.reset();
        rowsGeneration = 0;
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Shows the rows again.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * These use expandLogic without an isSet check, so they depend on the NULL object being used
     * rather than null. Row indexes are in sorted order.
     */
    public void expandRow(int row) {
        expandLogic.expand(row, getSortedRows());
    }

    public boolean isRowExpandable(int position) {
        return expandLogic.isExpandable(position, getSortedRows());
    }

    public void applyRowSettings(Selectable selectable) {
        expandLogic.applySettings(selectable, getSortedRows(), host);
    }

    /**
     * Runs on the UI thread so grouping, search and the update request happen in that order with
     * no bind in between.
     */
    public void applyGrouping(final String searchText, final int groupLevel) {
        runOnUiThread(new Runnable() {
            public void run() {
                expandLogic.applyGrouping(getSortedRows(), searchText, groupLevel);
                applySearch(searchText);
                requestUpdate();
            }
        });
    }

    /**
     * Search works on the unsorted rows, unlike grouping, which gets the sorted list.
     */
    public void applySearch(String data) {
        if (TableAdapterBase.isSet(expandLogic)) {
            expandLogic.applySearch(data, getRows());
        }
    }

    /**
     * Read-and-clear, so each handled click is reported once. clickHandled itself is set by
     * subclasses.
     */
    boolean consumeClickFlag() {
        boolean result = clickHandled;
        clickHandled = false;
        return result;
    }

    /**
     * Positions beyond the row count are logged and ignored. setClickListener must have been
     * called before any row is clicked.
     */
    private void onRowClick(int position) {
        int rowCount = getRows().size();
        if (position < rowCount) {
            clickListener.onRowClick(position, this);
        } else {
            LogUtils.logVerbose("ignored click on row with index=" + position + "; we have only " + rowCount + " rows");
        }
    }

    /**
     * Joins the fixed and scrollable halves of one row so a single bind updates both. Either half
     * may be null.
     */
    public class RowHolder extends RecyclerView.ViewHolder {
        private final FixedRowHolder fixedHolder;
        private final ScrollableRowHolder scrollableHolder;

        public RowHolder(View view, FixedRowHolder fixed, ScrollableRowHolder scrollable) {
            super(view);
            fixedHolder = fixed;
            scrollableHolder = scrollable;
        }

        public void bind(RowType row, int position) {
            if (fixedHolder != null) {
                fixedHolder.bind(row, position);
            }

            if (scrollableHolder != null) {
                scrollableHolder.bind(row, position);
            }
        }
    }

    /**
     * Holds the scrollable half. It is marked with FixedColumnRowLayout.markFixed and reports
     * clicks with the position from its last bind, an index in sorted order.
     */
    private class ScrollableRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View itemView;
        private RowType row;
        private int position;
        private final List<CellHolder> cells;
        private final View contentView;

        private ScrollableRowHolder(View itemView, List<CellHolder> cells) {
            super(itemView);
            this.itemView = itemView;
            this.cells = cells;
            contentView = itemView.findViewById(AppResources.ViewIds.CONTENT);
            FixedColumnRowLayout.markFixed(itemView);
            this.itemView.setOnClickListener(this);
        }

        void bind(RowType row, int position) {
            this.row = row;
            for (CellHolder cell : cells) {
                cell.bind(position, row);
            }
            // The position is stored after the cells are bound; onClick reads it.
            this.position = position;
        }

        public void onClick(View view) {
            BaseFixedColumnTableRowAdapter.this.onRowClick(position);
        }
    }

    /**
     * Holds the fixed half. When expand logic is set, binding also updates the expander, and it
     * ends with requestLayout so width changes in the cells take effect.
     */
    public class FixedRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View itemView;
        private final List<CellHolder> cells;
        private RowType row;
        private int position;

        FixedRowHolder(View rowView, List<CellHolder> cells) {
            super(rowView);
            this.itemView = rowView;
            this.cells = cells;
            this.itemView.setOnClickListener(this);
        }

        void bind(RowType row, int position) {
            this.row = row;
            if (TableAdapterBase.isSet(expandLogic)) {
                updateExpander(row, this.itemView);
            }
            for (CellHolder cell : cells) {
                cell.bind(position, row);
            }
            this.position = position;
            itemView.requestLayout();
        }

        public void onClick(View view) {
            BaseFixedColumnTableRowAdapter.this.onRowClick(position);
        }
    }

    /**
     * Used for selected rows. Each bind calls onViewInflated on the row view, so subclasses can
     * fill it before the position is recorded.
     */
    private class PlaceholderRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View itemView;
        private int position;

        PlaceholderRowHolder(View rowView) {
            super(rowView);
            this.itemView = rowView;
            this.itemView.setOnClickListener(this);
        }

        void bind(int position) {
            if (itemView != null) {
                onViewInflated(itemView);
            }
            this.position = position;
        }

        public void onClick(View view) {
            BaseFixedColumnTableRowAdapter.this.onRowClick(position);
        }
    }

    /**
     * Shows an expanded row's children inline. Each child adds two views to the container, one
     * from the first and one from the second child layout.
     */
    private class ExpandableCellsHolder extends CellHolder {
        private final ViewGroup container;
        private final ColumnLayout<RowType> model;
        private final List<ChildRowHolder> childHolders = new ArrayList<>();

        ExpandableCellsHolder(ViewGroup container, ColumnLayout<RowType> model) {
            super(null);
            this.container = container;
            this.model = model;
        }

        private void clearChildren() {
            for (ChildRowHolder childRowHolder : childHolders) {
                childRowHolder.detach(container);
            }
            childHolders.clear();
        }

        private void populateChildren(List<RowType> children) {
            for (RowType row : children) {
                View childView = inflater.inflate(getFirstCellLayoutId(), container, false);
                container.addView(childView);
                FixedColumnRowLayout.markFixed(childView);
                View columnChildView = inflater.inflate(getSecondCellLayoutId(), container, false);
                container.addView(columnChildView);
                ChildRowHolder childRowHolder = new ChildRowHolder(childView, columnChildView, row);
                childHolders.add(childRowHolder);
            }
        }

        /**
         * The views are rebuilt only when the child count changes. With the same count, the
         * existing views are reused and rebound by index. A collapsed row removes all child views.
         */
        @Override
        public void setRow(Row row) {
            if (row.isExpanded()) {
                List children = row.getChildren();
                int size = children.size();
                if (size != childHolders.size()) {
                    clearChildren();
                    populateChildren(children);
                }

                for (int i = 0; i < size; i++) {
                    Row childRow = (Row) children.get(i);
                    ChildRowHolder cellHolder = childHolders.get(i);
                    cellHolder.bind(i, childRow);
                }

            } else {
                clearChildren();
            }
        }

        /**
         * Collects the cells of both child views into one list, built with view type 6, so one
         * bind fills both.
         */
        private class ChildRowHolder extends CellHolder implements View.OnClickListener {
            private final View fixedView;
            private final View scrollableView;
            private final List<CellHolder> cells = new ArrayList<>();
            private final RowType row;
            private final int columnColor;

            ChildRowHolder(View fixedView, View scrollableView, RowType row) {
                super(null);
                this.fixedView = fixedView;
                this.scrollableView = scrollableView;
                this.row = row;
                this.columnColor = ViewUtils.getBackgroundColor(fixedView, AppResources.ColorIds.table_header_bg);

                int fixedWidth = computeCellsWidth(model);
                inflateCells(fixedView, model.getColumns(), 6, cells, fixedWidth, AppResources.ViewIds.cell_container, true);
                inflateCells(scrollableView, model.getPartitionedColumns(), 6, cells, 0, AppResources.ViewIds.cell_container, false);
                fixedView.setOnClickListener(this);
                scrollableView.setOnClickListener(this);
            }

            @Override
            public void bind(int position, Row row) {
                for (CellHolder cell : cells) {
                    cell.bind(position, row);
                }
            }

            @Override
            public void setRow(Row row) {

            }

            /**
             * Removes both views of this child from the container.
             */
            public void detach(ViewGroup container) {
                container.removeView(fixedView);
                container.removeView(scrollableView);
            }

            /**
             * Colors both halves with the color read when the holder was created, then passes the
             * child row given at creation to onRowBind.
             */
            @Override
            public void onClick(View v) {
                fixedView.setBackgroundColor(columnColor);
                scrollableView.setBackgroundColor(columnColor);
                onRowBind(row);
            }
        }
    }

    /**
     * When the model is partitioned, the fixed and scrollable titles are sized together so both
     * header parts use the same text size.
     */
    public class HeaderRowHolder extends RecyclerView.ViewHolder {

        final FixedHeaderHolder fixedHeader;
        final ScrollableHeaderHolder scrollableHeader;

        public HeaderRowHolder(View view, ColumnLayout<RowType> model, int columnInset) {
            super(view);
            View fixedView = view.findViewById(AppResources.ViewIds.fixed_header_container);
            fixedHeader = new FixedHeaderHolder(fixedView, model, columnInset);

            View scrollableView = view.findViewById(AppResources.ViewIds.scrollable_header_container);
            FixedColumnRowLayout.markFixed(scrollableView);
            scrollableHeader = new ScrollableHeaderHolder(scrollableView, model, columnInset);

            if (getTableModel().isPartitioned()) {
                Map<TableColumn, TextView> allCols = new HashMap<>(fixedHeader.getCellViews());
                allCols.putAll(scrollableHeader.getCellViews());
                adjustHeaderTextSize(allCols, host);
            }
            // Empty listener so that clicks on the header are consumed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        /**
         * Each half rebuilds only if its model version or the sort spec changed since its last
         * build.
         */
        public void refresh() {
            fixedHeader.refreshIfChanged();
            scrollableHeader.refreshIfChanged();
        }
    }

    /**
     * Rebuilds the header cells when the model version or the sort spec changes. columnCount holds
     * the constructor's third argument, and a value that is not positive skips building.
     */
    private abstract class HeaderHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final Map<TableColumn, TextView> cellViews = new HashMap<>();
        private int sortVersion;
        final ColumnLayout<RowType> model;

        private String sortKey;
        private final int columnCount;


        HeaderHolder(View itemView, ColumnLayout<RowType> model, int columnInset) {
            super(itemView);
            container = itemView.findViewById(getContainerId());
            this.columnCount = columnInset;
            this.model = model;
            this.sortVersion = model.getVersion();
            this.sortKey = getSortKey();
            // The model and the container are assigned before rebuildCells, because the subclass
            // getters it calls read the model.
            rebuildCells();
        }

        protected Map<TableColumn, TextView> getCellViews() {
            return cellViews;
        }

        void refreshIfChanged() {
            int newVersion = model.getVersion();
            String curSortKey = getSortKey();
            // equalsOrBothEmpty treats null and empty sort specs as equal, so switching between
            // them does not rebuild.
            if (this.sortVersion != newVersion || !LogUtils.equalsOrBothEmpty(curSortKey, this.sortKey)) {
                rebuildCells();
                this.sortVersion = newVersion;
                this.sortKey = curSortKey;
            }
        }

        void rebuildCells() {
            if (columnCount <= 0) {
                return;
            }
            cellViews.clear();
            List<TableColumn<RowType>> columns = getColumns();
            // getColumnOffset is used as the fixed width, and isSortable is passed as the
            // isFullWidth argument that decides whether leftover width is spread.
            Map<TableColumn, TextView> headerCells = createHeaderCells(columns, container, getHeaderContainerId(), getColumnOffset(), isSortable());
            cellViews.putAll(headerCells);
        }
        protected abstract int getContainerId();
        protected abstract int getHeaderContainerId();
        protected abstract int getColumnOffset();
        protected abstract boolean isSortable();
        protected abstract List<TableColumn<RowType>> getColumns();
    }

    /**
     * Fixed header: partitioned columns go into header_container with offset 0. Leftover width is
     * spread only when the model has no scrollable columns.
     */
    private class FixedHeaderHolder extends HeaderHolder {
        @Override
        protected int getContainerId() {
            return AppResources.ViewIds.fixed_header_container;
        }

        @Override
        protected int getHeaderContainerId() {
            return AppResources.ViewIds.header_container;
        }

        @Override
        protected int getColumnOffset() {
            return 0;
        }

        @Override
        protected boolean isSortable() {
            return model.getColumns().isEmpty();
        }

        @Override
        protected List<TableColumn<RowType>> getColumns() {
            return model.getPartitionedColumns();
        }

        FixedHeaderHolder(View itemView, ColumnLayout<RowType> model, int columnInset) {
            super(itemView, model, columnInset);
        }
    }

    /**
     * Scrollable header: the scrollable columns are offset by the fixed cells' width, and leftover
     * width is always spread.
     */
    private class ScrollableHeaderHolder extends HeaderHolder {

        @Override
        protected int getContainerId() {
            return AppResources.ViewIds.scrollable_header_container;
        }

        @Override
        protected int getHeaderContainerId() {
            return AppResources.ViewIds.scrollable_header_container;
        }

        @Override
        protected int getColumnOffset() {
            return BaseFixedColumnTableRowAdapter.this.computeCellsWidth(model);
        }

        @Override
        protected boolean isSortable() {
            return true;
        }

        @Override
        protected List<TableColumn<RowType>> getColumns() {
            return model.getColumns();
        }

        ScrollableHeaderHolder(View itemView, ColumnLayout<RowType> model, int columnInset) {
            super(itemView, model, columnInset);
        }
    }
}
