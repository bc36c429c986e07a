/*
 * Adapts a subclass-supplied list of rows to an Android ListView, building each row view from
 * per-column cells whose widths are percentages of the table width. The cell holders are cached in
 * each view's tag together with the layout id and version, so a recycled view is rebuilt only when
 * its layout changed. getCount, getItem and getView all read getVisibleRows, which returns the
 * sorted list once a sort has run and the raw getRows otherwise. Change notifications go through
 * notifyPaced, which merges bursts into one Handler-timed update, and viewport checks can drop
 * updates for rows out of view. Expansion and selection go to the expand logic made in the
 * constructor, and sort choices live in static maps shared by every instance.
 */
package atws.shared.ui.table;

import atws.shared.activity.callback.Callback;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.session.Selectable;
import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources;
import atws.shared.activity.partitions.PartitionDetailsTable;
import atws.shared.ui.component.RenderStats;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.ViewUtils;
import com.connection.util.DebugLog;
import pricing.TradingControl;
import app.rows.Row;
import app.LogUtils;
import app.QueueThread;

/**
 * Base adapter for tables shown within a ListView: header, row selection and row expansion.
 * Expansion is handled by the expand logic ("expandLogic"); the rows themselves know nothing about it.
 */
public abstract class BaseTableAdapter<RowType extends Row> extends BaseAdapter implements RecoveryCallback<RowType>, TableCallbacks<RowType> {

    /**
     * Static, so shared by all adapters; notifyRowChanged increments it only while RenderStats is
     * enabled and the changed row lies outside the ListView's visible range.
     */
    public static int ignoredNotifications;
    // Disables pacing - notify immediate
    public static boolean paceDisabled = false;
    private final LayoutInflater inflater;
    private final ActivityHost host;
    private final int defaultRowLayout;
    /**
     * When true, a RowViewHolder is appended after the other holders each time a row view's holder
     * list is built.
     */
    private final boolean useRowHolder;
    /**
     * Stays null until a sort runs, so getVisibleRows falls back to getRows; only clearSortedRows
     * sets it back to null.
     */
    private List<RowType> sortedRows;
    protected final SortingModel<RowType> headerSorter;
    /**
     * Its version is raised by updateColumns, resortRows and sortAsync, and every raise makes
     * getView rebuild the holders of recycled views.
     */
    private ColumnLayout<RowType> columnLayout;
    protected final TableAdapterBase<RowType, ?, ?> expandLogic;
    /**
     * Runs either through runOnUiThread or directly from pacingHandler once a pace window closes.
     */
    protected Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            onBeforeNotify();
            notifyDataSetChanged();

            if (TradingControl.isLoginPending()) {
                logDebug("Update", false);
            }
        }
    };

    /**
     * Same notify as notifyRunnable without the login-pending log; only refreshImmediately uses
     * it.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            onBeforeNotify();
            notifyDataSetChanged();
        }
    };

    /**
     * -1 means no viewport is set. The end is start + length and isInViewPort includes both ends,
     * so setViewPort(10, 5) accepts positions 10 to 15.
     */
    private int viewPortStart = -1, viewPortEnd = -1; // viewport visible region start and end
    public static boolean useSingleRowUpdate = true;

    private int headerBgColor = -1;
    private ListView listView;
    /**
     * Zero means every notifyPaced call notifies at once; setPace changes it.
     */
    private long paceDelay = 0;
    /**
     * Starts at -1, which no list size can equal, so the first notifyPaced always notifies at
     * once.
     */
    private int previousRowCount = -1;

    /**
     * notifyPaced sets it while a pace window is open, and the handler reads and clears it;
     * volatile because the two may run on different threads.
     */
    private volatile boolean pendingUpdate; // indicates if for last pacer update event there were real update

    /**
     * Static maps shared by all instances, keyed by getLayoutKey; clearSavedSorting empties both.
     */
    private static Map<String, String> sortColumns = new HashMap<String, String>();
    private static Map<String, Boolean> sortAscending = new HashMap<String, Boolean>();

    /**
     * Message 1 marks an open pace window. Handler(Callback) binds to the looper of the thread
     * that builds the adapter. When the message fires, a notify runs only if an update arrived
     * during the window, and no new window is scheduled, so the next notifyPaced opens one.
     */
    private final Handler pacingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Read then clear, so an update marked after this point opens a fresh window instead
            // of being lost.
            final boolean sent = pendingUpdate;
            pendingUpdate = false;

            if (sent) {
                notifyRunnable.run();

                if (TradingControl.isLoginPending()) {
                    logDebug("Table paced update executed", true);
                }
            }

            return true;
        }
    });

    private static void logDebug(String reason, boolean partLock) {
        LogUtils.logValue("BaseTableAdapter:" + reason, partLock);
    }

    /**
     * Together with inflatedCount this limits the inflate log in inflateCells to at most one line
     * per second, and only while login is pending.
     */
    private long lastInflateLogTime = System.currentTimeMillis();
    private int inflatedCount = 0;

    /**
     * Static profilers; they are started and stopped only when RenderStats.enabled is true.
     */
    public static DebugLog notifyProfiler = new DebugLog();
    public static DebugLog runProfiler = new DebugLog();

    public ColumnLayout<RowType> getTableDefinition() {
        return columnLayout;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public BaseTableAdapter(Activity activity, int defaultRowLayout, boolean useRowHolder, ColumnLayout<RowType> columnLayout) {
        this(new ActivityHost.DirectActivityHost(activity), defaultRowLayout, useRowHolder, columnLayout);
    }

    public BaseTableAdapter(DialogFragmentHost fragmentHost, int defaultRowLayout, boolean useRowHolder, ColumnLayout<RowType> columnLayout) {
        this(new ActivityHost.FragmentActivityHost(fragmentHost), defaultRowLayout, useRowHolder, columnLayout);
    }

    /**
     * The host must be set before getActivity is read. createExpandLogic and createHeaderAdapter
     * are overridable and run during construction, so an override runs before the subclass's own
     * field initialisers.
     */
    public BaseTableAdapter(ActivityHost host, int defaultRowLayout, boolean useRowHolder, ColumnLayout<RowType> columnLayout) {
        this.host = host;
        this.defaultRowLayout = defaultRowLayout;
        this.useRowHolder = useRowHolder;
        this.columnLayout = columnLayout;
        final Activity activity = host.getActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default createExpandLogic returns TableAdapterBase.NULL_LOGIC; a null result is only
        // logged.
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            LogUtils.logVerbose("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");

        }
        headerSorter = createHeaderAdapter(activity);
        headerBgColor = ViewUtils.resolveColor(activity, AppResources.ColorIds.table_header_bg);
    }

    /**
     * Passes this adapter as the sorter's callback target; override to use another SortingModel.
     */
    protected SortingModel<RowType> createHeaderAdapter(final Context context) {
        return new SortingModel<RowType>(context, this);
    }

    /**
     * Hook run just before notifyDataSetChanged by notifyRunnable and refreshRunnable, but not by
     * the direct notify methods.
     */
    protected void onBeforeNotify() {
    }

    public void resetState() {
    }

    protected TableAdapterBase<RowType, ?, ?> createExpandLogic() {
        return TableAdapterBase.NULL_LOGIC;
    }

    /**
     * Override to return true when a recycled view was built for another kind of row; getView then
     * inflates a fresh view instead of reusing it.
     */
    protected boolean isRowTypeChanged(RowType row, View v) {
        return false;
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public void runOnUiThread(Runnable runnable) {
        host.runOnUiThread(runnable);
    }

    @Override
    public int getCount() {
        return getVisibleRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value feeds ListView recycling, so any type other than 0 has to stay below
        // getViewTypeCount.
        return getRowViewType(getVisibleRows().get(position));
    }

    /**
     * Returns the view type of the given row; all rows share one type by default.
     */
    protected int getRowViewType(RowType rt) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Three cases: no recycled view, or one of another row type, means a fresh inflate. A view
        // whose layout id or version is stale is kept, its cell_container emptied and its holders
        // rebuilt. Any other recycled view is rebound with the holders found in its tag.
        final RowType row = getVisibleRows().get(position);
        final boolean layoutVersionNotMatched = convertView != null && isLayoutChanged(row, convertView);
        final boolean rowTypeNotMatched = convertView != null && isRowTypeChanged(row, convertView);
        // Read before the try block so the catch handler can log it.
        ArrayList<CellHolder> inHolders = convertView == null ? null : (ArrayList<CellHolder>) convertView.getTag();
        try {
            ArrayList<CellHolder> holders;
            View rv;
            if (convertView == null || layoutVersionNotMatched || rowTypeNotMatched) {
                rv = convertView;
                // With convertView null, layoutVersionNotMatched is false, so this condition is
                // true and the view is inflated.
                if (!layoutVersionNotMatched || rowTypeNotMatched) {
                    rv = inflater.inflate(getRowLayoutId(row), parent, false);
                } else {
                    ViewGroup view = (ViewGroup) convertView.findViewById(AppResources.ViewIds.cell_container);
                    if (view != null) {
                        view.removeAllViews();
                    }
                }
                // Index 0 of the new list is the LayoutVersionHolder that isLayoutChanged reads on
                // later recycles.
                holders = createRowHolders(rv, row);
                if (useRowHolder) {
                    holders.add(new RowViewHolder(rv));
                }
                rv.setTag(holders);

                if (TradingControl.isLoginPending()) {
                    logDebug("Table row inflated", true);
                }
            } else {
                holders = inHolders;
                rv = convertView;
            }
            // By default isFakeRow returns row.isSelected(), so a selected row shows its FAKE_ROW
            // view and hides CONTENT.
            boolean fake = isFakeRow(row);
            View view = rv.findViewById(AppResources.ViewIds.CONTENT);
            if (view != null) {
                view.setVisibility(fake ? View.GONE : View.VISIBLE);
            }

            view = rv.findViewById(AppResources.ViewIds.FAKE_ROW);
            if (view != null) {
                if (fake) {
                    view.setVisibility(View.VISIBLE);
                    onRowViewBound(view);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            // Expander visibility is bound only when real expand logic is present.
            if (TableAdapterBase.hasLogic(expandLogic)) {
                bindExpander(row, rv);
            }
            bindHolders(rv, row, holders, position);
            return rv;
        } catch (NullPointerException e) {
            LogUtils.logFailure("bz80887 error: position=" + position + "; row=" + row);
            LogUtils.logFailure(" layoutVerNotMatched=" + layoutVersionNotMatched + "; " +
                    "rowTypeNotMatched=" + rowTypeNotMatched + "; " +
                    "convertView=" + convertView);

            if (convertView != null && inHolders != null) {
                LogUtils.logFailure(" inHolders=" + inHolders);
                LogUtils.logFailure(" rowLayout=" + getRowLayout(row));
                LogUtils.logFailure(" holders=" + (ArrayList<CellHolder>) convertView.getTag());
            }
            throw e;
        }
    }

    protected void onRowViewBound(View convertView) {
    }

    /**
     * Shows the EXPANDER view only for an expanded row; a row layout without that view is left as
     * it is.
     */
    protected void bindExpander(RowType row, View convertView) {
        final View expanderView = convertView.findViewById(AppResources.ViewIds.EXPANDER);
        if (expanderView != null) {
            expanderView.setVisibility(row.isExpanded() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isFakeRow(RowType row) {
        return row.isSelected();
    }

    /**
     * True when the tag has no holders, or when the row's layout id or version differs from the
     * LayoutVersionHolder at index 0. For example, a view built at version 3 after updateColumns
     * raised the layout to version 4 returns true.
     */
    private boolean isLayoutChanged(RowType row, View convertView) {
        boolean res;
        final ArrayList<CellHolder> holders = (ArrayList<CellHolder>) convertView.getTag();
        if (holders == null) {
            res = true;
        } else {
            final LayoutVersionHolder lVerHolder = (LayoutVersionHolder) holders.get(0);
            ColumnLayout<RowType> rowLayout = getRowLayout(row);
            final String rowLayoutId = rowLayout.getId();
            if (!LogUtils.equalsLayout(rowLayoutId, lVerHolder.getLayoutId())) {
                logDebug("layoutVerNotMatched: layout are different: rowLayout=" + rowLayoutId + "; LayoutVersionHolder=" + lVerHolder, true);
                res = true;
            } else {
                final int rowLayoutVer = rowLayout.getVersion();
                if (rowLayoutVer != lVerHolder.getLayoutVersion()) {
                    res = true;
                    logDebug("layoutVerNotMatched: same layout but different versions " +
                            "rowLayout.version=" + rowLayoutVer + "; LayoutVersionHolder=" + lVerHolder, true);
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    @Override
    public Object getItem(int i) {
        return getVisibleRows().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself, so an id does not follow its row across a sort.
        return i;
    }

    /**
     * Looks up the view through the host; used when no header view is passed in.
     */
    protected View findHeaderView(int id) {
        return host.findViewById(id);
    }

    protected List<TableColumn<RowType>> getColumns() {
        return columnLayout.getVisibleColumns();
    }

    protected int getRowLayoutId(RowType item) {
        return defaultRowLayout;
    }

    protected ColumnLayout<RowType> getRowLayout(RowType item) {
        return columnLayout;
    }

    /**
     * The list holds, in order, the version holder, one holder per visible column, then possibly
     * the expand holder and the child-rows holder. Capacity is the column count plus 2. If
     * building throws a NullPointerException, it is logged and an empty list is returned instead.
     */
    private ArrayList<CellHolder> createRowHolders(View convertView, RowType row) {
        final ColumnLayout<RowType> rowLayout = getRowLayout(row);
        ArrayList<CellHolder> holders = new ArrayList<CellHolder>(rowLayout.getVisibleColumns().size() + 2);
        holders.add(new LayoutVersionHolder<RowType>(rowLayout));
        try {
            inflateCells(convertView, row, rowLayout, holders);
            // The child-rows holder needs all of the following: a plain row, real expand logic, a
            // non-null expand holder, PartitionDetailsTable available and a non-zero
            // getChildRowsWidth, whose default is 0.
            if (row.isPlain() && TableAdapterBase.hasLogic(expandLogic)) {
                final CellHolder holder = expandLogic.createExpandHolder(convertView, row);
                if (holder != null) {
                    holders.add(holder);
                    if (PartitionDetailsTable.isAvailable()) {
                        final int width = getChildRowsWidth();
                        if (width != 0) {
                            // The value from getChildRowsWidth is passed on as the layout id that
                            // ChildRowsHolder inflates.
                            final CellHolder cholder = createChildRowsHolder(convertView, rowLayout, width);
                            if (cholder != null) {
                                holders.add(cholder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            LogUtils.logException(npe);
            holders = new ArrayList<CellHolder>();
        }
        return holders;
    }

    /**
     * Returns null and logs when the row view has no child_rows_container_holder; the caller then
     * adds no holder.
     */
    private CellHolder createChildRowsHolder(final View v, final ColumnLayout<RowType> columnLayout, final int holderLayoutId) {
        final CellHolder ret;
        final ViewGroup childRowsContainer = (ViewGroup) v.findViewById(AppResources.ViewIds.child_rows_container_holder);
        if (childRowsContainer == null) {
            LogUtils.logFailure("no child_rows_container found");
            ret = null;
        } else {
            ret = new ChildRowsHolder(childRowsContainer, columnLayout, holderLayoutId);
        }
        return ret;
    }

    /**
     * Columns with a saved index get a cell inflated from that layout into cell_container, sized
     * as a percentage of the table width. Other columns find their cell within the row view itself
     * and get the full available width. One holder is appended to holders for each column
     * processed.
     */
    void inflateCells(View convertView, RowType row, ColumnLayout<RowType> rowLayout, List<CellHolder> holders) {
        final List<TableColumn<RowType>> columns = rowLayout.getVisibleColumns();
        ViewGroup cellContainer = null;
        int extraPadding = 0;
        int availableWidth = getTableWidth(host.getActivity());
        int layoutId;
        View view;
        for (TableColumn<RowType> column : columns) {
            final CellHolder cellHolder;
            if (column.hasSavedIndex()) {
                // The container is looked up, cleared and measured once, at the first saved-index
                // column.
                if (cellContainer == null) {
                    cellContainer = (ViewGroup) convertView.findViewById(AppResources.ViewIds.cell_container);
                    // The lookup stays null, so the next saved-index column tries again and is
                    // skipped the same way.
                    if (cellContainer == null) {
                        // no cell container in this row view - skip the column
                        continue;
                    }
                    cellContainer.removeAllViews();
                    extraPadding = computeCellWidth(columns, cellContainer);
                    // The container's left plus right padding is taken off once. For example, a
                    // table width of 1080 with 20 of padding leaves 1060 for the percentages.
                    availableWidth -= getHorizontalPadding(cellContainer);
                }
                layoutId = column.getSavedIndex();
                view = inflater.inflate(layoutId, cellContainer, false);
                if (TradingControl.isLoginPending()) {
                    inflatedCount++;
                    long curTime = System.currentTimeMillis();
                    long delta = curTime - lastInflateLogTime;
                    if (delta > 1000) {
                        logDebug("inflated " + inflatedCount + " cells in " + delta + "ms", true);
                        inflatedCount = 0;
                        lastInflateLogTime = curTime;
                    }
                }

                cellContainer.addView(view);
                cellHolder = createCellHolder(column, view);
                // A fixed-width holder receives the padded available width.
                if (cellHolder instanceof FixedWidthColumn) {
                    ((FixedWidthColumn) cellHolder).setFixedWidth(availableWidth);
                }

                // Every cell gets this same id value, and the sort key tag tells the cells apart.
                view.setId(1862861109);
                ViewUtils.tagView(view, null, column.getSortKey() + ".cell");
                // Integer division, then the shared extra width from computeCellWidth. With 1060
                // available, a style of 25 and 129 extra, the width is 265 + 129 = 394.
                final int width = (availableWidth * column.getCellStyle()) / 100 + extraPadding;
                view.getLayoutParams().width = width;
            } else {
                cellHolder = createCellHolder(column, convertView);
                view = cellHolder.getCellView(convertView, row);
                if (view != null) {
                    view.getLayoutParams().width = ViewUtils.getAvailableWidth(host.getActivity());
                }
            }
            // Applied to the whole row view once per column.
            ViewUtils.applyDefaults(convertView);
            // Holders that listen for an int get the extra per-cell width, but only when it is
            // positive.
            if (extraPadding > 0 && cellHolder instanceof IntListener) {
                ((IntListener) cellHolder).onValue(extraPadding);
            }
            holders.add(cellHolder);
        }
    }

    protected CellHolder createCellHolder(final TableColumn<RowType> column, final View inRow) {
        return column.createHolder(inRow);
    }

    protected int getTableWidth(Context context) {
        return ViewUtils.getDisplayWidth(context);
    }

    /**
     * Splits the width left over among saved-index columns. For example: table width 1080 minus 20
     * of padding minus the columns' extra padding (say 0) gives 1060. Styles 30 and 40 give 318 +
     * 424 = 742. With a screen width of 1000 each column gets (1000 - 742) / 2 = 129. It returns 0
     * when there are no such columns or the raw sum is not below the screen width.
     */
    protected int computeCellWidth(final List<TableColumn<RowType>> columns, final ViewGroup view) {
        int cellWidth = 0;
        final int horizontalPadding = getHorizontalPadding(view);

        int availableWidth = getTableWidth(host.getActivity()) - horizontalPadding;
        final int screenWidth = ViewUtils.getAvailableWidth(host.getActivity());

        for (TableColumn<RowType> c : columns) {
            availableWidth -= c.getExtraPadding();
        }

        int rawWidth = 0;
        int count = 0;
        for (TableColumn<RowType> c : columns) {
            if (!c.hasSavedIndex()) {
                continue;
            }
            // Multiplied before dividing, so integer rounding happens once per column.
            rawWidth += c.getCellStyle() * availableWidth / 100;
            count++;
        }

        if (count > 0 && screenWidth > rawWidth) {
            cellWidth = (screenWidth - rawWidth) / count;
        }
        return cellWidth;
    }

    protected static int getHorizontalPadding(final ViewGroup view) {
        return view.getPaddingRight() + view.getPaddingLeft();
    }

    /**
     * Each holder is bound, then its content view, if any, goes through bindRowView with the row,
     * which may bind header cells inside that view.
     */
    protected void bindHolders(View convertView, RowType row, ArrayList<CellHolder> holders, int position) {
        for (CellHolder holder : holders) {
            holder.bindRow(position, row);
            final View v = holder.getContentView(convertView, row);
            if (v != null) {
                bindRowView(v, row);
            }
        }
    }

    protected int getTrailingWidth() {
        return 0;
    }

    /**
     * A no-op while paceDisabled is set, which leaves the delay at 0, so updates are immediate.
     * When the delay changes while a window is open, the window restarts with the new delay
     * counted from now.
     */
    public void setPace(long paceDelay) {
        if (paceDisabled) {
            return;
        }
        if (paceDelay != this.paceDelay && pacingHandler.hasMessages(1)) { // cancel pending notifyRunnable task and fire newly planned one
            pacingHandler.removeMessages(1);
            pacingHandler.sendEmptyMessageDelayed(1, paceDelay);
        }
        this.paceDelay = paceDelay;

        if (TradingControl.isLoginPending()) {
            logDebug("Pace set to:" + paceDelay, false);
        }
    }

    /**
     * Notifies at once when the row count changed or the delay is 0. When no window is open, it
     * notifies at once and opens a window. Inside a window it only marks an update pending. With a
     * 500 ms delay and three calls within 500 ms, the first notifies, the next two only mark, and
     * the handler notifies once when the window closes.
     */
    public void notifyPaced() {
        // The count comes from getRows, not from the sorted visible rows.
        int rowCount = getRows().size();

        // row count changed - notify without pacing
        if (getRows().size() != previousRowCount) {
            if (TradingControl.isLoginPending()) {
                logDebug("rows num changed - notify without pace (" + previousRowCount + "->" + rowCount + ")", true);
            }
            runOnUiThread(notifyRunnable);
        } else if (paceDelay == 0) {
            runOnUiThread(notifyRunnable);
        } else if (!pacingHandler.hasMessages(1)) {
            runOnUiThread(notifyRunnable);
            pendingUpdate = false;
            pacingHandler.sendEmptyMessageDelayed(1, paceDelay);

            if (TradingControl.isLoginPending()) {
                logDebug("Table executed pacer started", true);
            }
        } else {
            pendingUpdate = true;
        }
        // Updated on every path, so only a change since the previous call bypasses pacing.
        previousRowCount = rowCount;
    }

    /**
     * Only the range is stored; notifyRowChangedIfVisible, notifyRowsChanged and notifyRowAt use
     * it to drop updates out of view.
     */
    public void setViewPort(final int start, final int length) {
        viewPortStart = start;
        viewPortEnd = start + length;

        if (TradingControl.isLoginPending()) {
            logDebug("View port set:" + viewPortStart + "-" + viewPortEnd, false);
        }
    }

    protected boolean isViewPortSet() {
        return viewPortStart != -1;
    }

    /**
     * Without a ListView it falls back to the viewport check. With one, a posted task on the UI
     * thread finds the row's position. Off-screen rows are ignored. On-screen rows are rebound in
     * place when single-row updates are on, and otherwise go through the pacer. A row not among
     * the visible rows goes to notifyRowChangedIfVisible.
     */
    public void notifyRowChanged(final RowType row) {
        if (RenderStats.enabled) {
            notifyProfiler.start();
        }
        if (listView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (RenderStats.enabled) {
                        runProfiler.start();
                    }
                    final int pos = getVisibleRows().indexOf(row);
                    if (pos >= 0) {
                        final int firstPos = listView.getFirstVisiblePosition();
                        if (pos < firstPos || pos > listView.getLastVisiblePosition()) {
                            if (RenderStats.enabled) {
                                ignoredNotifications++;
                            }
                        } else if (useSingleRowUpdate) {
                            // ListView children are numbered from the first visible position,
                            // hence the offset.
                            View v = listView.getChildAt(pos - firstPos);
                            if (v != null) {
                                // A child tagged as a footer means the list and the adapter
                                // disagree, so the paced full update is used instead.
                                if (v.getTag(AppResources.ColumnDimens.is_footer_view_key) == null) {
                                    // Rebinds the existing child by passing it as convertView; the
                                    // returned view is not used.
                                    getView(pos, v, listView);
                                } else {
                                    LogUtils.logVerbose("list-adapter not in sync, notifySingleRow ignored");
                                    notifyPaced();
                                }
                            }
                        } else {
                            notifyPaced();
                        }
                    } else {
                        // Position is -1 here; with a viewport starting at 0 or later that
                        // position is outside it, so no notify follows.
                        notifyRowChangedIfVisible(row);
                    }
                    if (RenderStats.enabled) {
                        runProfiler.stop();
                    }
                }
            });
        } else {
            notifyRowChangedIfVisible(row);
        }
        if (RenderStats.enabled) {
            notifyProfiler.stop();
        }
    }

    /**
     * Without a viewport this always notifies through the pacer. With one, the position is found
     * on the UI thread and only a row within the viewport triggers the notify.
     */
    public void notifyRowChangedIfVisible(final RowType row) {
        if (!isViewPortSet()) {
            notifyPaced();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int pos = getVisibleRows().indexOf(row);
                    if (isInViewPort(pos)) {
                        notifyPaced();
                    }
                }
            });
        }
    }

    /**
     * An empty array or an unset viewport notifies at once. Otherwise the first index inside the
     * viewport triggers one paced notify and the loop stops.
     */
    public void notifyRowsChanged(final int[] rowIndexes) {
        if (viewPortStart == -1 || rowIndexes.length == 0) {
            notifyPaced();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int rowIndex : rowIndexes) {
                        if (isInViewPort(rowIndex)) {
                            notifyPaced();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same viewport rule as notifyRowsChanged, for one position.
     */
    public void notifyRowAt(final int position) {
        if (viewPortStart == -1) {
            notifyPaced();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInViewPort(position)) {
                        notifyPaced();
                    }
                }
            });
        }
    }

    /**
     * Inclusive at both ends; with the viewport unset it is -1 to -1.
     */
    private boolean isInViewPort(int pos) {
        return pos <= viewPortEnd && pos >= viewPortStart;
    }

    /**
     * Refreshes the table immediately, bypassing the pacer.
     */
    public void refreshImmediately() {
        // The layout cache is cleared first so the rebind measures again.
        ViewUtils.clearLayoutCache();
        runOnUiThread(refreshRunnable);
    }

    @Override
    public void refreshHeader() {
        // A null header makes getHeaderContainer search the host's views.
        bindHeader((View) null);
    }

    public void bindHeader(View header) {
        bindRowView(header, null);
    }

    /**
     * A header container already stamped with the current layout version is skipped, and only the
     * version is compared. Otherwise it is stamped, and the cells are bound. A null row first
     * applies header widths to columns without a saved index and uses the table's own layout,
     * while a real row uses its row layout.
     */
    public void bindRowView(View view, RowType row) {
        final ViewGroup headerCont = getHeaderContainer(view);
        if (headerCont != null) {
            final LayoutVersionHolder lvh = (LayoutVersionHolder) headerCont.getTag();
            if (lvh != null) {
                if (lvh.getLayoutVersion() == columnLayout.getVersion()) {
                    return;
                }
            }
            headerCont.setTag(new LayoutVersionHolder<RowType>(columnLayout));
        }

        ColumnLayout<RowType> rowLayout = null;
        if (row == null) {
            final int availWidth = ViewUtils.getAvailableWidth(host.getActivity());
            applyColumnWidths(availWidth);
        } else {
            rowLayout = getRowLayout(row);
        }
        bindHeaderCells(view, rowLayout);
    }

    /**
     * Skips the version check and applyColumnWidths; used after an async sort, which has already
     * raised the version.
     */
    private void bindHeaderView(View header) {
        bindHeaderCells(header, (ColumnLayout<RowType>) null);
    }

    /**
     * Does nothing when the table width is not positive. Header cells are built only for
     * saved-index columns and given ids of the base value plus index, so each one can be placed
     * right of the one before. Unlike row cells, each width also adds the column's own extra
     * padding.
     */
    private void bindHeaderCells(View header, final ColumnLayout<RowType> rowLayout) {
        int availableWidth = getTableWidth(host.getActivity());
        if (availableWidth > 0) {
            final List<TableColumn<RowType>> columns = (rowLayout == null ? columnLayout : rowLayout).getVisibleColumns();
            ViewGroup headerContainer = null;
            int extraPadding = 0;
            int totalPadding = 0;
            View anchor = null;
            int index = 0;
            Map<TableColumn, TextView> columnTextViewMap = new HashMap<TableColumn, TextView>();

            for (TableColumn<RowType> column : columns) {
                if (column.hasSavedIndex()) {
                    if (headerContainer == null) {
                        headerContainer = getHeaderContainer(header);
                        // The anchor is taken before removeAllViews and added back straight after,
                        // so it survives the rebuild.
                        anchor = headerContainer.findViewById(AppResources.ViewIds.anchor);
                        headerContainer.removeAllViews();
                        extraPadding = computeCellWidth(columns, headerContainer);
                        availableWidth -= getHorizontalPadding(headerContainer);
                        if (anchor != null) {
                            headerContainer.addView(anchor);
                        }
                    }

                    if (anchor == null && index == 0) {
                        // We need invisible view anchored by right border of cell_container,
                        // then our header views will be anchored by this invisible view and we
                        // manage it by rules.
                        addHeaderAnchor(headerContainer);
                    }

                    View headerView = createHeaderCell(column);
                    TextView label = (TextView) headerView.findViewById(column.getCellType());
                    if (label != null) {
                        columnTextViewMap.put(column, label);
                    }
                    headerView.setId(1862861109 + index);
                    headerContainer.addView(headerView);
                    // For example, 1000 available, a style of 30, 50 shared extra and 10 column
                    // padding give 300 + 50 + 10 = 360.
                    int cellWidth = (availableWidth * column.getCellStyle()) / 100 + extraPadding + column.getExtraPadding();
                    layoutHeaderCell(headerContainer, headerView, cellWidth);

                    column.bindView(label);
                    index++;
                    // Despite its name this sums the cell widths, which addFillerView compares
                    // with the available width.
                    totalPadding += cellWidth;
                }
            }
            // With no saved-index columns the container is still null here, and addFillerView
            // checks for that.
            addFillerView(headerContainer, totalPadding);
            // Only partitioned tables adjust text sizes, using the labels collected above.
            if (getTableDefinition().isPartitioned()) {
                BaseFixedColumnTableRowAdapter.adjustHeaderTextSize(columnTextViewMap, host);
            }
        }
    }

    /**
     * The background colour is set again on each lookup.
     */
    private ViewGroup getHeaderContainer(View header) {
        final ViewGroup headerCont = (ViewGroup) (header == null ? findHeaderView(AppResources.ViewIds.header_container) : header.findViewById(AppResources.ViewIds.header_container));
        if (headerCont != null) {
            headerCont.setBackgroundColor(headerBgColor);
        }
        return headerCont;
    }

    /**
     * Layouts "headerText" view using width and layout rules.
     */
    private static void layoutHeaderCell(ViewGroup headerContainer, View headerText, int cellWidth) {
        final RelativeLayout.LayoutParams hlayoutParams = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
        hlayoutParams.width = cellWidth;
        if (headerText instanceof TextView) {
            hlayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, AppResources.ViewIds.anchor);
        }
        if (headerContainer.getChildCount() == 1) {
            hlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        } else {
            hlayoutParams.addRule(RelativeLayout.RIGHT_OF, headerText.getId() - 1); // other views are placed right of the previous view
        }
    }

    /**
     * Adds an invisible anchor view aligned to the right border of the header container, centered vertically.
     */
    private void addHeaderAnchor(final ViewGroup headerContainer) {
        final View v = inflater.inflate(AppResources.LayoutIds.table_header_anchor, null, false);
        headerContainer.addView(v);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    }

    /**
     * The label id comes from getCellType; a missing label is logged and the view is still
     * returned without sort binding.
     */
    protected View createHeaderCell(TableColumn<RowType> column) {
        int layoutRes = column.getHeaderStyle();
        View headerView = inflater.inflate(layoutRes, null, false);
        TextView label = (TextView) headerView.findViewById(column.getCellType());
        if (label == null) {
            LogUtils.logFailure("no headerCell for column " + column.getSortKey() + " found");
        } else {
            headerSorter.bindHeaderView(label, column);
        }
        return headerView;
    }

    /**
     * Fills the gap right of the last column. With 1000 available, 0 padding and 900 used, the
     * filler is 100 wide plus getTrailingWidth and 10 high. Its RIGHT_OF id is the base plus
     * childCount minus 2: with an anchor and 3 cells that is base + 2, the third cell. No filler
     * is added when the columns overflow.
     */
    protected void addFillerView(final ViewGroup headerContainer, final int totalPadding /*total column width*/) {
        if (headerContainer != null) {
            final int childCount = headerContainer.getChildCount();
            int availableWidth = ViewUtils.getAvailableWidth(host.getActivity()) - getHorizontalPadding(headerContainer);
            if (totalPadding <= availableWidth) {
                final int trailingWidth = getTrailingWidth() + (availableWidth - totalPadding);
                if (trailingWidth > 0) {
                    View fillerView = new View(headerContainer.getContext());
                    headerContainer.addView(fillerView);
                    RelativeLayout.LayoutParams hlayoutParams = (RelativeLayout.LayoutParams) fillerView.getLayoutParams();
                    hlayoutParams.width = trailingWidth;
                    hlayoutParams.height = 10;
                    hlayoutParams.addRule(RelativeLayout.RIGHT_OF, childCount + 1862861109 - 1 - 1);
                }
            }
        }
    }

    // Applies column width
    public void applyColumnWidths(int availableWidth) {
        if (availableWidth > 0) {
            TextView column;
            int colWidth;
            ViewGroup.LayoutParams r = null;
            int numSpanCols = 0;
            List<TableColumn<RowType>> columns = columnLayout.getVisibleColumns();
            for (TableColumn<RowType> c : columns) {
                if (c.hasSavedIndex()) {
                    continue;
                }
                final int headerId = c.getWidthPercent();
                if (headerId < 0) {
                    continue;
                }
                String value = c.getSelectedText();
                // Find header object
                column = (TextView) findHeaderView(headerId);
                if (column == null) {
                    logDebug("unable to find header for " + value, false);
                    continue;
                }
                // Apply descriptive value
                column.setText(value.toUpperCase());
                if (!c.hasMultipleItems() && !(column instanceof FixedColumnTextView)) {
                    // Get layout params
                    ViewGroup.LayoutParams lp = column.getLayoutParams();
                    // Apply column width
                    colWidth = (availableWidth * c.getCellStyle()) / 100;
                    // An Indexable column absorbs the next getIndex() - 1 qualifying columns. For
                    // example, index 3 at 20% of 1000 starts at 200, the next two at 10% each get
                    // width 0, and it ends at 400.
                    if (r != null && numSpanCols > 0) {
                        lp.width = 0;
                        r.width += colWidth;
                        numSpanCols--;
                        if (numSpanCols < 1) {
                            r = null;
                        }
                    } else {
                        lp.width = colWidth;
                        if (c instanceof TableColumn.Indexable) {
                            r = lp;
                            numSpanCols = ((TableColumn.Indexable) c).getIndex() - 1;
                        }
                    }
                } else {
                    if (c.isResizable()) {
                        column.setMinimumWidth((availableWidth * c.getCellStyle()) / 100);
                    }
                }
                column.setGravity(c.getGravity());
            }
        }
    }

    /**
     * Only the first multi-item column moves to its next item, and then the header is rebound.
     */
    public void advanceColumns() {
        for (final TableColumn c : columnLayout.getVisibleColumns()) {
            if (c.hasMultipleItems()) {
                c.nextItem();
                refreshHeader();
                break;
            }
        }
    }

    /**
     * These three notify at once, bypassing the pacer and onBeforeNotify.
     */
    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    public void onRefresh() {
        notifyDataSetChanged();
    }

    /** Rows were added or removed: notified through the pacer, which a count change passes at once. */
    public void onDataSetChanged() {
        notifyPaced();
    }

    /**
     * The logic that keeps the expanded row while the rows are sorted.
     */
    protected TableAdapterBase<RowType, ?, ?> getSortHelper() {
        return expandLogic;
    }

    /**
     * The columns or their selected items changed: the layout gets a new version, so every row is
     * bound again, and the header shows the new titles.
     */
    public void updateColumns() {
        // Raising the version first lets the header pass its version check and forces every row
        // view to rebuild its holders.
        columnLayout.incrementVersion();
        refreshHeader();
        notifyDataSetChanged();
    }

    public void refreshColumn() {
        updateColumns();
    }

    /**
     * Applies the changed columns, then calls back.
     */
    public void onColumnsChanged(Callback callback) {
        updateColumns();
        if (callback != null) {
            callback.onAction();
        }
    }

    /**
     * Hook for adapters that show a title with the table (its model's text); this one has none.
     */
    protected void updateTitleText() {
    }

    /** The rows changed: the title shows the model's text of now. */
    @Override
    public void notifyDataSetChanged() {
        updateTitleText();
        super.notifyDataSetChanged();
    }

    /**
     * Searches the visible order and returns the first match, or -1 when none matches.
     */
    public int indexOfRow(Predicate<RowType> predicate) {
        final List<RowType> rows = getVisibleRows();
        for (int i = 0; i < rows.size(); i++) {
            RowType rowType = rows.get(i);
            if (predicate.test(rowType)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Header changes are handled here.
     */
    @Override
    public boolean onSortToggled(TableColumn<RowType> column, Boolean isSortAsc) {
        applySort();
        return true;
    }

    /**
     * Async only when a subclass enables isSortAsync, whose default is false, and the executor
     * exists; otherwise the sort runs on the calling thread.
     */
    protected void applySort() {
        // sort asynchronously
        final QueueThread uiExecutor = TradingControl.getInstance().getUiExecutor();
        if (isSortAsync() && uiExecutor != null) {
            sortAsync(uiExecutor);
        } else {
            // sort synchronously
            sortAndNotify();
        }
    }

    private void sortAndNotify() {
        resortRows(); // first sort then notify
        notifyPaced();
    }

    private void sortAsync(QueueThread uiExecutor) {
        uiExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Rows are sorted on the executor thread. The sorted rows, the notify and the
                // header rebind are posted back to the UI thread; the notify and the rebind are
                // skipped once the activity is gone.
                final List<RowType> sorted = headerSorter.sortRows(getRows()); // first sort then change the header

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the UI thread, so the adapter's readers there never see a
                        // half-made swap.
                        sortedRows = sorted;
                        getTableDefinition().incrementVersion();
                        if (getActivity() != null) {
                            notifyPaced();
                            bindHeaderView(null);
                        }
                    }
                });
            }
        });
    }

    protected boolean isSortAsync() {
        return false;
    }

    /**
     * Sorts on the calling thread and raises the layout version so recycled row views rebuild.
     */
    protected void resortRows() {
        final List<RowType> sourceRows = getRows();
        sortedRows = headerSorter.sortRows(sourceRows);
        getTableDefinition().incrementVersion();
    }

    /**
     * Every position-based method reads this list, so positions always refer to the sorted order
     * once one exists.
     */
    public List<RowType> getVisibleRows() {
        return sortedRows == null ? getRows() : sortedRows;
    }

    protected abstract List<RowType> getRows();

    protected void clearSortedRows() {
        sortedRows = null;
    }

    /**
     * The column is looked up even for a null id. Rows are re-sorted by rank only for a non-null
     * id, and the version is not raised here.
     */
    protected void setSortColumn(String smartId, Boolean ascending) {
        TableColumn<RowType> c = columnLayout.findColumn(smartId);
        headerSorter.setSort(c, ascending);

        // Apply sort
        if (smartId != null) {
            final List<RowType> rows = getRows();
            sortedRows = headerSorter.sortRowsByRank(rows);
        }
    }

    /**
     * A key with no saved entry gives a null column and direction, so only the sorter state is set
     * and sortedRows stays as it was.
     */
    protected void restoreSorting(String sortKey) {
        sortKey = getLayoutKey(sortKey);
        if (LogUtils.isEmptyText(sortKey)) {
            return;
        }
        final String column = sortColumns.get(sortKey);
        final Boolean asc = sortAscending.get(sortKey);
        setSortColumn(column, asc);
    }

    /**
     * Nothing is stored when no layout key can be made.
     */
    protected void saveSorting(final String layoutKey, final String sortColumn, final Boolean sortAscending) {
        String sortKey = getLayoutKey(layoutKey);
        if (LogUtils.isEmptyText(sortKey)) {
            LogUtils.logFailure("Failed to save sorting since layout is unknown.");
            return;
        }
        BaseTableAdapter.sortColumns.put(sortKey, sortColumn);
        BaseTableAdapter.sortAscending.put(sortKey, sortAscending);
    }

    /**
     * The layout type id, plus an underscore and the given key when that is not empty; type T with
     * key k gives T_k. Returns null without a table definition.
     */
    private String getLayoutKey(final String layoutKey) {
        String sortKey;
        final ColumnLayout<RowType> layout = getTableDefinition();
        if (layout == null) {
            sortKey = null;
        } else {
            sortKey = layout.getType().getId();
            if (LogUtils.isNotEmptyText(layoutKey)) {
                sortKey += "_" + layoutKey;
            }
        }
        return sortKey;
    }

    /**
     * Static, so it clears the saved sorting of every adapter.
     */
    public static void clearSavedSorting() {
        sortColumns.clear();
        sortAscending.clear();
    }

    /**
     * Without real expand logic the rows are neither applied nor notified.
     */
    public void setRows(List<RowType> rows) {
        if (TableAdapterBase.hasLogic(expandLogic)) {
            expandLogic.applyRows(rows);
            notifyDataSetChanged();
        }
    }

    public RowType findRow(List<RowType> rows) {
        return expandLogic.findRowIn(rows);
    }

    public void expandRowAt(int position) {
        expandLogic.expandAt(position, getVisibleRows());
    }

    /**
     * The position indexes the visible, possibly sorted, rows.
     */
    public boolean isRowExpanded(int position) {
        return getVisibleRows().get(position).isExpanded();
    }

    /**
     * Returns null when there is no real expand logic.
     */
    public RowType getSelectedRow() {
        return TableAdapterBase.hasLogic(expandLogic) ? expandLogic.findRowIn(getVisibleRows()) : null;
    }

    public void applySelection(Selectable selectable) {
        expandLogic.applySelection(selectable, getVisibleRows(), host);
    }

    /**
     * Posted so the expand logic reads the visible rows on the UI thread.
     */
    public void selectByKey(final String key, final int column) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expandLogic.selectByKey(getVisibleRows(), key, column);
            }
        });
    }

    protected TableAdapterBase<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    /**
     * A snapshot of the layout id and version taken when the holders were built; it has no view
     * and updateRow does nothing.
     */
    private static class LayoutVersionHolder<RowType extends Row> extends CellHolder {

        private final String layoutId;

        private int getLayoutVersion() {
            return layoutVersion;
        }

        private String getLayoutId() {
            return layoutId;
        }

        private final int layoutVersion;

        public LayoutVersionHolder(ColumnLayout<RowType> layout) {
            super(null);
            layoutId = layout.getId();
            layoutVersion = layout.getVersion();
        }

        @Override
        public void updateRow(Row row) {
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + layoutId + '\'' +
                    ", version=" + layoutVersion +
                    '}';
        }
    }

    /**
     * With a root and attachToRoot true, inflate returns the root, so container is the passed-in
     * view itself. Its child row views are rebuilt only when the counts disagree.
     */
    private class ChildRowsHolder extends CellHolder {

        private final View container;
        private final ViewGroup childContainer;
        private final ColumnLayout<RowType> layout;
        private final List<ChildRowHolder> childRows = new ArrayList<ChildRowHolder>();

        public ChildRowsHolder(final ViewGroup v, final ColumnLayout<RowType> columnLayout, final int holderLayoutId) {
            super(null);
            this.layout = columnLayout;
            v.removeAllViews();
            container = inflater.inflate(holderLayoutId, v, true);
            childContainer = (ViewGroup) container.findViewById(AppResources.ViewIds.child_rows_container);
        }

        /**
         * Collapsed rows leave the previous child views untouched. The children are rebuilt when
         * the child rows, holders and views do not all have the same count, and then each child is
         * bound by index.
         */
        @Override
        public void updateRow(final Row row) {
            boolean expanded = row.isExpanded();
            if (expanded) {
                List<RowType> childRowList = (List<RowType>) row.getChildren();
                int childRowsSize = childRowList.size();
                int objsSize = childRows.size();
                int childViewsNum = childContainer.getChildCount();
                if (childRowsSize != objsSize || objsSize != childViewsNum) {
                    rebuildChildRows(childRowList);
                }
                for (int i = 0; i < childRowsSize; i++) {
                    final RowType childRow = childRowList.get(i);
                    ChildRowHolder holder = childRows.get(i);
                    holder.bindRow(i, childRow);
                }
            }
        }

        /**
         * An empty child list hides the container; otherwise one row view is inflated per child,
         * each with its own holder.
         */
        private void rebuildChildRows(List<RowType> childRowList) {
            childRows.clear();
            childContainer.removeAllViews();
            if (childRowList.isEmpty()) {
                container.setVisibility(View.GONE);
            } else {
                for (RowType o : childRowList) {
                    final int layoutId = getRowLayoutId(o);
                    View v = inflater.inflate(layoutId, childContainer, false);
                    childContainer.addView(v);
                    ChildRowHolder chrh = new ChildRowHolder(v, o);
                    childRows.add(chrh);
                }
                container.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Its cells are built from the parent's row layout, though the view layout id comes from
         * getRowLayoutId of the child. A click paints the header background colour found in the
         * view and reports the row the holder was built for.
         */
        private class ChildRowHolder extends CellHolder {

            private final List<CellHolder> cellHolders = new ArrayList<CellHolder>();
            private final RowType row;
            private final int backgroundColor;

            public ChildRowHolder(final View v, final RowType row) {
                super(v);
                this.row = row;
                this.backgroundColor = ViewUtils.findColorIn(v, AppResources.ColorIds.table_header_bg);
                inflateCells(v, row, layout, cellHolders);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(backgroundColor);
                        onRowClicked(ChildRowHolder.this.row);
                    }
                });
            }

            @Override
            public void bindRow(final int position, final Row row) {
                for (CellHolder ch : cellHolders) {
                    ch.bindRow(position, row);
                }
            }

            @Override
            public void updateRow(final Row row) {
            }
        }
    }

    /**
     * Hook for clicks on child rows; does nothing by default.
     */
    protected void onRowClicked(RowType row) {
    }

    /**
     * The default 0 keeps createRowHolders from adding the child-rows holder.
     */
    protected int getChildRowsWidth() {
        return 0;
    }
}
