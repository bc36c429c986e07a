/*
 * Table adapter that shows rows held by a ProxyTableModel and follows it only while bound. bind
 * makes this table the provider's listener and asks the provider to push its state. unbind copies
 * the live rows into a local snapshot and releases the listener, so the table keeps showing its
 * last content. Row, expand and search updates read getCurrentRows, which picks the live list or
 * the snapshot. Row-change, last-visible-row and expand-logic updates are reposted with
 * runOnUiThread before their hooks run.
 */
package atws.shared.ui.table;

import atws.shared.activity.callback.Callback;
import android.widget.TextView;

import app.rows.Row;
import app.rows.RowList;
import app.LogUtils;

import java.util.List;

/**
 * UI part and synchronization of table view.
 */
public class TableModel<RowType extends Row> extends BaseFixedColumnTableRowAdapter<RowType> implements ArrayApterTableView<RowType> {
    private TextView summaryView;
    private boolean bound;
    private final IndexListener rowListener;
    private RowList detachedRows = new RowList();   //content of detached rows

    private final ProxyTableModel dataProvider;
    private final ActivityHost layout;

    public TableModel(ActivityHost activityHost, ProxyTableModel dataProvider, int listId, int tableRowId, int headerViewId, ColumnLayout<RowType> headerTable) {
        super(activityHost, listId, tableRowId, headerViewId, headerTable);
        // Hosts that are not IndexListeners get IndexListener.EMPTY, which onLastVisibleRowChanged
        // treats as having no listener.
        rowListener = activityHost instanceof IndexListener ? (IndexListener) activityHost : IndexListener.EMPTY;
        // Without a given provider, one is created by createDataProvider, which runs before
        // subclass fields are set.
        this.dataProvider = dataProvider != null ? dataProvider : createDataProvider(this);
        this.layout = activityHost;
    }

    protected ProxyTableModel applySortAndRefresh() {
        return dataProvider;
    }

    public boolean getSortKey() {
        // True only while bound and while the provider still points at this table. If another
        // table takes over the provider, this becomes false even without unbind.
        return bound && dataProvider.getListener() == this;
    }

    public RowList getCurrentRows() {
        return getSortKey() ? dataProvider.getRowList() : detachedRows;
    }

    @Override
    public List<RowType> getRows() {
        return getCurrentRows();
    }

    protected void onRowsChanged(boolean canExpand, int lastVisibleIndex, Runnable endListeningScreen) {
    }

    public void runInDataProvider(Runnable runnable) {
        dataProvider.post(runnable);
    }

    protected ProxyTableModel createDataProvider(final TableModel table) {
        return new ProxyTableModel(table);
    }

    @Override
    protected void onBeforeUpdate() {
        if (summaryView != null) {
            summaryView.setText(dataProvider.getSummaryText());
        }
    }

    /**
     * unbind of current table from table model
     */
    @Override
    public void unbind() {
        // The snapshot is taken before bound is cleared, while getCurrentRows still returns the
        // provider's list.
        if (getSortKey()) {
            detachedRows.clear();
            detachedRows.copyFrom(getCurrentRows());
        }

        bound = false;
        // The provider's listener is cleared only if it is still this table, so unbinding never
        // detaches another table that bound since.
        if (dataProvider.getListener() == this) {
            dataProvider.setListener((TableView) null);
        }
        LogUtils.logValue("Table model unbind done", true);
    }

    @Override
    public void expandRows(Callback callback) {
        expandLogic.expand(callback, getSortedRows(), layout);
    }

    @Override
    public void onUpdateDone() {

    }

    @Override
    public void notifyRowChanged(Row row) {
        super.notifyRowChanged((RowType) row);
    }

    /**
     * bind of current table to data provider
     */
    @Override
    public void bind() {
        bound = true;
        //  data provider should update the view
        dataProvider.setListener(this);
        // The listener is set first so that this notification reaches this table.
        dataProvider.notifyListener();
        LogUtils.logValue("Table model bind done", true);
    }

    public void setSummaryView(TextView summaryView) {
        this.summaryView = summaryView;
        // The view must be non-null. Its text is set at once and then refreshed before each update
        // in onBeforeUpdate.
        summaryView.setText(dataProvider.getSummaryText());
    }

    @Override
    public void notifyRowsChanged(int[] indexes) {
        for (int selectIndex : indexes) {
            notifyRowChangedAt(selectIndex);
        }
    }

    @Override
    public void notifyRowChangedAt(int selectIndex) {
        List<RowType> rowList = getSortedRows();
        // The index refers to the sorted rows, and an index outside that list makes List.get
        // throw.
        RowType row = rowList.get(selectIndex);
        super.notifyRowChanged(row);
    }

    @Override
    public void refreshView() {
        super.requestUpdate();
    }


    @Override
    public void onLastVisibleRowChanged(final int lastVisibleRowIndex) {
        if (rowListener != IndexListener.EMPTY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rowListener.onIndexChanged(lastVisibleRowIndex);
                }
            });
        }
    }

    @Override
    public void postRowsChanged(final boolean canExpand, final int lastVisibleIndex, final Runnable endListeningScreen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TableModel.this.onRowsChanged(canExpand, lastVisibleIndex, endListeningScreen);
            }
        });
    }

    @Override
    public void refreshExpandLogic() {
        setRows(getCurrentRows());
    }

    public boolean applyFlags(boolean paused, boolean pending) {
        // Pauses or resumes the provider's events; the result is always true.
        applySortAndRefresh().setEventsPaused(paused, pending);
        return true;
    }

    @Override
    public void updateExpandLogic() {
        // Runs only when the expand logic is enabled. The rows are read when the posted task runs
        // on the UI thread, not at the time of this call.
        if (TableAdapterBase.isEnabled(expandLogic)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    expandLogic.onRowsUpdated(getCurrentRows());
                }
            });
        }
    }

    @Override
    public void applySearch(String searchTextKey) {
        if (TableAdapterBase.isEnabled(expandLogic)) {
            // Unlike updateExpandLogic, the search runs at once on the calling thread.
            expandLogic.search(searchTextKey, getCurrentRows());
        }
    }
}
