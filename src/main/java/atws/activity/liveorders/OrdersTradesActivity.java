/*
 * Hosts the orders and trades fragment and drives its toolbar. The fragment is built with the
 * intent extras as its arguments and captured in onAttachFragment, and most methods dereference
 * that field afterwards. Filtering state lives in the intent: a conid exchange means a
 * contract-details view, and local search text means a symbol search. The search button opens
 * QueryContractActivity with request 99; its result writes the search text into the intent and
 * applies the filter, while back and navigation clicks remove it again. The toolbar title, icon
 * and search view follow the delegate's selected ticker, and refreshPending hands a refresh
 * request to OrdersFragment.onPreResume.
 */
package atws.activity.liveorders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FlagAware;
import atws.activity.base.FragmentHostActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.trades.FilterListener;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.options.ContractSelection;
import atws.shared.dialog.ActionDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ordertype.OrderTab;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import data.feed.trades.TradeFilter;
import app.orders.Ticker;
import contract.ContractDescription2;
import contract.SecType;

public class OrdersTradesActivity extends FragmentHostActivity implements FlagAware, FilterListener<TradeFilter>, Marker, MenuItemsProvider {

    /**
     * Set when request 111 returns OK; read and cleared by OrdersFragment.onPreResume.
     */
    private boolean refreshPending;
    /**
     * Assigned in onAttachFragment.
     */
    private OrdersTradesFragment ordersFragment;

    @Override
    protected DialogFragmentHost getFragmentHost() {
        return getOrdersFragment();
    }

    public boolean getRefreshPending() {
        return refreshPending;
    }

    private boolean isContractDetailsIntent() {
        return OrdersBundleHelper.hasConidExchange(getIntent().getExtras());
    }

    private boolean isLocalSearchIntent() {
        return OrdersBundleHelper.hasLocalSearchText(getIntent().getExtras());
    }

    public boolean hasIntentFilter() {
        return isContractDetailsIntent() || isLocalSearchIntent();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        // The subscription dialog is considered only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            showSubscriptionDialog();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OrdersTradesFragment) {
            ordersFragment = (OrdersTradesFragment) fragment;
            ordersFragment.getDelegate();
        }
    }

    protected void showSubscriptionDialog() {
        // Dialog 35 is shown only if it was never dismissed, show-all orders is on, and the
        // session has no trade data.
        if (!ActionDialog.isDismissed(35) && AppPreferences.instance.isShowAllOrders() && !SessionClient.getInstance().hasTradeData()) {
            showDialog(35);
        }
    }

    @Override
    protected DialogFragmentHost createFragment() {
        OrdersTradesFragment ordersTrades = new OrdersTradesFragment();
        // The filters in the intent reach the fragment through its arguments.
        ordersTrades.setArguments(getIntent().getExtras());
        return ordersTrades;
    }

    protected OrdersTradesFragment getOrdersFragment() {
        return (OrdersTradesFragment) super.getFragmentHost();
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    protected boolean showsBackButton() {
        // Contract-details views show no back button.
        return !isContractDetailsIntent();
    }

    @Override
    public boolean isLoaded() {
        // True only when opened from the navigation menu and no valid ticker is selected. A valid
        // ticker gives false; no delegate, no ticker or an invalid ticker fall back to
        // isFromNavMenu().
        boolean isSearchActive = false;
        if (ordersFragment != null && ordersFragment.getDelegate() != null) {
            Ticker selectedTicker = ordersFragment.getDelegate().getSelectedOrder();
            if (selectedTicker != null) {
                isSearchActive = !Ticker.isValid(selectedTicker) && isFromNavMenu();
            } else {
                isSearchActive = isFromNavMenu();
            }
        } else {
            isSearchActive = isFromNavMenu();
        }
        return isSearchActive;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_search_3dot;
    }

    @Override
    public void onNavMenuClick(View view) {
        // An active local search is cleared instead of navigating; otherwise the activity goes
        // back when it was not opened from the nav menu.
        if (isLocalSearchIntent()) {
            clearLocalSearch();
        } else if (!isFromNavMenu()) {
            super.onBackPressed();
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        if (isLocalSearchIntent()) {
            clearLocalSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the local symbol search and the contract filter from the intent.
     */
    private void clearLocalSearch() {
        Intent intent = getIntent();
        // The fragment's arguments are cleared along with the intent extras, so both no longer
        // carry either filter.
        intent.removeExtra("atws.activity.conidExchange");
        intent.removeExtra("atws.selectcontract.local_search_text");
        ordersFragment.clearFragmentArguments();

        OrdersTradesDelegate delegate = ordersFragment.getDelegate();
        if (delegate != null) {
            Ticker selectedTicker = delegate.getSelectedOrder();
            // Notification, reload and toolbar update happen only when there is no selected ticker
            // or it is valid.
            if (selectedTicker == null || Ticker.isValid(selectedTicker)) {
                delegate.notifyOrders((Object) this);
                delegate.notifyTrades((Object) this);
                //Reload when the Orders tab is the selected one
                if (AppPreferences.instance.getOrdersTradesTabIndex() == OrderTab.ORDERS.getCode()) {
                    ordersFragment.reloadFragments();
                }
                updateToolbar(false);
            }
        }
    }

    public void setSortMode(OrderTab tab) {
        getOrdersFragment().selectTab(tab);
    }


    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        List<PageConfigMenuItem<?>> menuItems2 = null;
        if (getOrdersFragment() != null) {
            menuItems2 = getOrdersFragment().getSelectedItems();
        }
        //Fallback placeholder item when no items are available
        if (menuItems2 == null) {
            menuItems2 = new ArrayList<>();
            menuItems2.add(new PageConfigMenuItem<>("", PageConfigMenuItem.MenuItemType.ACTION, null, null, null));
        }
        return menuItems2;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 111 only marks a pending refresh. Request 99 with text stores it in the intent,
        // which makes isLocalSearchIntent true, and then applies it with this activity as the tag.
        if (resultCode == RESULT_OK && requestCode == 111) {
            refreshPending = true;
        }
        if (resultCode == RESULT_OK && requestCode == 99 && data != null) {
            //Get the search text from the query result
            String localSearchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (LogUtils.hasText(localSearchText)) {
                getIntent().putExtra("atws.selectcontract.local_search_text", localSearchText);
                applyFilter(TradeFilter.of(localSearchText), this, true);
                //Reload when the Orders tab is the selected one
                if (AppPreferences.instance.getOrdersTradesTabIndex() == OrderTab.ORDERS.getCode()) {
                    ordersFragment.reloadFragments();
                }
            }
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        // Passes true so the toolbar is updated without refreshing the fragment's data.
        updateToolbar(true);
    }

    @Override
    public boolean applyFilter(TradeFilter filter, Object intentTag, boolean fumbo) {
        boolean needUpdate = false;
        // Forwards to the delegate only when the tag is this activity and a delegate exists;
        // otherwise it just updates the toolbar, which also refreshes data. Without forwarding it
        // returns false.
        if (intentTag == this && ordersFragment.getDelegate() != null) {
            needUpdate = ordersFragment.getDelegate().applyFilter(filter, intentTag, fumbo);
        } else {
            updateToolbar(false);
        }
        return needUpdate;
    }

    private void updateToolbar(boolean onResume) {
        OrdersTradesDelegate delegate = ordersFragment.getDelegate();
        if (delegate != null) {
            Ticker selectedTicker = delegate.getSelectedOrder();
            // A valid selected ticker means a local search is shown.
            boolean localSearchExists = Ticker.isValid(selectedTicker);
            Intent intent = getIntent();
            if (isContractDetailsIntent() && intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                ContractSelection selection = (ContractSelection) bundle.getParcelable("atws.contractdetails.data");
                CharSequence title = ViewUtils.getTitleFromIntent(intent);
                // Build the title from the contract details passed in the intent
                if (selection != null && selection.getDetails() != null) {
                    ContractDescription2 details = selection.getDetails();
                    String exchange = details.getListingExchange();
                    String id = details.getCurrency();
                    // For CFDs the title uses the symbol and security type in place of the listing
                    // exchange and currency.
                    if (SecType.fromCode(selection.getSecType()) == SecType.CFD) {
                        exchange = details.getSymbol();
                        id = details.getSecType();
                    }
                    title = ContractDetailsActivity2.buildTitleText(selection.getSecType(), selection.getContract(), details.getSymbol(), exchange, id, details.getCategory());
                }
                setTitleText(title);
            } else {
                // Shows the ticker value during a local search; null falls back to the default
                // title.
                setTitleText(localSearchExists ? selectedTicker.getValue() : null);
            }
            ((ImageView) getToolbar().getNavigationView()).setImageResource(
                    !localSearchExists && isFromNavMenu() ? R.drawable.tws_toolbar_hamburger : R.drawable.tws_toolbar_navigation_up);

            // The hamburger icon and the search view appear only when there is no local search and
            // the activity was opened from the nav menu.
            if (getToolbar().getSearchView() != null) {
                getToolbar().getSearchView().setVisibility(
                        !localSearchExists && isFromNavMenu() ? View.VISIBLE : View.GONE);
            }
        }

        // Data is refreshed on every update except the one made from resume.
        if (ordersFragment != null && !onResume) {
            ordersFragment.refreshData(false);
        }
    }

    private void setTitleText(CharSequence text) {
        View titleItem = getToolbar().getTitleView().findViewById(R.id.spacer);
        if (titleItem != null) {
            // The spacer is visible only when the title text is blank.
            ViewUtils.setVisible(titleItem, LogUtils.isBlankText(text));
        }

        titleItem = getToolbar().getTitleView().findViewById(R.id.title);
        if (titleItem != null) {
            final TextView title = (TextView) titleItem;

            CharSequence newText = text;
            // Empty text falls back to the ORDERS_AND_TRADES string.
            if (!LogUtils.hasText(newText)) {
                newText = ResourceLookup.getString(R.string.ORDERS_AND_TRADES);
            }
            title.setText(newText);
        }
    }

    protected void reloadFragments() {
        getOrdersFragment().reloadFragments();
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contract query in orders-and-trades search mode with a prompt text;
                // the result returns through request 99 in handleActivityResult.
                Intent queryContractIntent = new Intent(OrdersTradesActivity.this, QueryContractActivity.class);
                queryContractIntent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES));
                queryContractIntent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.ORDERS_AND_TRADES);
                startActivityForResult(queryContractIntent, 99);
            }
        };
    }
}
