/*
 * Shows the live orders table and lets the user cancel or edit orders. Its data comes from an
 * OrdersTradesController, which is found in the model registry under the fragment key or else
 * created. In onViewReady a LiveOrdersView adapter is built over the controller's LiveOrdersData
 * and attached to it as its view. Before each resume, onPreResume pushes the needed column ids and
 * partition flags into the orders logic. Context menu items, dialogs and action items all send
 * cancel requests through TradingControl, using the controller's callbacks. onViewReady,
 * onPreResume and the menu builders read the presenter field directly, so they rely on
 * getPresenter having filled it first.
 */
package atws.activity.liveorders;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Toast;

import app.LogUtils;
import app.allocation.Account;
import app.order.OrderReport;
import app.order.OrderRequest;
import app.order.OrderStatusUtils;
import atws.activity.base.BaseActivity;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.alerts.Dialogs;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.activity.liveorders.LiveOrdersView;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableListFragment;

import app.orders.LimitOrdersLogic;
import app.orders.OrdersLogic;
import app.orders.AbstractOrdersLogic;
import contract.ComboContract;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends TableListFragment {

    /**
     * Created in onViewReady and registered with LiveOrdersData as its view, so it stays null
     * until the view exists.
     */
    private LiveOrdersView adapter;
    /**
     * Cached controller, filled lazily by getPresenter.
     */
    private OrdersTradesController presenter;

    @Override
    public BaseSubscription getContent() {
        return getPresenter();
    }

    @Override
    protected TableView getTableModel() {
        return getAdapter();
    }

    @Override
    protected int getListViewId() {
        return R.id.live_orders_list;
    }

    protected BoundTableAdapter getAdapter() {
        return adapter;
    }

    private boolean hasConidArgument() {
        // True when the arguments carry a conid exchange, which limits the list to the orders of a
        // single contract.
        return OrdersBundleHelper.hasConidExchange(getArguments());
    }

    private boolean isForSymbol() {
        Bundle args = getArguments();
        return OrdersBundleHelper.shouldResetFilter(args);
    }

    private String getSymbolArgument() {
        Bundle args = getArguments();
        return args != null ? args.getString("atws.activity.symbol") : null;
    }

    @Override
    public BaseSubscription.SubscriptionKey getFragmentKey() {
        // Each filtered view (one contract or one symbol) gets its own key from the class name
        // plus the intent counter, defaulting to -1 when missing; for example counter 7 gives key
        // (OrdersFragment class string, 7). Unfiltered views all share AppRegistry.OrdersKey, so
        // they share one cached controller.
        BaseSubscription.SubscriptionKey key;
        if (hasConidArgument() || isForSymbol()) {
            Bundle args = getArguments();
            int lookupId = -1;
            if (args != null) {
                lookupId = args.getInt("atws.intent.counter", -1);
            }
            key = new BaseSubscription.SubscriptionKey(OrdersFragment.class.toString(), lookupId);
        } else {
            key = AppRegistry.OrdersKey;
        }
        return key;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_orders_adv, null);
    }

    @Override
    protected void onViewReady(View rootView, Bundle savedInstanceState) {
        // Flashes the horizontal scrollbars for 2 * 1000 = 2000 ms.
        ViewUtils.flashScrollbars(((HorizontalScrollView) rootView.findViewById(R.id.h_scroll)), 2 * 1000);

        View tableHeader = findView(R.id.table_header_wrapper);
        if (tableHeader != null) {
            tableHeader.setVisibility(View.GONE);
        }

        // Links data and adapter both ways: the data pushes updates to the adapter, and the list
        // shows the adapter.
        LiveOrdersData liveOrdersPresenter = presenter.getLiveOrders();
        ListView listView = getListView();
        adapter = new LiveOrdersView(this, liveOrdersPresenter);
        liveOrdersPresenter.attachView(adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        ActivityUtils.setupOrdersList(getActivity(), listView, adapter);

        // Sets the logic's active flag from the preferences without subscribing again;
        // toggleShowAllOrders passes true to also resubscribe.
        updateShowAllFilter(false);

        registerForContextMenu(listView);

        View emptyViewText = rootView.findViewById(R.id.empty_list_view_text);
        if (emptyViewText != null) {
            // Widens the empty-list text to the screen width, so it is not limited to the width of
            // the scrolling table.
            emptyViewText.getLayoutParams().width = ViewUtils.getScreenWidth(getActivity());
        }
        refreshListHeader();
    }

    public OrdersTradesController getPresenter() {
        // Tries three sources in order: the cached field, then the registry under
        // getFragmentKey(), then a new controller. The new controller gets a ComboContract only
        // when the conidExchange argument has text; otherwise its contract is null.
        if (presenter == null) {
            presenter = (OrdersTradesController) lookupModel(getFragmentKey());
        }

        if (presenter == null) {
            String conidExchange = null;
            Bundle args = getArguments();
            if (args != null) {
                conidExchange = args.getString("atws.activity.conidExchange");
            }
            ComboContract contract = null;
            if (LogUtils.hasText(conidExchange)) {
                contract = new ComboContract(conidExchange);
            }

            presenter = new OrdersTradesController(contract, getFragmentKey());
        }
        return presenter;
    }

    @Override
    protected void onPreResume() {
        // Requested ticks are the controller's fixed order columns plus the table's visible
        // columns, and flags are the partition columns. Both are handed to the logic before
        // super.onPreResume runs.
        List<Integer> requestTicks = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        requestTicks.addAll(OrdersTradesController.getOrderColumnIds());
        List<Integer> visibleColumnIds = adapter.getTableDefinition().getColumnIds();
        if (!LogUtils.isNullOrEmpty(visibleColumnIds)) {
            requestTicks.addAll(visibleColumnIds);
        }
        List<Integer> flagIds = adapter.getTableDefinition().getPartitionColumnIds();
        if (!LogUtils.isNullOrEmpty(flagIds)) {
            flags.addAll(flagIds);
        }
        LimitOrdersLogic logic = presenter.getLiveOrders().getOrdersLogic();
        logic.updateIds(requestTicks);
        logic.addFlags(flags);
        super.onPreResume();
        // A pending refresh, set by the activity on result code 111, is consumed here once: the
        // flag is cleared and the controller resubscribes.
        if (getOrdersActivity().getRefreshPending()) {
            getOrdersActivity().setRefreshPending(false);
            presenter.resubscribe();
        }
        adapter.refreshView();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The symbol filter is saved only when it has text, but ACTIVITY_STORED is always written.
        String symbolArg = getSymbolArgument();
        if (LogUtils.hasText(symbolArg)) {
            outState.putString("SYMBOL_FILTER", symbolArg);
        }
        outState.putBoolean("ACTIVITY_STORED", true);
        super.onSaveState(outState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row comes from the adapter at the long-pressed position. A Cancel Order item is
        // added only when its report has an active status, and the order id travels in the item's
        // intent to onContextItemSelected.
        LiveOrder order = (LiveOrder) adapter.getRows2().getRow(info.position);
        OrderReport orderReport = order != null ? order.getOrderReport() : null;

        if (order != null && orderReport != null && OrderStatusUtils.isActiveStatus(orderReport.getDescriptionText())) {
            MenuItem item = menu.add(0, 0, 0, ResourceLookup.getString(R.string.CANCEL_ORDER));
            Intent intent = new Intent();
            intent.putExtra("atws.act.order.orderId", orderReport.getOrderId());
            item.setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Recognises the cancel item by its title text. It reports the item as handled even when
        // the activity's menu is visible, in which case nothing is sent.
        if (LogUtils.sameText(item.getTitle(), ResourceLookup.getString(R.string.CANCEL_ORDER))) {
            handled = true;
            if (!getOrdersActivity().isMenuVisible()) {
                Intent intent = item.getIntent();
                Long orderId = null;
                if (intent != null) {
                    Bundle ar = intent.getExtras();
                    orderId = ar.getLong("atws.act.order.orderId");
                }
                if (orderId != null) {
                    int orderIndex = -1;
                    if (adapter != null) {
                        // The order must still be present in the orders logic. An index below 0
                        // shows a toast; otherwise a cancel request carrying only the order id is
                        // sent.
                        orderIndex = adapter.getOrdersData().getOrdersLogic().indexOf(orderId);
                    }
                    if (orderIndex < 0) {
                        Toast.makeText(getActivity(), R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                    } else {
                        TradingControl.getInstance().sendOrderRequest(OrderRequest.create(null, orderId, null), presenter.getCancelCallback());
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private Object getSelectedListItem() {
        // Reads the ListView's current selection.
        return ((ListView) findView(R.id.live_orders_list)).getSelectedItem();
    }

    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        boolean result = false;
        // For dialog 82 only, and only when the base class did not handle it, fills the action
        // dialog with one label/enabled pair. In a single-contract view, Cancel Orders is enabled
        // when a conid is known and there is at least one order. Otherwise Cancel Order is enabled
        // when the selected order is active. The result is true only when the pair was supplied.
        boolean managed = super.prepareDialog(id, dialog, args);
        switch (id) {
            case 82:
                if (!managed) {
                    if (dialog instanceof MenuPairsListener) {
                        result = true;
                        MenuPairsListener actionDialog = (MenuPairsListener) dialog;
                        ArrayList<Pair<String, Boolean>> items = new ArrayList<>();
                        if (hasConidArgument()) {
                            LiveOrdersData ordersData = adapter.getOrdersData();
                            items.add(new Pair<>(ResourceLookup.getString(R.string.CANCEL_ORDERS), ordersData.getConId() != null && ordersData.getOrderCount() > 0));
                        } else {
                            items.add(new Pair<>(ResourceLookup.getString(R.string.CANCEL_ORDER), isSelectedOrderCancellable()));
                        }
                        actionDialog.onPairsChanged(new ArrayList<Pair>(items));
                    }
                }
                break;
        }
        return result;
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows whose report has an owner open the order editor, but only when the status text
            // is null or active and the activity's menu is hidden. Rows without an owner are
            // logged and shown a toast.
            LiveOrder liveOrder = (LiveOrder) adapter.getItem(position);
            OrderReport orderReport = liveOrder.getOrderReport();
            if (orderReport.getOwner() != null) {
                String description = orderReport.getDescriptionText();
                boolean isActive = description == null || OrderStatusUtils.isActiveStatus(description);
                if (isActive) {
                    if (!((BaseActivity) getActivity()).isMenuVisible()) {
                        OrderEditActivity.launchEditor(OrdersFragment.this.getActivity(), orderReport, null, null);
                    }
                }
            } else {
                LogUtils.logFailure("Click on order without conidExch: " + liveOrder.getOrderReport());
                Toast.makeText(getActivity(), ResourceLookup.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public Dialog createDialog(int dialogId, Bundle args) {
        Dialog result = null;
        // Dialog 31 cancels all orders of this view's conid for the current account and uses the
        // refreshing callback; nothing is sent without an account. Dialog 12 cancels the row that
        // is selected when Yes is pressed, not when the dialog was built.
        switch (dialogId) {
            case 31:
                result = createConfirmDialog(R.string.CANCEL_ORDERS, new Runnable() {
                    @Override
                    public void run() {
                        Account account = TradingControl.getInstance().getAccount();
                        if (account != null) {
                            OrderRequest request = OrderRequest.create(account.getDisplayKey(), null, adapter.getOrdersData().getConId());
                            TradingControl.getInstance().sendOrderRequest(request, presenter.getCancelCallbackRefresh());
                        }
                    }
                });
                break;
            case 12:
                result = createConfirmDialog(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER, new Runnable() {
                    @Override
                    public void run() {
                        Object selectedItem = getSelectedListItem();
                        if (selectedItem instanceof LiveOrder) {
                            LiveOrder liveOrder = (LiveOrder) selectedItem;
                            TradingControl.getInstance().sendOrderRequest(OrderRequest.create(null, liveOrder.getOrderReport().getOrderId(), null), presenter.getCancelCallback());
                        }
                    }
                });
                break;
            case 134:
                result = ActivityUtils.createAuthDialog(presenter.getCancelCallback(), getActivity());
                break;
            case 35:
                result = Dialogs.createOrdersAllSwitchDialog(getActivity());
                break;
            default:
                result = super.createDialog(dialogId, args);
                break;
        }
        return result;
    }

    /**
     * The No button has no action.
     */
    private Dialog createConfirmDialog(int msgId, final Runnable yesAction) {
        return ActivityUtils
                .createYesNoDialog(getActivity(), ResourceLookup.getString(msgId), R.string.YES, R.string.NO, yesAction, null);
    }

    public void refreshListHeader() {
        // Refreshes the table only once the root view exists.
        if (getRootView() != null) {
            refreshTable();
        }
    }

    private boolean isSelectedOrderCancellable() {
        boolean cancellable = false;
        Object obj = getSelectedListItem();
        // Only a selected LiveOrder with an active status counts as cancellable; no selection
        // gives false.
        if (obj instanceof LiveOrder) {
            cancellable = OrderStatusUtils.isActiveStatus(((LiveOrder) obj).getOrderReport().getDescriptionText());
        }
        return cancellable;
    }

    public List<PageConfigMenuItem<?>> buildActionItems() {
        List<PageConfigMenuItem<?>> items = new ArrayList<>();

        // Shared by both branches for the Columns item.
        Runnable columnsRunnable = new Runnable() {
            @Override
            public void run() {
                openColumnsEditor();
            }
        };

        // Orders of a single contract: offer cancelling all of them
        if (hasConidArgument()) {
            Runnable cancelOrdersRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cancel All for the contract opens dialog 31 unless the activity's menu is
                    // showing.
                    if (!getOrdersActivity().isMenuVisible()) {
                        getActivity().showDialog(31);
                    }
                }
            };
            String name = ResourceLookup.getString(R.string.CANCEL_ORDERS);
            items.add(new PageConfigMenuItem<>(name, PageConfigMenuItem.MenuItemType.ACTION, cancelOrdersRunnable, null, "CancelOrder"));
            items.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, columnsRunnable, null, "Columns"));

        } else {
            OrdersLogic logic = (presenter.getLiveOrders()).getOrdersLogic();
            // The checkbox state mirrors the logic's active flag, which updateShowAllFilter sets.
            Boolean checked = logic.isActive();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    toggleShowAllOrders();
                }
            };
            items.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SHOW_ALL_ORDERS), PageConfigMenuItem.MenuItemType.CHECK_BOX, runnable, checked, "ShowAllOrders"));
            items.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, columnsRunnable, null, "Columns"));
            // The cancel-all item is offered only when no local search text is in the arguments.
            if (!OrdersBundleHelper.hasLocalSearchText(getArguments())) {
                ActivityUtils.addCancelAllOrdersItem(getActivity(), items, presenter.getLiveOrders().getOrdersLogic().hasStockSymbols());
            }
            // Only this branch has the activity rebuild its menu; the single-contract branch only
            // returns the items.
            getOrdersActivity().refreshItems();
        }

        return items;
    }

    public void openColumnsEditor() {
        // In a web-driven read-only state the web column chooser opens; otherwise the native
        // editor opens. Both edit the orders layout.
        if (TradingControl.getInstance().getReadOnlyState().isWebDriven()) {
            ColumnLayout columnLayout = BaseLayoutManager.getOrdersLayout();
            WebAppColumnsChooserActivity.start(getActivity(), columnLayout);
        } else {
            ColumnsEditorActivity.startEditor(getActivity(), BaseLayoutManager.getOrdersLayout());
        }
    }

    public void toggleShowAllOrders() {
        // Flips the stored preference, applies it with a resubscribe, then lets the activity
        // decide whether to show its subscription dialog.
        AppPreferences.instance.setShowAllOrders(!AppPreferences.instance.isShowAllOrders());
        updateShowAllFilter(true);
        getOrdersActivity().showSubscriptionDialog();
    }

    private void updateShowAllFilter(boolean resubscribe) {
        OrdersLogic logic = presenter.getLiveOrders().getOrdersLogic();
        // A single-contract view never shows all orders: with a conid argument the flag is false
        // even when the preference is on.
        logic.setActive(!hasConidArgument() && AppPreferences.instance.isShowAllOrders());
        if (resubscribe) {
            logic.subscribe();
        }
    }

    public OrdersTradesActivity getOrdersActivity() {
        return (OrdersTradesActivity) getActivity();
    }

    protected void applySearchFilter(String filter) {
        // Only OrdersLogic takes the symbol, but any logic type is resubscribed.
        AbstractOrdersLogic logic = presenter.getLiveOrders().getOrdersLogic();
        if (logic instanceof OrdersLogic) {  //local search
            ((OrdersLogic) logic).setSymbol(filter);
        }
        logic.subscribe();
    }

}
