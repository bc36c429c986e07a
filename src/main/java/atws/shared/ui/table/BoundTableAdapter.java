/*
 * Table adapter that shows either the live rows of a ProxyTableModel it is bound to or a local
 * snapshot taken at unbind. bind makes this adapter the model's listener and has the model
 * announce its rows; unbind copies the current rows and detaches. Model callbacks for UI updates
 * and row changes are re-posted to the UI thread, and row index changes go to the activity when it
 * implements IndexListener. The sort helpers scan the columns for those with multiple items.
 */
package atws.shared.ui.table;

import atws.shared.activity.callback.Callback;
import android.app.Activity;
import android.widget.TextView;

import app.LogUtils;
import app.rows.Row;
import app.rows.RowList;
import atws.activity.base.DialogFragmentHost;
import atws.shared.AppResources.Attrs;
import atws.shared.util.ViewUtils;

import java.util.List;

public class BoundTableAdapter<RowType extends Row> extends BaseTableAdapter<RowType> implements TableView<RowType> {

    private boolean bound;
    private final ProxyTableModel model;
    private RowList localRows = new RowList();
    private TextView titleView;
    private final IndexListener host;

    public BoundTableAdapter(Activity activity, ProxyTableModel model, int coordinatorId, final boolean hasHeaders, ColumnLayout<RowType> columnLayout) {
        super(activity, coordinatorId, hasHeaders, columnLayout);
        // Activities that are not an IndexListener get the EMPTY listener, which onRowChanged
        // checks to skip posting altogether.
        host = (activity instanceof IndexListener) ? (IndexListener) activity : IndexListener.EMPTY;
        // Without a given model, createModel builds one that listens to this adapter.
        this.model = model == null ? createModel(this) : model;
        updateColumns();
    }

    public BoundTableAdapter(DialogFragmentHost activity, ProxyTableModel model, int coordinatorId, final boolean hasHeaders,
            ColumnLayout<RowType> columnLayout) {
        super(activity, coordinatorId, hasHeaders, columnLayout);
        host = (activity instanceof IndexListener) ? (IndexListener) activity : IndexListener.EMPTY;
        this.model = model == null ? createModel(this) : model;
        updateColumns();
    }

    protected ProxyTableModel getModel() {
        return model;
    }

    public boolean isBoundToModel() {
        // Being bound is not enough: if another listener was set on the shared model, this adapter
        // counts as unbound and reads its local rows.
        return bound && model.getListener() == BoundTableAdapter.this;
    }

    public RowList getRows2() {
        return isBoundToModel() ? model.getRowList() : localRows;
    }

    public boolean sortAndNotify() {
        return false;
    }

    @Override
    protected List<RowType> getRows() {
        return getRows2();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    @SuppressWarnings("WeakerAccess")
    protected void runUpdate(boolean paced, int index, final Runnable checkForValidity) {
    }
    
    public BoundTableAdapter(Activity activity, ProxyTableModel model, int coordinatorIds, TableColumn... columns) {
        this(activity, model, coordinatorIds, false, columns);
    }

    public BoundTableAdapter(Activity activity, ProxyTableModel tableModel, int rowLayoutId, ColumnLayout columnLayout) {
        this(activity, tableModel, rowLayoutId, false, columnLayout);
    }

    public BoundTableAdapter(Activity activity, ProxyTableModel tableModel, int coordinatorId, boolean hasHeaders, TableColumn... columns) {
        this(activity, tableModel, coordinatorId, hasHeaders, new ColumnLayout<RowType>((List) ColumnLayout.toList(columns)));
    }

    @SuppressWarnings("WeakerAccess")
    protected ProxyTableModel createModel(BoundTableAdapter tableAdapter) {
        return new ProxyTableModel(tableAdapter);
    }

    @Override
    protected void updateTitleText() {
        if (titleView != null) {
            titleView.setText(model.getText());
        }
    }

    @Override
    public void updateTitleColor() {
        if (titleView != null) {
            titleView.setTextColor(ViewUtils.getThemeColor(titleView, Attrs.primary_text));
        }
    }

    @Override
    public void notifyRowChanged(Row row) {
        super.notifyRowChanged((RowType) row);
    }

    /**
     * Keeps a local copy of the rows and detaches from the model.
     */
    @Override
    public void unbind() {
        // The snapshot is taken before bound is cleared, because afterwards getRows2 would return
        // localRows itself, and clearing it first would leave it empty.
        localRows.clear();
        localRows.addAll(getRows2());

        bound = false;
        model.setListener(null);
        LogUtils.logValue("Table model unbind done", true);
    }

    @Override
    public void onColumnsChanged(Callback callback) {
        super.onColumnsChanged(callback);
    }

    @Override
    public void bind() {
        bound = true;
        // The listener is set before notifyAdded so that the model's announcement reaches this
        // adapter.
        model.setListener(BoundTableAdapter.this);
        model.notifyAdded();
        LogUtils.logValue("Table model bind done", true);
    }
    
    @Override
    public void notifyDataSetInvalidated() {
        ViewUtils.beforeInvalidate();
        super.notifyDataSetInvalidated();
    }

    /**
     * Set model header TextView.
     */
    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
        // The text is set at once, so titleView must not be null.
        this.titleView.setText(model.getText());
    }

    /**
     * Called when adapter changed row at index.
     */
    @Override
    public void onRowChanged(final int row) {
        if (host != IndexListener.EMPTY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BoundTableAdapter.this.host.onRowIndexChanged(row);
                }
            });
        }
    }

    @Override
    public void updateOnUi(final boolean paced, final int index, final Runnable checkForValidity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runUpdate does nothing unless a subclass overrides it, so by default this only
                // costs a UI-thread post.
                runUpdate(paced, index, checkForValidity);
            }
        });
    }

    public int getSortColumnIndex() {
        // The last column with multiple items wins, and 0 is returned when there is none; e.g.
        // with two such columns selecting 1 and then 3, the result is 3.
        int res = 0;
        for (TableColumn<RowType> tc : getColumns()) {
            res = tc.hasMultipleItems() ? tc.getSelectedIndex() : res;
        }
        return res;
    }

    /**
     * Returns sort column internal name.
     */
    public String getSortColumnName() {
        String res = null;
        for (TableColumn<RowType> tc : getColumns()) {
            // Same scan as getSortColumnIndex: the last multi-item column's selected text, or null
            // when there is none.
            res = tc.hasMultipleItems() ? tc.getSelectedText() : res;
        }
        return res;
    }

    public void setSortColumnValue(String name) {
        for (TableColumn<RowType> tc : getColumns()) {
            // Only the first multi-item column is changed, while the getters read the last one;
            // columns are rebuilt right after the selection.
            if (tc.hasMultipleItems()) {
                tc.selectItem(name);
                updateColumns();
                break;
            }
        }
    }

    public void refreshRows() {
        setRows(getRows2());
    }

    public RowType getSelectedRow() {
        RowList toProcess = getRows2();
        // findRow searches whichever list getRows2 gives, bound or local.
        return (RowType) findRow(toProcess);
    }

    @Override
    public void scrollToRows() {
        if (TableAdapterBase.isAvailable(expandLogic)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The rows are read when the task runs on the UI thread, not when it is
                    // posted, so a bind or unbind in between changes which list is applied.
                    expandLogic.applyRows(getRows2());
                }
            });
        }
    }
}
