/*
 * Table fragment listing push messages from the PushMessageListFragment held by a
 * TwsPushSubscription. initListView reuses the fragment's model if one exists, and otherwise
 * creates a subscription that registers itself under TwsPushKey. onViewReady wires a
 * PushMessageAdapter to the list and restores the scroll position. A message that was expanded at
 * save time is expanded again by a runnable that the next refreshTable posts. Without one, an
 * argument flag asks the model to pre-select the latest unread message. Tapping a row that is not
 * selected expands it.
 */
package atws.activity.raltara;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.activity.fyi.NotificationActivity;
import atws.app.R;
import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.raltara.messages.PushMessageAdapter;
import atws.shared.raltara.messages.PushMessageItem;
import atws.shared.raltara.messages.PushMessageListFragment;
import atws.shared.ui.table.Predicate;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportState;
import atws.ui.table.TableListFragment;
import app.rows.BaseRow;

import java.io.Serializable;

public class TwsPushFragment extends TableListFragment<TwsPushSubscription<NotificationActivity>> implements DialogFragmentHost {
    private Runnable pendingScrollAction;
    private ViewportState listStateHelper;
    private PushMessageAdapter pushListAdapter;
    private ScrollControlListView listView;
    private boolean expandLatestUnread;
    private View contentView;

    private TwsPushSubscription<NotificationActivity> pushController;

    @Override
    public BaseSubscription getContent() {
        return initListView();
    }

    @Override
    protected TableView getTableModel() {
        return pushListAdapter;
    }

    @Override
    public BaseSubscription.SubscriptionKey getFragmentKey() {
        return AppRegistry.TwsPushKey;
    }

    @Override
    protected int getListViewId() {
        return R.id.tws_push_list_view;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        LogUtils.logMessage("TwsPushFragment:onCreateGuarded");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null list view means this fragment instance is building its view again, so the old
        // table is reset first.
        if (listView != null) {
            resetTable();
        }
        contentView = inflater.inflate(R.layout.tws_push_list, container, false);

        Bundle args = getArguments();
        // The flag is false when there are no arguments or the key is missing.
        expandLatestUnread = args != null && args.getBoolean("atws.ib_push.expand_latest_unread", false);
        return contentView;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        listView = (ScrollControlListView) getListView();

        listStateHelper = new ViewportState(listView);
        // savedInstanceState may be null here; it is passed to restoreViewport without a check.
        listStateHelper.restoreViewport(savedInstanceState);

        final TwsPushSubscription<NotificationActivity> subscription = initListView();
        final PushMessageListFragment pushModel = subscription.getPushModel();

        pushListAdapter = new PushMessageAdapter(getActivity(), pushModel);
        listView.setAdapter(pushListAdapter);
        listView.setOnItemClickListener(itemClickListener);

        ViewUtils.bindAdapter(contentView, listView, pushListAdapter);

        // Holds the message object of the row that was expanded when state was saved.
        Serializable innerGuid = (savedInstanceState != null) ? savedInstanceState.getSerializable(LAST_EXPANDED) : null;
        if (innerGuid != null) {
            final Serializable expandedKey = innerGuid;
            // The lookup is deferred to the next refreshTable. The row is found by matching
            // message equality; if the message is gone, indexOfRow's negative result means nothing
            // is expanded.
            pendingScrollAction = new Runnable() {
                @Override
                public void run() {
                    int row = pushListAdapter.indexOfRow(
                            new Predicate<PushMessageItem>() {
                                @Override
                                public boolean matches(PushMessageItem message) {
                                    return message.getMessage().equals(expandedKey);
                                }
                            });

                    if (row >= 0) {
                        pushListAdapter.expandRowAt(row);
                        listView.setPendingSelection(row);
                    }
                }
            };
        } else if (expandLatestUnread) {
            // Used only when no saved row is restored, so a restored expansion takes precedence
            // over the flag.
            pushModel.setPendingSelect(true);
        }

    }

    @Override
    public void refreshTable() {
        super.refreshTable();

        // Posted once and then cleared, so the restore runs only on the first refresh after the
        // view is built.
        if (pendingScrollAction != null) {
            listView.post(pendingScrollAction);
            pendingScrollAction = null;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // The position indexes the adapter's visible rows, not all rows.
            final PushMessageItem row = pushListAdapter.getVisibleRows().get(position);

            // A null row or a row that is already selected is only logged, not expanded again.
            if (row != null && !row.isSelected()) {
                pushListAdapter.expandRowAt(position);
            } else {
                LogUtils.logFailure("TwsPushFragment: unknown row type" + row);
            }
        }
    };

    private static final String LAST_EXPANDED = "tws.push.fragment.last_expanded";

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);

        if (listStateHelper != null) {
            listStateHelper.saveViewport(outState);
            // The viewport is also written into the activity intent, in addition to the saved
            // state.
            listStateHelper.saveViewportToIntent(getActivity().getIntent());
        }

        // Only a selected row that is also expanded is remembered, under LAST_EXPANDED.
        PushMessageItem rowItem = pushListAdapter != null ? pushListAdapter.getSelectedRow() : null;
        if (rowItem != null && rowItem.isExpanded()) {
            outState.putSerializable(LAST_EXPANDED, rowItem.getMessage());
        }
    }

    public TwsPushSubscription<NotificationActivity> initListView() {
        // The subscription is cached in a field, so later calls return the same object without
        // another lookup or creation.
        if (pushController == null) {
            pushController = getModel();
        }
        if (pushController == null) {
            pushController = new TwsPushSubscription<NotificationActivity>(getFragmentKey());
        }
        return pushController;
    }
}
