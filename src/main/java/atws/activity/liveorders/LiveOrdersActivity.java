/*
 * Shows the live orders table and lets the user edit orders, cancel one or all of them, filter by
 * symbol and pick columns. It runs in two modes: single order mode when the intent carries a
 * symbol, which shows a header for that symbol, or list mode with toolbar search and a symbol
 * filter. A LiveOrdersController holds the orders data and subscription; it is reused from the
 * window component when the screen is recreated, and the LiveOrdersTable adapter redraws through a
 * listener on that data. On each resume the wanted column ids and flags are pushed to the orders
 * collection, and a resubscribe happens if an earlier screen result asked for one. Cancel requests
 * go through TradingControl with the controller's callbacks, from the context menu, confirmation
 * dialogs and the page menu.
 */
package atws.activity.liveorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.allocation.Account;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.OcraHandler;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.alerts.Dialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.liveorders.LiveOrder;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.activity.liveorders.LiveOrdersTable;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.dialog.ActionDialog;
import atws.shared.persistent.AppPreferences;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableActivity;
import atws.helper.ActivityUtils;
import contract.ComboContract;
import app.orders.AbstractOrdersLogic;
import app.orders.OrdersLogic;
import app.orders.OrdersLogic;
import app.i18n.AppStrings;
import app.order.OrderReport;
import app.order.OrderRequest;
import app.order.OrderStatusUtils;
import pricing.TradingControl;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Live Orders Viewer.
 * <p/>
 * Shows the list of orders and allows editing or cancelling an order.
 */
public class LiveOrdersActivity extends TableActivity<LiveOrdersController> implements OcraHandler, Marker, MenuItemsProvider {

    /**
     * Set once in setUpViews and used by the menus, dialogs and resume; onDestroy checks it for
     * null.
     */
    private LiveOrdersController tableModel;

    /**
     * The orders subscription this screen had before it was recreated, if any.
     */
    private LiveOrdersController locateSubscription() {
        return getWindowComponent();
    }
    /**
     * Created in setUpViews; the listener is kept so that onDestroy can remove exactly this
     * instance from the shared data.
     */
    private LiveOrdersTable adapter;
    private Runnable ordersListener;

    /**
     * Upper-cased symbol the list is filtered by; null or empty means no filter.
     */
    private String symbolFilter;
    /**
     * True when the launching intent carried a non-empty symbol; set in setUpViews and never
     * changed afterwards.
     */
    private boolean isSingleOrderMode;
    /**
     * Set by a successful result for request code 111 and consumed on the next resume.
     */
    private boolean needsRefresh;

    @Override
    protected TableView getProcessor() {
        return getTable();
    }

    private static AppPreferences getPreferences() {
        return AppPreferences.INSTANCE;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    protected int getTableViewId() {
        return R.id.live_orders_list;
    }

    protected BoundTableAdapter getTable() {
        return adapter;
    }

    /**
     * The screen reports itself as loaded only when it was opened from the nav menu.
     */
    @Override
    public boolean isLoaded() {
        return isFromNavMenu();
    }

    /**
     * Returns true only in list mode; single order mode returns false.
     */
    @Override
    protected boolean onAuthCancelled() {
        return !isSingleOrderMode();
    }

    public boolean isSingleOrderMode() {
        return isSingleOrderMode;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        // The counter defaults to -1 when the intent lacks it.
        int actCounter = getIntent().getIntExtra("atws.intent.counter", -1);
        // Single order screens get their own key from the class name plus that counter, while list
        // mode always uses the shared live orders key.
        return isSingleOrderMode() ? new BaseSubscription.SubscriptionKey(getClass().getName(), actCounter) : AppRegistry.LiveOrdersKey;
    }

    @Override
    protected int getTitleLayoutId() {
        // Nav menu launches get the plain layout, single order mode gets a back button, and other
        // list launches get back plus search.
        return isFromNavMenu() ? R.layout.window_title_default_3dot : isSingleOrderMode() ? R.layout.window_title_default_back_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public void onNavMenuClick(View v) {
        // The checks run in order: an active filter is cleared first; only with no filter does the
        // button go back or fall through to the nav menu.
        if (!isSingleOrderMode() && !BaseUtils.isEmptyText(symbolFilter)) {
            applySymbolFilter("");
        } else if (!isFromNavMenu()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;
        // In list mode, back with a filter set only clears the filter and reports the key as
        // handled; otherwise the base class handles it.
        if (!isSingleOrderMode() && !BaseUtils.isEmptyText(symbolFilter) && keyCode == KeyEvent.KEYCODE_BACK) {
            applySymbolFilter("");
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSymbolSearch();
            }
        };
    }

    /**
     * Builds the toolbar title from the filter followed by a space and the ORDERS string; for
     * example, "AAPL" gives "AAPL " plus that string, and an empty filter gives the string alone.
     */
    private void setSubtitle(String symbolFilter) {
        StringBuilder text = new StringBuilder();
        if (!BaseUtils.isEmptyText(symbolFilter)) text.append(symbolFilter).append(" ");
        text.append(ResourceLookup.getString(R.string.ORDERS));
        getToolbar().setTitleText(text.toString());
    }

    /**
     * Shows the hamburger only when launched from the nav menu with no filter, and the up arrow
     * otherwise; the search view is hidden while a filter is active.
     */
    private void updateNavigationIcon(boolean hasFilter) {
        ((ImageView) getToolbar().getNavigationView()).setImageResource(!hasFilter && isFromNavMenu() ? R.drawable.tws_toolbar_hamburger : R.drawable.tws_toolbar_navigation_up);
        getToolbar().getSearchView().setVisibility(hasFilter ? View.GONE : View.VISIBLE);
    }

    private AccountChooserHolder toolbarState;

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        // A saved bundle means the screen is being recreated, so the advanced orders warning below
        // is not shown again.
        boolean initialized = savedInstanceState != null;

        Intent intent = getIntent();
        final String symbol = ViewUtils.getSymbolExtra(intent);
        isSingleOrderMode = BaseUtils.isNotEmptyText(symbol);

        setContentView(R.layout.live_orders_adv);
        final View tableHeader = findViewById(R.id.table_header_wrapper);

        // List mode hides the table header and shows its title in the toolbar instead.
        if (!isSingleOrderMode()) {
            tableHeader.setVisibility(View.GONE);
            getToolbar().setTitleText(ResourceLookup.getString(R.string.ORDERS));
        }

        if (savedInstanceState != null) {
            // Restored before the controller is located, so the title and icon match the filter
            // that was kept.
            symbolFilter = savedInstanceState.getString("SYMBOL_FILTER");
            if (!isSingleOrderMode()) {
                setSubtitle(symbolFilter);
                updateNavigationIcon(!BaseUtils.isEmptyText(symbolFilter));
            }
        }

        toolbarState = AccountChooserHolder.create(this);
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        toolbarState.attachTo(accountSelectorContainer);
        // The account selector is hidden only when the account chooser is not allowed and there is
        // no login name.
        if (!TradingControl.getInstance().isAccountChooserAllowed() && BaseUtils.isEmptyText(TradingControl.getInstance().getLoginName()))
            accountSelectorContainer.setVisibility(View.GONE);

        // When present, this extra scopes a new controller to a ComboContract built from it; a
        // reused controller keeps its own contract.
        String conidExchange = intent.getStringExtra("atws.activity.conidExchange");

        ViewUtils.scrollToStart((HorizontalScrollView) findViewById(R.id.h_scroll), 2000);

        final LiveOrdersController existingTableModel = locateSubscription();
        // Reusing the controller keeps the existing orders data and subscription across recreation
        // rather than starting fresh.
        tableModel = existingTableModel == null ? new LiveOrdersController(BaseUtils.isNotEmptyText(conidExchange) ? new ComboContract(conidExchange) : null, getActivityState()) : existingTableModel;

        if (isSingleOrderMode()) {
            TextView tableHeaderText = (TextView) findViewById(R.id.table_header);
            if (tableHeaderText != null)
                tableHeaderText.setText(AppStrings.replacePlaceholder(ResourceLookup.getString(R.string.FOR_SYMBOL), symbol));
        }

        LiveOrdersData liveOrdersData = tableModel.getLiveOrders();

        ListView listView = getListView2();
        adapter = new LiveOrdersTable(this, liveOrdersData);
        // The adapter listens to the data so that rows update when orders change; onDestroy
        // removes the listener, as a recreated screen reuses the data.
        ordersListener = new Runnable() {
            @Override
            public void run() {
                adapter.refreshImmediately();
            }
        };
        liveOrdersData.addListener(ordersListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        ActivityUtils.setupTable(this, listView, adapter);
        // Passing false sets whether all orders are shown without resubscribing yet.
        updateInstanceCount(false);

        if (!initialized) {
            showAdvancedOrdersWarning();
        }

        registerForContextMenu(listView);

        final View emptyListView = findViewById(R.id.empty_list_view_text);
        if (emptyListView != null) {
            // stretch the empty list text to the full screen width
            ViewGroup.LayoutParams params = emptyListView.getLayoutParams();
            params.width = ViewUtils.getScreenWidth(this);
        }
        refreshPages();
    }

    @Override
    protected void refreshPages() {
        updateListFooter(getListView2());
    }

    /**
     * A click opens the order editor only when the order has an owner, its status is null or
     * active, and no menu is showing; an order without an owner logs a warning and shows a toast.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            LiveOrder liveOrder = (LiveOrder) adapter.getItem(i);
            OrderReport order = liveOrder.getOrderReport();
            if (order.getOwner() != null) {
                String status = order.getDescriptionText();
                if ((status == null || OrderStatusUtils.isActiveStatus(status)) && !isMenuVisible()) {
                    OrderEditActivity.launchEditor(LiveOrdersActivity.this, order, null, null);
                }
            } else {
                BaseUtils.warning("Click on order without conidExch: " + liveOrder.getOrderReport());
                Toast.makeText(LiveOrdersActivity.this, ResourceLookup.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void showColumnsChooser() {
        // Web app sessions use the web app columns chooser, while all others use the generic
        // columns editor on the same orders layout.
        if (TradingControl.getInstance().getReadOnlyState().isWebApp()) {
            WebAppColumnsChooserActivity.startChooser(this, BaseLayoutManager.getOrdersLayout());
        } else {
            ColumnsEditorActivity.startEditor(getActivity(), BaseLayoutManager.getOrdersLayout());
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return tableModel;
    }

    @Override
    protected void resumeDelegate() {

        // Fixed order column ids come first, then the visible columns' ids; the secondary ids of
        // web app columns are sent as flags.
        List<Integer> ids = new ArrayList<Integer>();
        List<Integer> flags = new ArrayList<Integer>();

        ids.addAll(LiveOrdersController.getOrderColumnIds());

        List<Integer> customTradesIds = adapter.getTableDefinition().getColumnIds();
        if (!BaseUtils.isEmptyList(customTradesIds)) ids.addAll(customTradesIds);

        List<Integer> customHiddenIds = adapter.getTableDefinition().getPartitionColumnIds();
        if (!BaseUtils.isEmptyList(customHiddenIds)) flags.addAll(customHiddenIds);

        OrdersLogic ordersData = tableModel.getLiveOrders().getCollection();
        // Ids and flags are applied before super.resumeDelegate, so they are in place for the
        // resume handling that follows.
        ordersData.updateIds(ids);
        ordersData.addFlags(flags);

        toolbarState.resetChooser();
        ViewUtils.scrollToStart((HorizontalScrollView) findViewById(R.id.h_scroll), 2000);
        super.resumeDelegate();

        // The flag is cleared before resubscribing, so one result causes only one resubscribe.
        if (needsRefresh) {
            needsRefresh = false;
            tableModel.resubscribe();
        }
        adapter.refreshRows();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // An empty filter is not written, so after recreation symbolFilter reads back as null.
        if (BaseUtils.isNotEmptyText(symbolFilter)) outState.putString("SYMBOL_FILTER", symbolFilter);
        outState.putBoolean("ACTIVITY_STORED", true);
        super.onSaveState(outState);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for 111 only marks the data for resubscribing on the next resume.
        if (resultCode == RESULT_OK && requestCode == 111) {
            needsRefresh = true;
        }
        // Request code 99 is the one used by openSymbolSearch; the returned search text becomes
        // the new filter.
        if (resultCode == RESULT_OK && requestCode == 99 && data != null) {
            String symbol = data.getStringExtra("atws.selectcontract.local_search_text");
            if (symbol != null)
                applySymbolFilter(symbol);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        super.onCreateContextMenu(menu, view, menuInfo);

        LiveOrder liveOrder = (LiveOrder) adapter.getRows2().getRow(info.position);
        OrderReport order = liveOrder != null ? liveOrder.getOrderReport() : null;
        if (liveOrder != null && order != null) {
            String status = order.getDescriptionText();
            // Only orders with an active status get a cancel item; the order id travels in the
            // item's intent.
            if (OrderStatusUtils.isActiveStatus(status)) {
                MenuItem cancelOrderItem = menu.add(0, 0, 0, ResourceLookup.getString(R.string.CANCEL_ORDER));

                Intent menuData = new Intent();
                menuData.putExtra("atws.act.order.orderId", order.getOrderId());
                cancelOrderItem.setIntent(menuData);

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean added;
        // The cancel item is recognised by its title rather than its id.
        if (BaseUtils.equalsOrBothEmpty(String.valueOf(item.getTitle()), ResourceLookup.getString(R.string.CANCEL_ORDER))) {
            if (!isMenuVisible()) {
                Intent menuData = item.getIntent();
                // With no intent, the id is null and nothing is sent.
                Long orderId = menuData != null ? menuData.getExtras().getLong("atws.act.order.orderId") : null;
                if (orderId != null) {

                    // The cancel is sent only if the order is still in the collection; otherwise a
                    // not found toast is shown.
                    int index = adapter != null ? adapter.getOrders().getCollection().indexOf(orderId) : -1;
                    if (index >= 0) {
                        OrderRequest cancelRequest = OrderRequest.create(null, orderId, null);
                        TradingControl.getInstance().sendOrderRequest(cancelRequest, tableModel.getCancelCallback());
                    } else {
                        Toast.makeText(this, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The cancel item is reported as handled even when a menu is showing and nothing was
            // sent.
            added = true;
        } else {
            added = super.onContextItemSelected(item);
        }
        return added;
    }

    /**
     * All orders are active only in list mode with the show all orders preference on; resubscribe
     * is true when the preference is toggled and false during setup.
     */
    private void updateInstanceCount(boolean resubscribe) {
        OrdersLogic ordersData = tableModel.getLiveOrders().getCollection();
        ordersData.setActive(!isSingleOrderMode() && getPreferences().isShowAllOrders());
        if (resubscribe) ordersData.subscribe();
    }

    private void refreshFilter() {
        AbstractOrdersLogic ordersData = tableModel.getLiveOrders().getCollection();
        // Only an OrdersLogic collection accepts the symbol, but the collection subscribes again
        // in every case.
        if (ordersData instanceof OrdersLogic)
            ((OrdersLogic) ordersData).setSymbol(symbolFilter);
        ordersData.subscribe();
    }

    private void applySymbolFilter(String symbol) {
        String oldSymbol = symbolFilter;
        // The input is trimmed and upper-cased; for example, " aapl " becomes "AAPL" and "" clears
        // the filter.
        symbolFilter = symbol.trim().toUpperCase();
        // The data refreshes only when the normalised filter differs from the old one, treating
        // null and empty as equal.
        if (!BaseUtils.equalsOrBothEmpty(oldSymbol, symbolFilter)) refreshFilter();
        if (!isSingleOrderMode()) {
            setSubtitle(symbolFilter);
            updateNavigationIcon(!BaseUtils.isEmptyText(symbolFilter));
        }
    }

    /**
     * Uses the list's selected item, which can be null when nothing is selected.
     */
    private Object getSelectedListItem() {
        ListView listView = (ListView) findViewById(R.id.live_orders_list);
        return listView.getSelectedItem();
    }

    private void showAdvancedOrdersWarning() {
        // The warning shows only when it has not been dismissed, all orders are shown, and the
        // session has no trade data.
        if (!ActionDialog.isDismissed(35) && getPreferences().isShowAllOrders() && !SessionClient.instance().hasTradeData()) {
            showDialog(35);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the menu dialog with pairs of a label and whether that action is enabled.
        if (id == 82 && dialog instanceof MenuPairsListener) {
            MenuPairsListener listener = (MenuPairsListener) dialog;
            ArrayList<Pair> menuStateData = new ArrayList<Pair>();
            if (isSingleOrderMode()) {
                LiveOrdersData liveOrders = adapter.getOrders();
                // In single order mode, cancel orders is enabled only when the data has a con id
                // and at least one row.
                menuStateData.add(new Pair(ResourceLookup.getString(R.string.CANCEL_ORDERS), liveOrders.getConId() != null && liveOrders.getRowCount() > 0));
            } else {
                menuStateData.add(new Pair(ResourceLookup.getString(R.string.CANCEL_ORDER), isSelectedOrderCancellable()));
            }

            listener.onPairsChanged(menuStateData);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == 12) {

            return createConfirmDialog(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER, new Runnable() {
                @Override
                public void run() {
                    // Cancels the list's selected item; if nothing is selected or the selection is
                    // not a LiveOrder, nothing is sent.
                    Object item = getSelectedListItem();
                    if (item instanceof LiveOrder) {
                        LiveOrder liveOrder = (LiveOrder) item;
                        OrderRequest cancelRequest = OrderRequest.create(null, liveOrder.getOrderReport().getOrderId(), null);
                        TradingControl.getInstance().sendOrderRequest(cancelRequest, tableModel.getCancelCallback());
                    }
                }
            });

        } else if (id == 31) {

            return createConfirmDialog(R.string.CANCEL_ORDERS, new Runnable() {
                @Override
                public void run() {
                    Account account = TradingControl.getInstance().getAccount();
                    if (account != null) {
                        // Cancels all orders for the current account and the con id of the shown
                        // orders; with no account, nothing is sent.
                        OrderRequest cancelAllRequest = OrderRequest.create(account.getDisplayKey(), null, adapter.getOrders().getConId());
                        TradingControl.getInstance().sendOrderRequest(cancelAllRequest, tableModel.getCancelCallbackRefresh());
                    }
                }
            });

        } else if (id == 134) {
            return ActivityUtils.createCancelDialog(tableModel.getCancelCallback(), this);
        } else if (id == 35) {
            return Dialogs.createOrdersAllSwitchDialog(this);
        } else {

            return super.onCreateDialog(id);

        }
    }

    private Dialog createConfirmDialog(int messageId, Runnable onConfirm) {
        return ActivityUtils.createConfirmDialog(this, ResourceLookup.getString(messageId), R.string.YES, R.string.NO, onConfirm, null);
    }

    @Override
    protected void onPause() {
        toolbarState.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (tableModel != null) {
            // The listener is removed because a recreated screen reuses the same orders data.
            tableModel.getLiveOrders().removeListener(ordersListener);
        }
        super.onDestroy();
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Flips the preference, resubscribes with the new setting, then may show the advanced orders
     * warning.
     */
    public void toggleShowAllOrders() {
        getPreferences().setShowAllOrders(!getPreferences().isShowAllOrders());
        updateInstanceCount(true);
        showAdvancedOrdersWarning();
    }

    public void openSymbolSearch() {
        Intent intent = new Intent(this, QueryContractActivity.class);
        // The search screen is opened with the GO_TO_SYMBOL_ON_ORDERS string as its local search
        // text, and its result comes back under request code 99.
        intent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_ORDERS));
        intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.ORDERS);
        startActivityForResult(intent, 99);
    }

    private boolean isSelectedOrderCancellable() {
        Object item = getSelectedListItem();
        return item instanceof LiveOrder && OrderStatusUtils.isActiveStatus(((LiveOrder) item).getOrderReport().getDescriptionText());
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> result = new ArrayList<PageConfigMenuItem<? extends Object>>();
        // Single order mode offers only cancel orders, which opens its confirmation dialog unless
        // a menu is showing; list mode offers the other items.
        if (isSingleOrderMode()) {
            result.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.CANCEL_ORDERS), PageConfigMenuItem.MenuItemType.ACTION, new Runnable() {
                public void run() {
                    if (!isMenuVisible()) showDialog(31);
                }
            }, null, "CancelOrder"));
        } else {
            if (!isSingleOrderMode()) {
                // The checkbox shows whether the collection is currently active rather than
                // reading the preference itself.
                boolean active = tableModel.getLiveOrders().getCollection().isActive();
                result.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.SHOW_ALL_ORDERS), PageConfigMenuItem.MenuItemType.CHECK_BOX, new Runnable() {
                    public void run() {
                        toggleShowAllOrders();
                    }
                }, active, "ShowAllOrders"));
            }
            result.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, new Runnable() {
                @Override
                public void run() {
                    showColumnsChooser();
                }
            }, null, "Columns"));

            if (!isSingleOrderMode()) {
                ActivityUtils.addCancelAllOrdersItem(this, result, tableModel.getLiveOrders().getCollection().hasStockSymbols());
                addDefaultMenuItems(result);
            }
        }
        return result;
    }
}
