/*
 * Row model that forwards its change events to one TableView listener and runs tasks on a Handler.
 * While events are paused, fireChanged and fireEvent drop events instead of queueing them, and
 * unpausing through setEventsPaused with fireEvent set makes up for them with one notifyAdded.
 * Tasks from post are tracked in pendingTasks so that onHide can cancel those not yet run. A null
 * listener silences all events, which is how an unbound adapter detaches.
 */
package atws.shared.ui.table;

import app.rows.RowList;
import android.os.Handler;

import app.LogUtils;
import app.ObjectVector;
import app.ThrottledLogger;
import app.rows.DefaultRowProvider;
import app.rows.RowModel;
import app.rows.RowProvider;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ProxyTableModel extends RowModel {

    private boolean eventsPaused;
    private final Handler handler;
    private TableView listener;
    /**
     * Holds the wrappers of posted tasks that have not run yet; a wrapper missing from it skips
     * its task.
     */
    private final Collection<Runnable> pendingTasks = Collections.synchronizedCollection(new ArrayList<Runnable>());
    private static final String LOADING_TEXT = ResourceLookup.getString(StringRes.LOADING);
    private static final ThrottledLogger LOG = new ThrottledLogger("PPTM: ");

    public ProxyTableModel(TableView listener, RowProvider rowProvider) {
        super(rowProvider);
        // new Handler() binds to the Looper of the constructing thread, so the model must be built
        // on a thread with a Looper, and posted tasks run on that thread.
        handler = new Handler();
        this.listener = listener;
    }

    public void setListener(TableView listener) {
        this.listener = listener;
    }

    public TableView getListener() {
        return listener;
    }

    public ProxyTableModel(TableView listener) {
        this(listener, new DefaultRowProvider());
    }

    @Override
    protected void fireChanged(int[] inds) {
        if (listener != null) {
            // Paused events are logged and discarded, not saved for later.
            if (eventsPaused) {
                if (TradingControl.isLoginPending())
                    LOG.logTrace("fireDataChangedEvent([]) ignored on " + this);
            } else {
                listener.onRowsChanged(inds);
            }
        }
    }

    @Override
    protected void fireEvent(int type, int index) {
        if (listener != null) {
            if (eventsPaused) {
                if (TradingControl.isLoginPending())
                    LOG.logTrace("fireDataChangedEvent(" + type + ", " + index + ") ignored on " + this);
            } else {
                // EVENT_UPDATE and EVENT_REFRESH get their own callbacks; every other type is
                // reported as a whole data-set change.
                if (type == EVENT_UPDATE) {
                    listener.onRowChangedAt(index);
                } else if (type == EVENT_REFRESH) {
                    listener.onRefresh();
                } else {
                    listener.onDataSetChanged();
                }
            }
        }
    }

    public void post(final Runnable task) {
        Runnable wrap = new Runnable() {
            @Override
            public void run() {
                // tasks removed by onHide() are skipped
                if (pendingTasks.contains(this)) {
                    task.run();
                } else {
                    LogUtils.logMessage("Ignored to process task since already destroyed:" + task);
                }
                // Removal happens whether the task ran or was skipped, so each wrapper leaves the
                // set after its one run.
                pendingTasks.remove(this);
            }

        };
        // The wrapper is added before it is posted, so when it runs it finds itself unless onHide
        // cleared the set in between.
        pendingTasks.add(wrap);
        handler.post(wrap);
    }

    public void updateRow(final int index) {
        if (listener != null) {
            // Goes straight to the listener, even while events are paused.
            listener.onRowChanged(index);
        }
    }

    public boolean postUpdate(boolean pace, final int index, final Runnable checkForValidity) {
        // false tells the caller there is no listener; with one, the update is handed on and true
        // is returned.
        if (listener == null) {
            return false;
        }
        listener.updateOnUi(pace, index, checkForValidity);
        return true;
    }

    @Override
    public String getEmptyMessage() {
        return ResourceLookup.getString(StringRes.LOADING_DATA_FAILED);
    }

    @Override
    public String getSubtitle() {
        return LOADING_TEXT;
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(StringRes.NO_DATA);
    }

    @Override
    public void onHide() {
        super.onHide();
        pendingTasks.clear();
    }

    public void clearRows2() {
        // No event is fired here.
        getRowList().removeAllElements();
    }

    /**
     * Removes every row and tells the listener.
     */
    public void clear() {
        clearRows();
    }

    public RowList getRows() {
        return getRowList();
    }

    /**
     * Replaces the rows by the given ones; the listener hears of it through refreshView.
     */
    public void setRows(RowList rows) {
        RowList list = getRowList();
        list.removeAllElements();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.getRow(i));
        }
    }

    public void fireRowChanged(int index) {
        notifyUpdated(index);
    }

    /**
     * Tells the listener the rows were rebuilt; the refresh event carries the row count.
     */
    public void refreshView() {
        // The row count travels in the index slot of the refresh event.
        fireEvent(EVENT_REFRESH, getRowList().size());
    }

    /**
     * The first data arrived: the listener shows all rows.
     */
    public void onDataLoaded() {
        notifyAdded();
    }

    /**
     * Pushes the current rows to a newly bound listener.
     */
    public void notifyListener() {
        notifyAdded();
    }

    /**
     * Text under the table: the model's status text, or the row count when it has none.
     */
    public String getSummaryText() {
        String text = getText();
        // e.g. with no text and 3 rows this gives "3".
        return LogUtils.isNotEmpty(text) ? text : String.valueOf(getRowCount());
    }

    public void addRow(ObjectVector row) {
        // All rows of the vector are appended first, then one refresh event carries the new size.
        getRowList().addAll(row);
        fireEvent(EVENT_REFRESH, getRowList().size());
    }

    public void setEventsPaused(boolean paused, boolean fireEvent) {
        boolean oldFlag = eventsPaused;
        eventsPaused = paused;
        boolean pending = TradingControl.isLoginPending();
        if (pending) {
            LOG.logTrace("setFireDataChangedEventPaused(" + oldFlag + " -> " + paused + ")");
        }
        // Only a change from paused to running catches up; unpausing a model that is already
        // running, or passing fireEvent as false, sends nothing.
        if (fireEvent && oldFlag && !paused) {
            if (pending) {
                LOG.logTrace(" fireTableChanged()");
            }
            notifyAdded();
        }
    }

}
