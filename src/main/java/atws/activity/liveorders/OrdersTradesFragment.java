/*
 * Hosts the orders and trades tabs in a ViewPager, with an account selector above them. The child
 * OrdersFragment and TradesFragment are created lazily with this fragment's arguments, or
 * recovered from the child fragment manager after recreation. As each child attaches, its
 * presenter is handed to the OrdersTradesDelegate, which is looked up in the registry or created
 * and registered on first use. Dialog creation and preparation go to the orders child first, then
 * the trades child, then the base class. Each tab change saves the tab index to preferences and
 * pushes the delegate's selected order to the parent trades callback.
 */
package atws.activity.liveorders;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;

import atws.activity.base.ActivityContentProvider;
import atws.activity.base.BaseFragment;
import atws.activity.trades.TradeFilterTarget;
import atws.activity.trades.TradesFragment;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ordertype.OrderTab;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.AccountChooserHolder;

import app.orders.Ticker;

import pricing.TradingControl;

import java.util.List;

public class OrdersTradesFragment extends BaseFragment implements ActivityContentProvider
{
    private AccountChooserHolder accountSelector;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private OrdersFragment ordersFragment;
    private TradesFragment tradesFragment;

    public OrdersTradesDelegate getDelegate()
    {
        // Looks first for the registry model under AppRegistry.OrdersTradesKey. Only when that
        // yields nothing is a new delegate built with this fragment's key and registered. Later
        // calls reuse the cached field.
        if (delegate == null) {
            delegate = (OrdersTradesDelegate) lookupModel(AppRegistry.OrdersTradesKey);
        }
        if (delegate == null) {
            delegate = new OrdersTradesDelegate(getFragmentKey());
            AppRegistry.addSubscription(delegate);
        }
        return delegate;
    }

    @Override
    public BaseSubscription getContent()
    {
        return getDelegate();
    }

    private OrdersTradesDelegate delegate;

    public OrdersFragment getOrdersFragment()
    {
        // Created only once. createView or onAttachFragment may instead assign a recreated
        // instance to this field.
        if (ordersFragment == null) {
            ordersFragment = new OrdersFragment();
            ordersFragment.setArguments(getArguments());
        }
        return ordersFragment;
    }

    public TradesFragment getTradesFragment()
    {
        if (tradesFragment == null) {
            tradesFragment = new TradesFragment();
            tradesFragment.setArguments(getArguments());
        }
        return tradesFragment;
    }

    @Override
    public boolean prepareDialog(int dialogId, Dialog dialog, Bundle bundle)
    {
        // The trades child is asked only when the orders child is absent or does not handle the
        // dialog. The base class is asked only when neither child handles it.
        boolean handled = (ordersFragment != null && ordersFragment.prepareDialog(dialogId, dialog, bundle)) ||
                (tradesFragment != null && tradesFragment.prepareDialog(dialogId, dialog, bundle));
        return handled || super.prepareDialog(dialogId, dialog, bundle);
    }

    @Override
    public Dialog createDialog(int id, Bundle extras)
    {
        // The first non-null dialog wins. For example, if the orders child returns null for an id
        // the trades child knows, the trades dialog is returned.
        Dialog dialog = null;
        if (ordersFragment != null) {
            dialog = ordersFragment.createDialog(id, extras);
        }
        if (dialog == null && tradesFragment != null) {
            dialog = tradesFragment.createDialog(id, extras);
        }

        return dialog == null ?
                super.createDialog(id, extras) :
                dialog;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.orders_and_trades, viewContainer, false);

        resolveAccountData(v);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Bundle args = getArguments();
        // Integer.MAX_VALUE means no tab was requested, whether the arguments are missing or lack
        // the key. In that case the tab index saved in preferences is used.
        int desiredTab = args != null ? args.getInt("atws.activity.orderstrades.destination.tab", Integer.MAX_VALUE) : Integer.MAX_VALUE;

        int selectedTabIndex = desiredTab == Integer.MAX_VALUE ?
                AppPreferences.INSTANCE.getOrdersTradesTabIndex() : desiredTab;

        // The current item is set before the listener below is added, so this initial selection
        // does not save the index or push a filter.
        viewPager.setCurrentItem(selectedTabIndex);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout)
        {
            @Override
            public void onPageSelected(int position)
            {
                // Every page change saves the index and then pushes the delegate's selected order
                // to the parent. This listener is passed as initiator with originIsFragment false,
                // and the base listener updates the tab selection afterwards.
                AppPreferences.INSTANCE.setOrdersTradesTabIndex(position);
                TradeFilterTarget<Ticker> callback = getParentTradesCallback();
                if (callback != null) {
                    callback.applyFilter(getDelegate().getSelectedOrder(), this, false);
                }
                super.onPageSelected(position);
            }

            // Because super is not called, the tab indicator does not follow a partial swipe; it
            // changes only when a page is selected.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // intentionally not forwarded to super
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

        });

        // After recreation the child manager already holds the restored fragments. Assigning them
        // to the fields stops the lazy getters from building duplicates.
        if (savedInstanceState != null) {
            List<Fragment> recreatedFragments = getChildFragmentManager().getFragments();
            // The recreated fragment list is logged only while a login is pending.
            if (TradingControl.isLoginPending()) {
                LogUtils.logRecord(" fragments: " + recreatedFragments);
            }
            if (recreatedFragments != null) {
                for (Fragment frag : recreatedFragments) {
                    if (frag instanceof OrdersFragment) {
                        ordersFragment = (OrdersFragment) frag;
                    } else if (frag instanceof TradesFragment) {
                        tradesFragment = (TradesFragment) frag;
                    } else {
                        LogUtils.logFailure("OrdersTradesFragment: unknown fragment type" + frag);
                    }
                }
            }
        }

        return v;
    }

    @Override
    protected void onPreResume()
    {
        accountSelector.resetChooser();
        // Passing true leaves both tabs unchanged, because refreshData acts only on false.
        refreshData(true);
    }

    @Override
    public void onPause()
    {
        // The account list is refreshed before the base pause runs.
        accountSelector.refreshAccounts();
        super.onPause();
    }

    protected void reloadFragments()
    {
        // Uses the lazy getters, so this may create a child fragment that has not been attached
        // yet.
        getOrdersFragment().refreshListHeader();
        getTradesFragment().bindListView();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Each attached child's presenter is handed to the delegate, which is how notifyOrders,
        // notifyTrades and the delegate's applyFilter reach the controllers. Fragments of any
        // other type are ignored.
        OrdersTradesDelegate delegate = getDelegate();
        if (fragment instanceof OrdersFragment) {
            ordersFragment = ((OrdersFragment) fragment);
            delegate.setOrdersController(ordersFragment.getPresenter());
        } else if (fragment instanceof TradesFragment) {
            tradesFragment = ((TradesFragment) fragment);
            delegate.onFragmentBound(tradesFragment.getPresenter());
        }
    }

    protected void selectTab(OrderTab orderTab)
    {
        // The OrderTab code is used directly as the page index. isOrdersTab and isTradesTab rely
        // on the same mapping.
        viewPager.setCurrentItem(orderTab.getCode());
    }

    private void resolveAccountData(final View view)
    {
        accountSelector = AccountChooserHolder.create(getActivity());
        final ViewGroup container = (ViewGroup) view.findViewById(R.id.account_selector_container);
        accountSelector.attachTo(container);

        // hide the account selector when no account is selected and there is no login name
        if (!TradingControl.getInstance().isAccountSelected() && LogUtils.isEmpty(TradingControl.getInstance().getLoginName())) {
            container.setVisibility(View.GONE);
        }
    }

    void applyAccountFilter()
    {
        // Filters the orders list by the orders controller's selected ticker value, or clears the
        // filter with null. The orders controller must already have been set through
        // onAttachFragment.
        Ticker ticker = getDelegate().getOrdersController().getSelectedOrder();
        getOrdersFragment().applySearchFilter(ticker != null ? ticker.getValue() : null);
    }

    /**
     * @param newTrades
     *         - when false, the trades are reloaded and the orders are filtered by the selected order
     */
    public void refreshData(boolean newTrades)
    {
        // Only the false path does anything. It releases the trades fragment's lifecycle, then
        // filters orders by the delegate's selected order from the trades side, or clears the
        // filter when there is none.
        if (!newTrades) {
            getTradesFragment().releaseLifecycle();

            Ticker ticker = getDelegate().getSelectedOrder();
            getOrdersFragment().applySearchFilter(ticker != null ? ticker.getValue() : null);
        }
    }

    void clearFragmentArguments()
    {
        // Clears the search extras from this fragment's arguments and both children's arguments.
        // Both child fields must be set before this call, because they are dereferenced directly.
        OrdersBundleHelper.clearSearchArgs(getArguments());
        OrdersBundleHelper.clearSearchArgs(tradesFragment.getArguments());
        OrdersBundleHelper.clearSearchArgs(ordersFragment.getArguments());
    }

    private boolean isOrdersTab(int position)
    {
        return position == OrderTab.ORDERS.getCode();
    }

    private boolean isTradesTab(int position)
    {
        return position == OrderTab.TRADES.getCode();
    }

    public List<PageConfigMenuItem<? extends Object>> getSelectedItems()
    {
        List<PageConfigMenuItem<? extends Object>> result = null;
        // Returns null when the current tab's fragment has not been created yet, or when the index
        // matches neither tab.
        int tabIndex = viewPager.getCurrentItem();
        if (isOrdersTab(tabIndex)) {
            result = ordersFragment != null ? ordersFragment.buildActionItems() : null;
        } else if (isTradesTab(tabIndex)) {
            result = tradesFragment != null ? tradesFragment.getActions() : null;
        }

        return result;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter
    {
        TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // getCount counts every OrderTab value, so any value whose code is neither the orders
            // nor the trades tab gets a null page and a null title.
            return isOrdersTab(position) ? getOrdersFragment() : isTradesTab(position) ? getTradesFragment() : null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return isOrdersTab(position) ? ResourceLookup.getString(R.string.ORDERS) : isTradesTab(position) ? ResourceLookup.getString(R.string.TRADES) : null;
        }

        @Override
        public int getCount()
        {
            return OrderTab.values().length;
        }
    }

    public TradeFilterTarget<Ticker> getParentTradesCallback()
    {
        TradeFilterTarget<Ticker> result = null;
        // The parent fragment is checked first, and the host activity only when there is no
        // parent. A parent fragment that is not a TradeFilterTarget gives null even if the
        // activity is one.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            if (fragment instanceof TradeFilterTarget) {
                result = (TradeFilterTarget<Ticker>) fragment;
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                result = activity instanceof TradeFilterTarget ? (TradeFilterTarget<Ticker>) activity : null;
            }
        }

        return result;
    }
}
