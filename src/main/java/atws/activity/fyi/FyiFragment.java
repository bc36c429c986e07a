/*
 * Shows the FYI notification list as one tab of the notification center and can open it on a
 * requested entry. createView reads the requested log id and an expand-latest-unread flag from the
 * arguments, except when restoring saved state. onViewReady sets up the scroll helper and
 * presenter, then builds the FyiListLogic controller. onPreResume gives the expand flag to the
 * adapter, refreshes the rows, restores the scroll position, resumes the controller and clears the
 * pending request. The presenter is looked up by the notification key first and only created when
 * absent, and refreshFromExtras repeats the load, resume and clear steps for a new intent.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogFragmentHost;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.fyi.FyiHost;
import atws.shared.fyi.FyiListLogic;
import atws.shared.fyi.FyiLogicBase;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewportState;
import atws.ui.table.TableListFragment;

public class FyiFragment extends TableListFragment<FyiListPresenter<NotificationActivity>> implements DialogFragmentHost, FyiHost {

    private FyiListPresenter<NotificationActivity> presenter;
    private ScrollControlListView listView;
    private FyiListLogic controller;
    private View rootView;
    /**
     * Id of the FYI asked for by the launch arguments or a new intent; exposed through
     * getPendingLogId and reset to null after each resume or refresh.
     */
    private String logId;
    /**
     * Whether the next refresh should expand the newest unread entry; it holds for one resume only
     * and is then cleared.
     */
    private boolean expandLatestUnread;
    private ViewportState scrollHelper;

    @Override
    public BaseSubscription getContent() {
        // Returns the presenter, creating or looking it up on first use, so callers never get null
        // here.
        return initListView();
    }

    @Override
    protected TableView getTableModel() {
        return getListModel();
    }

    @Override
    public SubscriptionKey getFragmentKey() {
        return AppRegistry.NotificationKey;
    }

    @Override
    protected int getListViewId() {
        return R.id.fyi_list_view;
    }

    protected BoundTableAdapter getListModel() {
        return controller.getAdapter();
    }

    @Override protected void initFragment(Bundle savedInstanceState) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null listView means the view is being built again, so the old table is reset
        // before the new layout is inflated.
        if (listView != null) {
            resetTable();
        }
        rootView = inflater.inflate(R.layout.fyi_list, container, false);
        // the requested FYI is only loaded when not restoring from a saved state
        boolean isRecovering = savedInstanceState != null && savedInstanceState.getBoolean("clear_input_intent", false);
        // "clear_input_intent" is written by onSaveState, so a recreated fragment skips the
        // arguments and does not reopen the same FYI a second time.
        if (!isRecovering) {
            loadLogId(getArguments());
            expandLatestUnread = getArguments() != null && getArguments().getBoolean("atws.fyi.expand_latest_unread", false);
        }
        return rootView;
    }

    @Override protected void onViewReady(View view, Bundle savedInstanceState) {
        listView = (ScrollControlListView) getListView();
        // The helper is tied to the list view from this layout, so it is rebuilt each time the
        // view is created.
        scrollHelper = new ViewportState(listView);
        // Restores the scroll position saved by onSaveState when the view is recreated.
        scrollHelper.restoreViewport(savedInstanceState);
        initListView();
        // The controller is built last, after listView, the scroll helper and the presenter are
        // already set.
        controller = new FyiListLogic(this);
    }

    private void loadLogId(Bundle b) {
        logId = b != null ? b.getString("atws.fyi.log_id") : null;
        if (LogUtils.isNotEmpty(logId)) {
            String msg = "FyiActivity: requested to load FYI #" + logId;
            LogUtils.logValue(msg, true);
        }
    }

    /**
     * The flag has to be on the adapter before refreshRows runs, otherwise the refresh cannot
     * expand the latest unread entry.
     */
    @Override protected void onPreResume() {
        controller.getAdapter().setExpandingEnabled(expandLatestUnread);

        super.onPreResume();
        // Rows are refreshed after super.onPreResume and after the expand flag is set, so the
        // refresh sees that flag.
        controller.getAdapter().refreshRows();
        // View.post queues the restore on the UI thread after the current work, so it runs after
        // the rows are refreshed; it reads the viewport from the arguments bundle, not from saved
        // state.
        listView.post(new Runnable() {
            public void run() {
                scrollHelper.restoreViewport(getArguments());
            }
        });
        if (controller != null) {
            controller.onResume();
        }
        // Clearing here makes the requested FYI and the expand flag apply to this resume only;
        // later resumes show the list without jumping to that entry.
        clearPendingLoad();
    }

    private void clearPendingLoad() {
        logId = null;
        expandLatestUnread = false;
    }

    public FyiListPresenter<NotificationActivity> initListView() {
        if (presenter == null) {
            // Reuses a presenter already registered under the notification key, so the list state
            // outlives a recreated fragment.
            presenter = (FyiListPresenter) lookupModel(getFragmentKey());
        }
        if (presenter == null) {
            // Only reached when the lookup found nothing; the constructor registers the new
            // presenter with AppRegistry.
            presenter = new FyiListPresenter<NotificationActivity>(getFragmentKey());
        }
        return presenter;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (scrollHelper != null) {
            scrollHelper.saveViewport(outState);
            // The viewport is written both to the state bundle and to the host activity's intent.
            scrollHelper.saveViewportToIntent(getActivity().getIntent());
        }
        // Marks the saved state so that createView and NotificationActivity.checkPendingLogId skip
        // the pending log id on recreation.
        outState.putBoolean("clear_input_intent", true);
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public ScrollControlListView getScrollListView() {
        return listView;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public FyiLogicBase<NotificationActivity> getPresenter() {
        return initListView();
    }

    @Override
    public String getPendingLogId() {
        return logId;
    }

    @Override
    public void updateMenuVisibility() {
        ((BaseActivity) getActivity()).isMenuVisible();
    }

    @Override
    public void refreshFromExtras(final Bundle extras) {
        // The Runnable is run at once on the calling thread, not posted; it repeats the load,
        // resume and clear steps of onPreResume without the row refresh or scroll restore.
        new Runnable() {
            @Override
            public void run() {
                loadLogId(extras);
                if (controller != null) {
                    controller.onResume();
                }
                clearPendingLoad();
            }
        }.run();
    }
}
