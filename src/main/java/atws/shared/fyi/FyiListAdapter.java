package atws.shared.fyi;

import android.app.Activity;

import java.util.List;

import app.LogUtils;
import atws.shared.R;
import atws.shared.app2.ComponentLocator;
import atws.shared.ui.table.BoundTableAdapter;
import notify.FyiManager;

/**
 * List adapter of the FYI rows: finds rows by notification id, opens and closes them on the
 * user's actions and keeps the row to open (the pending one) until it shows.
 */
public class FyiListAdapter extends BoundTableAdapter<FyiItem> {

    /** What the user did on a row. */
    public enum FyiAction {
        ROW_CLICK,
        ON_RESUME_NOTIFICATION,
        USER_REQUESTED_DISCLAIMER
    }

    private final FyiListModel model;
    private Runnable refreshListener;
    private boolean expandingEnabled = true;
    /** Row count at the last refresh; -1 makes the next refresh report a change. */
    private int lastSize = -1;

    public FyiListAdapter(Activity activity, FyiListLogic logic, FyiListModel model) {
        super(activity, model, R.layout.fyi_row, new FyiRowAdapter(logic));
        this.model = model;
    }

    /** Runs after each refresh that changed the number of rows, once the pending row is opened. */
    public void setRefreshListener(Runnable refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void resetLastSize() {
        lastSize = -1;
    }

    /** Whether the latest unread notification opens by itself on the next load. */
    public boolean isExpandingEnabled() {
        return expandingEnabled;
    }

    public void setExpandingEnabled(boolean expandingEnabled) {
        this.expandingEnabled = expandingEnabled;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        int size = getVisibleRows().size();
        if (size != lastSize) {
            lastSize = size;
            FyiItem pending = getPendingItem();
            if (pending != null && !pending.getState().isOpened()) {
                setOpened(pending, true);
            }
            if (refreshListener != null) {
                refreshListener.run();
            }
        }
    }

    public FyiItem findItem(String id) {
        if (id == null) {
            return null;
        }
        for (FyiItem item : getVisibleRows()) {
            if (!item.isLoadMore() && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public int indexOfItem(String id) {
        FyiItem item = findItem(id);
        return item == null ? -1 : getVisibleRows().indexOf(item);
    }

    /** The row of the given notification id (null when not loaded). */
    public FyiItem getLayoutKey(String id) {
        return findItem(id);
    }

    /** The row to be opened and scrolled to: the one whose id the model waits for. */
    public FyiItem getPendingItem() {
        return model.getExpandState().isOpened() ? findItem(model.getLogId()) : null;
    }

    public void onAction(FyiAction action, String id) {
        FyiItem item = findItem(id);
        if (item == null) {
            LogUtils.logFailure("FyiListAdapter.onAction(" + action + "): no row for id=" + id);
            return;
        }
        switch (action) {
            case ROW_CLICK:
                setOpened(item, !item.getState().isOpened());
                break;
            case ON_RESUME_NOTIFICATION:
                model.setLogId(id);
                model.setExpandState(FyiItem.FyiItemState.OPENED);
                setOpened(item, true);
                break;
            case USER_REQUESTED_DISCLAIMER:
                break;
            default:
                break;
        }
        notifyDataSetChanged();
        notifyRowChanged(item);
    }

    /**
     * Only one row is open at a time; opening an unread row marks it read on the server.
     */
    private void setOpened(FyiItem item, boolean opened) {
        if (opened) {
            List<FyiItem> rows = getVisibleRows();
            for (FyiItem row : rows) {
                if (row != item && !row.isLoadMore() && row.getState().isOpened()) {
                    row.setExpanded(false);
                }
            }
        }
        item.setExpanded(opened);
        if (opened && !item.isRead()) {
            item.getData2().markRead();
            FyiManager manager = ComponentLocator.getAppHost().getFyiManager();
            if (manager != null) {
                manager.markRead(item.getId());
            }
        }
    }
}
