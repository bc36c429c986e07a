/*
 * Base portfolio screen that sets up a fixed-column RecyclerView table, restores its scroll
 * viewport and turns taps on position rows into row expansion or a contract details screen. The
 * table adapter is the activity's processor, cast to a TableModel. Scroll events go through
 * ScrollTracker, which starts paused, is unpaused by initScrollRestorer or by regaining window
 * focus, and is paused again on pause and on state save; while paused it drops events. The
 * add...Config methods build page configuration menu items whose tasks flip a preference, and some
 * of them also send the setting to the server through CapabilityChange. setupRecyclerView must run
 * before initScrollRestorer, which must run before the state is saved.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.LogUtils;

import atws.activity.base.FlagAware;
import atws.activity.base.MarketDataActivity;
import atws.activity.base.PageConfigurationDialog;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.config.ConfigRequestHandler;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.partitions.PartitionDetailsTable;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.table.ListDividerItemDecoration;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.IndexListener;
import atws.shared.ui.table.TableModel;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportState;
import app.rows.Row;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;
import app.market.Order;
import pricing.TradingControl;
import app.store.ListItem;

import java.util.List;

public abstract class BasePortfolioActivity<T extends BaseSubscription<?>> extends MarketDataActivity<T>  implements FlagAware, ExpandedRowSubscription.ExpandedRowReceiver, IndexListener {

    /**
     * Created lazily by setupAccountChoicer, and only when an account is selected or a login name
     * is present. Otherwise it stays null, so every use checks for null.
     */
    protected AccountChooserHolder accountChoicer;
    /**
     * Built by initScrollRestorer; onSaveState uses it without a null check.
     */
    private ViewportState scrollRestorer;
    /**
     * Set by setupRecyclerView from the base class's view and null before that.
     */
    private OneWayScrollPaceableRecyclerView recyclerView;

    /**
     * One tracker per activity; it starts paused.
     */
    private final ScrollTracker scrollListener = new ScrollTracker();

    @Override
    public RecyclerView getRecyclerView() {
        // Returns the field set in setupRecyclerView rather than the base lookup, so callers get
        // the cast instance; it is null before setup.
        return getScrollableRecyclerView();
    }

    protected ScrollTracker getScrollListener() {
        return scrollListener;
    }

    public OneWayScrollPaceableRecyclerView getScrollableRecyclerView() {
        return this.recyclerView;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    /**
     * The root page is the one opened from the navigation menu; pages pushed from other screens
     * are not.
     */
    protected boolean isRootPage() {
        return isFromNavMenu();
    }

    @Override
    public boolean isLoaded() {
        // A page counts as loaded only when it is the root page; pages pushed from other screens
        // report not loaded.
        return isRootPage();
    }

    @Override
    protected boolean onAuthCancelled() {
        return true;
    }

    @Override
    protected void refreshPages() {
        // Marks the whole data set as changed, so every visible row is rebound with no per-row
        // diff.
        getTableAdapter().notifyDataSetChanged();
    }

    /** The screen's table: its processor, which on portfolio screens is a table model. */
    protected TableModel<?> getTableAdapter() {
        // Fails with ClassCastException if a subclass installs a processor that is not a
        // TableModel.
        return (TableModel<?>) getProcessor();
    }

    /** Once the market data dialog is reset, the rows are shown again with what it allowed. */
    @Override
    protected void onResetDialog() {
        refreshPages();
    }

    @Override
    protected int getTitleLayoutId() {
        // Root pages get the default title with the three-dot menu; pushed pages get a title with
        // back and search instead.
        return isRootPage() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public void onNavMenuClick(View view) {
        // On pushed pages the navigation button acts as back; only the root page opens the
        // navigation menu.
        if (!isRootPage()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    protected void onPause() {
        // Scroll dispatch stops before the base pause runs, so scroll callbacks from here on are
        // not reported until onWindowFocusChanged unpauses it.
        getScrollListener().setPaused(true);
        if (accountChoicer != null) {
            // The chooser is refreshed on pause and reset in resumeDelegate; both steps are
            // skipped when no chooser was created.
            accountChoicer.refreshAccounts();
        }
        super.onPause();
    }

    @Override
    protected void resumeDelegate() {
        if (accountChoicer != null) {
            accountChoicer.resetChooser();
        }
        super.resumeDelegate();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The viewport is written before the base state into the same bundle. initScrollRestorer
        // must have run first, because scrollRestorer is used without a null check.
        scrollRestorer.saveViewport(outState);
        super.onSaveState(outState);
        // Paused after saving, so scrolling while the activity leaves the foreground dispatches
        // nothing.
        getScrollListener().setPaused(true);
    }

    protected AccountChoicerView setupAccountChoicer() {
        // The account area counts as present if an account is selected or the login name is
        // non-empty. For example, a login name with no selected account still shows it.
        boolean hasAcct = TradingControl.getInstance().isAccountSelected() || LogUtils.isNotEmpty(TradingControl.getInstance().getLoginName());
        ViewGroup acctContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        // The holder is created once and starts disabled; later calls reuse it and only update the
        // container's visibility.
        if (hasAcct && (accountChoicer == null)) {
            accountChoicer = AccountChooserHolder.create(this);
            accountChoicer.setChooserEnabled(false);
            accountChoicer.attachTo(acctContainer);
        }
        ViewUtils.setVisible(acctContainer, hasAcct);
        View acctChooser = findViewById(R.id.acc_spinner);
        // The spinner is looked up in the whole activity view. The result is null when that view
        // is absent or of another type, for example when hasAcct was false on the first call.
        return acctChooser instanceof AccountChoicerView ? (AccountChoicerView) acctChooser : null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getScrollListener().setPaused(false);
        }
    }

    protected void setupRecyclerView() {
        // Reuses the base class's RecyclerView, which must be a OneWayScrollPaceableRecyclerView
        // or the cast fails.
        recyclerView = (OneWayScrollPaceableRecyclerView)super.getRecyclerView();
        // The layout manager gets the max_scroll dimension converted to pixels.
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(BasePortfolioActivity.this, ResourceLookup.getDimensionPixels(R.dimen.max_scroll));
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter changes.
        // Removing the item animator makes updates redraw rows in place without change animations.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new ListDividerItemDecoration(this));
    }

    protected void initScrollRestorer(Bundle saveState) {
        // Built on the field set by setupRecyclerView, so that method must be called first. The
        // saved viewport is applied right away, and only then is scroll dispatch unpaused.
        scrollRestorer = new ViewportState(this.recyclerView);
        scrollRestorer.restoreViewport(saveState);
        getScrollListener().setPaused(false);
    }

    public void openContractDetails(Order order) throws PackageManager.NameNotFoundException {
        // The selection is filled from the order's fields. For a copied order the alternate key
        // comes from its parent instead of the copy.
        ContractSelection selection = new ContractSelection(order.getKey(), order.getDescriptionText(), order.getSuffix(), order.getPrimaryCode(),
            order.getFormattedValue(), order.getDescriptionText(), order.getTimeStamp(), order.getLabel(), order.getRegion(),
            order.getGroup(), order.getSecondaryCode(), order.getCurrency(), order.isCopy() ? order.getParent().getKeyAlt() : order.getKeyAlt());

        // The package context is used to build the explicit intent. createPackageContext throws
        // NameNotFoundException if the package is not found, and callers must handle that.
        Context context = createPackageContext(ActivityUtils.PACKAGE_NAME, 0);
        Intent intent = new Intent(context, ComponentLocator.navigation().contractDetailsActivity());
        intent.putExtra("atws.contractdetails.data", selection);
        intent.putExtra("atws.contractdetails.availableChartPeriods", order.getAvailableChartPeriods());
        // Started for result with request code 100; onActivityResultGuarded only acts on request
        // code 111.
        startActivityForResult(intent, 100);
    }


    public void onPositionClicked(int position, Row row, Order order) {
        // There are three cases. A position with an empty id is only logged; a plain row that is
        // not expanded is expanded in place; any other row, expanded or not plain, opens contract
        // details.
        if (order.isIdEmpty()) {
            LogUtils.logFailure("Click on dummy position:" + order.getPositionId());
        } else if (row.isPlain() && !row.isExpanded()) {
            getTableAdapter().expandRow(position);
        } else {
            try {
                openContractDetails(order);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError("Failed to open contract details for position=" + order, e);
            }
        }
    }

    /**
     * Adds 'Display Combo Positions' item to the Page config menu when partitions are available.
     * onDone is run after the preference is toggled.
     */
    protected void addComboPositionConfig(List<PageConfigMenuItem<? extends Object>> m, final Runnable onDone) {
        // Without partitions no item is added and the list is left unchanged.
        if (PartitionDetailsTable.isAvailable()) {
            Runnable comboPosConfigTask = new Runnable() {
                @Override
                public void run() {
                    // The flag is flipped locally first, then read back into the session settings,
                    // so the local value and the value sent are the same.
                    AppPreferences.instance.setComboPositionsEnabled(!AppPreferences.instance.isComboPositionsEnabled());
                    SessionSettings s = new SessionSettings();
                    s.put("c", AppPreferences.instance.isComboPositionsEnabled());
                    CapabilityChange.send(s, new ConfigRequestHandler(s, "setupComboPosEnable") {
                        @Override
                        protected void onDataApplied() {
                        }

                        @Override
                        protected Activity getActivity() {
                            return BasePortfolioActivity.this;
                        }
                    });
                    // onDone runs right after the request is sent and does not wait for the server
                    // reply.
                    onDone.run();
                }
            };
            // The check box shows the preference value as it was when the menu was built.
            m.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.DISPLAY_COMBO_POSITIONS), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, comboPosConfigTask,
                AppPreferences.instance.isComboPositionsEnabled(), "DisplayComboPositions"));
        }
    }

    /**
     * Adds Show Cash Balance item to the Page Config menu. If the action changes the value of preference, onChanged will be called.
     */
    protected void addCashRowsConfig(List<PageConfigMenuItem<? extends Object>> m, final Runnable onChanged) {
        // Only paid users get this item. The settings object is captured here, so the task toggles
        // the storage that was current when the menu was built.
        if (ComponentLocator.session().isPaidUser()) {
            final PersistentSettings settings = UserPersistentStorage.current();
            if (settings != null) {
                final Runnable cashRowsConfigTask = new Runnable() {
                    @Override
                    public void run() {
                        settings.setShowCashRows(!settings.isShowCashRows());
                        onChanged.run();
                    }
                };
                m.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.DISPLAY_CASH_ROWS), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS,
                        cashRowsConfigTask, settings.isShowCashRows(), "DisplayCashRows"));
            } else {
                // A paid user with no storage gets no item, only a logged failure.
                LogUtils.logFailure("UserPersistentStorage is null even though paid user is logged in, cannot create 'Show Cash Balance' config item.");
            }
        }
    }

    /**
     * Adds 'Show Zero Positions' item to the Page config Menu. If the action changes the value of the preference, onDone will be called.
     */
    protected void addZeroPositionsConfig(List<PageConfigMenuItem<? extends Object>> m, final Runnable onDone) {
        // Unlike the other items, this one is added unconditionally.
        Runnable zeroPositionsConfigTask = new Runnable() {
            @Override
            public void run() {
                AppPreferences.instance.setPortfolioShowZeroPositions(!AppPreferences.instance.isPortfolioShowZeroPositions());
                onDone.run();
            }
        };
        m.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.SHOW_ZERO_POSITIONS), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, zeroPositionsConfigTask,
            AppPreferences.instance.isPortfolioShowZeroPositions(), "ShowZeroPositions"));
    }

    protected void addPositionValuesConfig(List<PageConfigMenuItem<? extends Object>> m, final BaseSubscription<?> subscription) {
        // Offered only when the read-only state supports base currency values;
        // configureConfigPanel widens the panel under the same condition.
        if (TradingControl.getInstance().getReadOnlyState().supportsBaseCurrencyValues()) {
            final Runnable deployRunnable = new Runnable() {
                @Override
                public void run() {
                    // The new value is the inverse of the stored preference at the time the item
                    // is tapped.
                    final boolean newValue = !AppPreferences.instance.isShowPositionValueInBaseCurrency();
                    SessionSettings sessionSettings = new SessionSettings();
                    sessionSettings.put("ipv", newValue ? "b" : "c");
                    CapabilityChange.send(sessionSettings, new ConfigRequestHandler(sessionSettings, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected Activity getActivity() {
                            return BasePortfolioActivity.this;
                        }

                        @Override
                        protected void onDataApplied() {
                            // After the server applies the change, the model is reloaded when the
                            // subscription is a portfolio fragment. Portfolio and account updates
                            // are requested in either case.
                            if (subscription instanceof BasePortfolioFragment) {
                                ((BasePortfolioFragment) subscription).reloadModel();
                            }
                            TradingControl.getInstance().requestPortfolioUpdate();
                            TradingControl.getInstance().requestAccountUpdate();
                        }
                    });
                }
            };

            final Runnable learnMoreTask = new Runnable() {
                @Override
                public void run() {
                    // Shows an info dialog with no action attached to its dismissal.
                    ViewUtils.createInfoDialog((Activity) BasePortfolioActivity.this, R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_INFO, (Runnable) null).show();
                }
            };

            // This item also carries the learn more task, which the other items do not.
            m.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_LABEL), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS,
                    deployRunnable, AppPreferences.instance.isShowPositionValueInBaseCurrency(), "ShowPositionValuesInBaseCurrency", learnMoreTask));
        }
    }

    /**
     * Widens the config panel when base currency position values are supported.
     */
    protected void configureConfigPanel(PageConfigurationDialog config) {
        if (TradingControl.getInstance().getReadOnlyState().supportsBaseCurrencyValues()) {
            config.setContentWidth(ResourceLookup.getDimensionPixels(R.dimen.portfolio_page_config_container_width));
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (TradingControl.isLogEnabled()) {
            LogUtils.logRecord("BasePortfolioActivity.onActivityResultGuarded() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data + " on " + this);
        }
        if (requestCode == 111) {
            // Scrolls left by the current horizontal offset, which returns the table to its first
            // column. For example, an offset of 240 px scrolls by -240.
            recyclerView.scrollBy(-recyclerView.computeHorizontalScrollOffset(), 0);
        }
    }

    /**
     * Receives the first visible position from ScrollTracker, and the first visible row minus one
     * from PortfolioTableActivity.RecyclerScrollListener.
     */
    protected abstract void onScrollPositionChanged(int index);

    /** The expanded row's new model is applied to the table. */
    @Override
    public void onModel(ExpanderCell column) {
        this.getTableAdapter().applyRowSettings(column);
    }

    /**
     * Reports position changes but defers them during a fling. onScroll marks a report as pending
     * while flinging, and onScrollStateChanged sends it once the list goes idle, so a fling
     * produces one report at its end rather than one per frame.
     */
    private class ScrollTracker implements AbsListView.OnScrollListener {

        private int lastScrollState;
        private boolean scrollPending;
        /**
         * Starts paused, so nothing is dispatched until initScrollRestorer or window focus
         * unpauses it.
         */
        private boolean paused = true;

        void setPaused(boolean paused1) {
            this.paused = paused1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The state is recorded even while paused, so onScroll still knows when a fling is in
            // progress.
            this.lastScrollState = scrollState;
            // A pending report is sent only when the list reaches idle; other state changes leave
            // it pending.
            if (scrollPending && scrollState == SCROLL_STATE_IDLE) {
                scrollPending = false;
                dispatchScroll(view.getFirstVisiblePosition());
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // While paused, nothing is dispatched or marked as pending.
            if (!paused) {
                if (lastScrollState == SCROLL_STATE_FLING) {
                    scrollPending = true;
                } else {
                    scrollPending = false;
                    dispatchScroll(firstVisibleItem);
                }
            }
        }

        private void dispatchScroll(int pageIndex) {
            onScrollPositionChanged(pageIndex);
        }
    }

    @Override
    public boolean isRealtime() {
        return true;
    }

    /**
     * Called from a background thread, forwards the call to the main thread.
     */
    @Override
    public void pushHistory(final String cmd, final ListItem item) {
        // The arguments are final so that the posted Runnable can use them later on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BasePortfolioActivity.this.showMarketDataMessage(cmd, item);
            }
        });
    }

    @Override
    public void onIndexChanged(int column) {
        // The column index reported by the index listener moves the table to that column.
        recyclerView.setScrollPosition(column);
    }
}
