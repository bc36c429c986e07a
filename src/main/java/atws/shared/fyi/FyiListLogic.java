/*
 * Connects an FYI ListView to its adapter and presenter. A row click either loads more
 * notifications or forwards a row-click action with the row's id. A scroll and touch state machine
 * requests more notifications after the user, already at the end of the list, drags again. Static
 * helpers read and write the pending log id in intent extras, falling back to the id held by
 * TradingControl, so that the FYI activity can be started for a given notification. After each
 * adapter refresh, the list scrolls to the adapter's pending item.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.LogUtils;
import app.core.message.FyiNotification;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.fyi.FyiListAdapter.FyiAction;
import atws.shared.util.ViewUtils;
import notify.FyiManager;
import pricing.TradingControl;

public class FyiListLogic {

    private final FyiHost host;
    private final FyiListAdapter adapter;
    private final MoreLoaderScrollListener scrollListener = new MoreLoaderScrollListener();

    /**
     * The position indexes the adapter's visible rows; the load-more row triggers a fetch, and any
     * other row stores its position on the list view before its notification id goes to the
     * presenter.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            final FyiItem selected = getAdapter().getVisibleRows().get(position);
            if (selected.isLoadMore()) {
                loadMore();
            } else {
                host.getScrollListView().setClickedPosition(Integer.valueOf(position));
                host.getPresenter().handleAction(FyiAction.ROW_CLICK, selected.getData2().getId());
            }
        }
    };

    public FyiListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds the adapter over the presenter's model, then attaches the listeners; one
     * MoreLoaderScrollListener serves as both scroll and touch listener because its state machine
     * advances on both kinds of event.
     */
    public FyiListLogic(FyiHost host) {
        this.host = host;
        FyiListModel model = host.getPresenter().getModel();
        adapter = new FyiListAdapter(host.getHostActivity(), this, model);
        adapter.setRefreshListener(new Runnable() {
            @Override
            public void run() {
                scrollToSelected();
            }
        });
        ListView listView = host.getScrollListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(scrollListener);
        ViewUtils.initListView(host.getHostActivity(), listView, adapter);
    }

    /**
     * Looked up from the app host on every call instead of being kept in a field.
     */
    private static FyiManager getSubscriptionService() {
        return ComponentLocator.getAppHost().getFyiManager();
    }

    /**
     * Looks up the adapter's pending item among the visible rows; indexOf gives -1 when it is not
     * among them, and then the row number is only logged and no scrolling happens.
     */
    private void scrollToSelected() {
        FyiItem item = adapter.getPendingItem();
        if (item != null) {
            int position = adapter.getVisibleRows().indexOf(item);
            LogUtils.logMessage(String.format("FyiListLogic scrolling to row# %s, %s", position, item.getData2()));
            if (position >= 0) {
                host.getScrollListView().setSelection(position);
            }
        }
    }

    /**
     * Load more notifications.
     */
    private void loadMore() {
        // Does nothing while the FYI service is inactive; otherwise the load-more row is switched
        // to the loading caption and redrawn before the refresh is requested.
        if (getSubscriptionService().isActive()) {
            host.getPresenter().getModel().setRequestState(AppResources.StringRes.LOADING);
            getSubscriptionService().refresh();
        }
    }

    /**
     * Progress of the load-more gesture: no end in sight, last row on screen, list settled at the
     * bottom, and a new drag started while at the bottom.
     */
    private enum ScrollState {
        NORMAL,
        LAST_IS_VISIBLE,
        BOTTOM,
        BOTTOM_SCROLL
    }

    /**
     * Calls loadMore when the user drags again at the bottom and lets go. For example, scrolling
     * reaches the end (NORMAL to LAST_IS_VISIBLE), the list comes to rest (IDLE, to BOTTOM), a new
     * drag starts (TOUCH_SCROLL, to BOTTOM_SCROLL), and it ends with IDLE or ACTION_UP, which
     * returns to NORMAL and loads more.
     */
    public class MoreLoaderScrollListener implements View.OnTouchListener, AbsListView.OnScrollListener {
        /**
         * Shared by the scroll and touch callbacks; it starts at NORMAL and goes back there after
         * each load request.
         */
        private ScrollState state = ScrollState.NORMAL;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A fling from BOTTOM or BOTTOM_SCROLL returns to LAST_IS_VISIBLE, so only a drag that
            // ends at rest from BOTTOM_SCROLL loads more.
            switch (state) {
                case NORMAL:
                    // do nothing and wait for last scroll element visible
                    break;
                case LAST_IS_VISIBLE:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            state = ScrollState.BOTTOM;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;
                    }
                    break;
                case BOTTOM:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            state = ScrollState.LAST_IS_VISIBLE;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            state = ScrollState.BOTTOM_SCROLL;
                            break;
                    }
                    break;
                case BOTTOM_SCROLL:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            state = ScrollState.LAST_IS_VISIBLE;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            state = ScrollState.NORMAL;
                            loadMore();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;
                    }
                    break;
                default:
                    LogUtils.logFailure("Unknown state in ListScrollListenerMoreLoader.");
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
            // True only when the last adapter row is on screen, for example firstVisible 10 plus
            // visibleCount 5 equal to totalCount 15.
            boolean lastItemVisible = (firstVisible + visibleCount == totalCount);
            switch (state) {
                case NORMAL:
                    if (lastItemVisible) {
                        state = ScrollState.LAST_IS_VISIBLE;
                    }
                    break;
                case LAST_IS_VISIBLE:
                    if (!lastItemVisible) {
                        state = ScrollState.NORMAL;
                    }
                    break;
                case BOTTOM:
                    // Any scroll while at the bottom drops the gesture back to LAST_IS_VISIBLE or
                    // NORMAL, depending on whether the last row is still shown.
                    state = lastItemVisible ? ScrollState.LAST_IS_VISIBLE : ScrollState.NORMAL;
                    break;
                case BOTTOM_SCROLL:
                    state = lastItemVisible ? ScrollState.LAST_IS_VISIBLE : ScrollState.NORMAL;
                    break;
                default:
                    LogUtils.logFailure("Unknown state in ListScrollListenerMoreLoader.");

            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only lifting the finger counts: it moves LAST_IS_VISIBLE to BOTTOM, and from
            // BOTTOM_SCROLL it returns to NORMAL and loads more, just as an idle scroll state
            // would.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                switch (state) {
                    case NORMAL:
                        //  do nothing and wait for last scroll element visible
                        break;
                    case LAST_IS_VISIBLE:
                        state = ScrollState.BOTTOM;
                        break;
                    case BOTTOM:
                        break;
                    case BOTTOM_SCROLL:
                        state = ScrollState.NORMAL;
                        loadMore();
                        break;
                    default:
                        LogUtils.logFailure("Unknown state in ListScrollListenerMoreLoader.");
                }
            }
            // Returning false leaves the touch unconsumed, so the ListView still scrolls and
            // handles clicks itself.
            return false;
        }
    }

    /**
     * Refresh already loaded list when there is an item pending.
     */
    public boolean refreshIfEnabled() {
        boolean result = false;
        // The host reloads from the activity intent's extras (null when the intent is missing)
        // only if the app host has a pending FYI; the result tells the caller whether that reload
        // took place.
        if (ComponentLocator.getAppHost().hasPendingFyi()) {
            Intent intent = host.getHostActivity().getIntent();
            host.refreshFromExtras(intent != null ? intent.getExtras() : null);
            result = true;
        }
        return result;
    }

    /**
     * Subscribes selected notification.
     */
    protected void subscribeToFyi() {
        // With no selected row in the adapter, nothing is subscribed and only a failure is logged.
        FyiItem item = adapter.getSelectedRow();
        if (item != null) {
            FyiNotification notification = item.getData2().getItem();
            getSubscriptionService().subscribeItem(notification);
        } else {
            LogUtils.logFailure("FyiListLogic: failed to subscribe for FYI since no expander row in table adapter.");
        }
    }

    /**
     * Indicates that Intent contains log ID which must be opened in FyiActivity when possible.
     */
    static final String PENDING_LOG_INTENT_EXTRA = "atws.fyi.log_id";

    /**
     * Indicates if an activity was stopped by the system notification.
     */
    static final String FROM_SYSTEM_NOTIFY_INTENT_EXTRA = "atws.fyi.from.system_notify";

    /**
     * Returns whether the intent is marked as coming from the system notification.
     */
    public static boolean isFromSystemNotify(Intent intent) {
        // A null intent, missing extras or an absent flag all give false.
        Bundle b = intent != null ? intent.getExtras() : null;
        return b != null && b.getBoolean(FROM_SYSTEM_NOTIFY_INTENT_EXTRA, false);
    }

    /**
     * Copies the log id from the parent activity's intent into the given intent, or else the
     * pending id from TradingControl; nothing is added when both are empty.
     */
    public static void putLogIdExtra(Activity parent, Intent intent) {
        String id = getLogId(parent);
        if (LogUtils.isEmpty(id)) {
            id = TradingControl.getInstance().getPendingLogId();
        }
        if (LogUtils.isNotEmpty(id)) {
            intent.putExtra(PENDING_LOG_INTENT_EXTRA, id);
        }
    }

    /**
     * Null when the activity has no intent, the intent has no extras, or the extras hold no log
     * id.
     */
    public static String getLogId(Activity parent) {
        Intent intent = parent.getIntent();
        Bundle bundle = intent != null ? intent.getExtras() : null;
        return bundle != null ? bundle.getString(PENDING_LOG_INTENT_EXTRA) : null;
    }

    /**
     * Returns intent to start FyiActivity with pending log ID.
     */
    public static Intent createFyiIntent(Activity parent) {
        // Same lookup as putLogIdExtra, except that only a null id skips building the intent, so
        // the result is null only when neither source yields an id.
        Intent result = null;
        String logId = getLogId(parent);
        if (LogUtils.isEmpty(logId)) {
            logId = TradingControl.getInstance().getPendingLogId();
        }
        if (logId != null) {
            LogUtils.logValue("FyiListLogic: opening FyiActivity to display FYI with ID=" + logId, true);
            Intent intent = new Intent(parent, ComponentLocator.getComponents().getFyiActivityClass());
            intent.putExtra(FyiListLogic.PENDING_LOG_INTENT_EXTRA, logId);
            result = intent;
        }
        return result;
    }

    /**
     * A pending log id from the host is passed to the presenter as an ON_RESUME_NOTIFICATION
     * action; an empty id is ignored.
     */
    public void onResume() {
        String logId = host.getPendingLogId();
        if (LogUtils.isNotEmpty(logId)) {
            host.getPresenter().handleAction(FyiAction.ON_RESUME_NOTIFICATION, logId);
        }
    }
}
