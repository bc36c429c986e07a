/*
 * Table model for the FYI list. While shown, it registers a SubscriptionListener with the
 * FyiManager, and it keeps rows ordered newest first, with one reusable load-more row at the end.
 * The listener's posted runnables take off the load-more row, insert rows through insertRow, put
 * the row back and call notifyAdded. The log id and expand state set by ItemsCallback decide which
 * row is opened.
 */
package atws.shared.fyi;

import atws.shared.ui.table.TableView;

import java.util.Date;

import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import notify.FyiManager;
import notify.NotificationListener;

public class FyiListModel extends ProxyTableModel {

    String logId;
    private FyiItem.FyiItemState expandState = FyiItem.FyiItemState.CLOSED;
    /**
     * One instance is reused as the trailing load-more row; its type field holds the caption
     * resource, which switches between load-more and loading text.
     */
    private final FyiItem loadMoreRow = new FyiItem();
    /**
     * Created once per model, so that onShow and onHide add and remove the same listener object.
     */
    private final NotificationListener subscriptionListener = new SubscriptionListener(this);

    public String getLogId() {
        return logId;
    }

    public FyiItem.FyiItemState getExpandState() {
        return expandState;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setExpandState(FyiItem.FyiItemState expandState) {
        this.expandState = expandState;
    }

    static FyiManager getSubscriptionService() {
        return ComponentLocator.getAppHost().getFyiManager();
    }

    public FyiListModel() {
        this(null);
    }

    public FyiListModel(BoundTableAdapter adapter) {
        super(adapter);
    }

    /**
     * Walks up from the end past every row that is not newer than the item, then inserts below the
     * first newer one. For example, with dates [10, 8, 5] and a new 8, the walk stops at index 0
     * and the item goes to index 1, giving [10, new 8, 8, 5]. Callers take off the load-more row
     * first, so only notification dates are compared.
     */
    void insertRow(FyiItem item) {
        Date time = item.getDate();
        int index = getRowList().size() - 1;

        while (index >= 0) {
            if (!time.before(((FyiItem) getRowList().get(index)).getDate()))
                index--;
            else
                break;
        }

        getRowList().add(index + 1, item);
    }

    final void addLoadMoreRow() {
        // Added only while the FYI service is active; the caption is reset to load-more each time,
        // which undoes a loading caption set by setRequestState.
        if (getSubscriptionService().isActive()) {
            loadMoreRow.type = AppResources.StringRes.LOAD_MORE;
            getRowList().add(loadMoreRow);
        }
    }

    final void removeLoadMoreRow() {
        // addLoadMoreRow appends at the end, so only the last row is checked; an empty list is
        // left unchanged.
        int index = getRowList().size() - 1;
        if (index >= 0 && ((FyiItem) getRowList().getRow(index)).isLoadMore())
            getRowList().removeElementAt(index);
    }

    @Override
    public void onShow() {
        // The listener is registered before loadMore is called, so the first batch of
        // notifications reaches it.
        post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });

        getSubscriptionService().addCallback(subscriptionListener);
        getSubscriptionService().loadMore();
    }

    @Override
    public void onHide() {
        // Unregistering comes first, so the FyiManager stops delivering new callbacks to this
        // model before the view refresh is posted.
        getSubscriptionService().removeListener(subscriptionListener);
        post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    @Override
    public String getTitle() {
        return ResourceLookup.getString(AppResources.StringRes.FYI_NO_NOTIFICATIONS);
    }

    public enum LoadState {
        LOADING, NO_NOTIFICATIONS
    }

    public void onLoadStateChanged(LoadState state) {
        // LOADING shows the subtitle and NO_NOTIFICATIONS the title; the view is notified only
        // when a listener is attached.
        switch (state) {
            case LOADING:
                setText(getSubtitle());
                if (getListener() != null)
                    getListener().notifyChanged();
                break;
            case NO_NOTIFICATIONS:
                setText(getTitle());
                if (getListener() != null)
                    getListener().notifyChanged();
                break;
            default:
                break;
        }
    }

    public void setRequestState(int state) {
        // Sets the load-more row's caption, for example to LOADING from loadMore; the row is
        // redrawn only while the service is active, which is also the only time addLoadMoreRow
        // adds it.
        loadMoreRow.type = state;
        if (getSubscriptionService().isActive() && getListener() != null)
            getListener().notifyRowChanged(loadMoreRow);
    }

    /** The list adapter showing this model; null while none is attached. */
    public TableView getListLogic() {
        return getListener();
    }

    /** Redraws the row at the index; a negative index is ignored. */
    public void refreshRowAt(int index) {
        if (index >= 0) {
            updateRow(index);
        }
    }

    /** Drops all rows and shows the empty list. */
    public void resetRows() {
        clearRows2();
        notifyAdded();
    }

    /** Shows the loading caption and subscribes for the notifications. */
    public void startLoadingRows() {
        onLoadStateChanged(LoadState.LOADING);
        onShow();
    }

    /** Stops receiving notifications. */
    public void stopLoading() {
        onHide();
    }
}
