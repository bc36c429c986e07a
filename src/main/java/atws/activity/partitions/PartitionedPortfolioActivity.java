/*
 * Hosts the partitioned portfolio table. setUpViews builds the recycler view, scroll restorer and
 * account choicer, creates the PartitionedPortfolioAdapter over the controller's model, and takes
 * the adapter's controller as the default subscription state. PartitionScrollListener maps the
 * first visible row to onScrollPositionChanged, which turns off that row's expansion. getItems
 * builds the page configuration menu, whose runnables flip AppPreferences settings and then
 * resubscribe the model or refresh trading data. Contract search returns under request code 99 and
 * sets a text filter on the model; the sort and info dialogs also act on the adapter's model.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.LogUtils;

import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.CollapseManager;
import atws.activity.base.DataProvider;
import atws.activity.base.MarkerInterface;
import atws.activity.base.PageConfigurationDialog;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.portfolio.BasePortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.helper.RootActivityHolder;
import atws.shared.activity.account.PendingAccountDisclaimer;
import atws.shared.activity.base.ActivityBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app.TradeLaunchpad;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.PartitionInfoDialog;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableView;
import atws.shared.util.ViewUtils;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class PartitionedPortfolioActivity extends BasePortfolioActivity<PartitionedPortfolioController>
        implements MarkerInterface, DataProvider, Marker, MenuItemsProvider, ActivityHost
{

    /**
     * Default subscription state, taken from the adapter's controller near the end of setUpViews;
     * null before then.
     */
    private PartitionedPortfolioController portfolioModel;
    /**
     * Created in setupAccountChoicer and released in recycleRootIfNeeded.
     */
    private PendingAccountDisclaimer pendingAccountController;

    /**
     * Cached column width in pixels; any value under 12, including the initial 0, makes
     * getColumnWidth compute it again.
     */
    private int columnWidth;
    /**
     * Built in setUpViews; the methods that use it without a null check assume setUpViews has
     * already run.
     */
    private PartitionedPortfolioAdapter adapter;

    @Override
    public BaseSubscription.SubscriptionKey getActivityState()
    {
        return AppRegistry.PartitionedPortfolioKey;
    }

    @Override
    protected TableView getProcessor()
    {
        // The adapter doubles as the table processor, so notifyDataSetChanged through here redraws
        // the adapter.
        return adapter;
    }

    @Override
    protected int getTableViewId()
    {
        return R.id.portfolio_list;
    }

    @Override
    protected BaseSubscription<?> getDefaultState()
    {
        return portfolioModel;
    }

    /**
     * Opens contract search in local-filter mode. The result comes back under request code 99 and
     * is handled in handleActivityResult, so the two codes must stay equal.
     */
    @Override
    protected View.OnClickListener createSearchClickListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PartitionedPortfolioActivity.this, QueryContractActivity.class);
                intent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO));
                intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.PARTITIONED_PORTFOLIO);
                startActivityForResult(intent, 99);
            }
        };
    }

    /**
     * Logs the row number of every row click.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int rowNum, RecyclerView.Adapter adapter)
        {
            LogUtils.logMessage("Click on PartitionedPortfolio item: rowNum=" + rowNum);

            PartitionedPortfolioActivity.this.adapter.getCellLayoutId(rowNum);
        }
    };

    @Override
    protected void setUpViews(Bundle savedInstanceState)
    {
        // The layout has to be set first, since the setup steps that follow find their views in
        // it.
        setContentView(R.layout.partitioned_portfolio);

        setupRecyclerView();
        initScrollRestorer(savedInstanceState);
        setupAccountChoicer();

        PartitionedPortfolioController controller = getController();
        final PartitionedPortfolioModel model;
        // Without a registered controller the adapter is built over a null model.
        if (controller == null) {
            model = null;
        } else {
            model = controller.getModel();
        }

        // The reset happens before setupAdapter, so an adapter built while login is not monitored
        // starts from the default column layout.
        if (!SessionClient.configureLoginMonitor().isLoginMonitored()) {
            BaseLayoutManager.getPartitionedPortfolioLayout().resetToDefaults();
        }

        setupAdapter(model);
        OneWayScrollPaceableRecyclerView recyclerView = getScrollableRecyclerView();
        recyclerView.addOnScrollListener(new PartitionScrollListener());
        recyclerView.setOnRowClickListener(rowClickListener);

        // Assigned before super.setUpViews so that getDefaultState already returns this controller
        // for any call made from the base setup.
        portfolioModel = adapter.getController();
        super.setUpViews(savedInstanceState);
    }

    public void returnToPortfolio()
    {
        // Collapses the activity stack down to NavMenuBlankActivity; the callback then starts
        // PortfolioActivity with request code 100.
        CollapseManager.getInstance().collapseToWithCallback(this, NavMenuBlankActivity.class, new ActivityBinder() {
            @Override
            public void setActive(Activity activity, boolean active) {
                LogUtils.logValue("collapse to NavMenuBlankActivity done. starting PortfolioActivity", true);
                final Intent intent = new Intent();
                intent.setClass(PartitionedPortfolioActivity.this, PortfolioActivity.class);
                startActivityForResult(intent, 100);
            }
            @Override
            public boolean isBound(Activity activity) {
                return false;
            }
        });
    }

    private void setupAdapter(PartitionedPortfolioModel model)
    {
        // The adapter and the recycler view are linked both ways: the view gets the adapter and
        // the adapter keeps the view.
        adapter = new PartitionedPortfolioAdapter(this, model);
        OneWayScrollPaceableRecyclerView recyclerView = getScrollableRecyclerView();
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerView(recyclerView);
    }

    @Override
    protected AccountChoicerView setupAccountChoicer()
    {
        AccountChoicerView view = super.setupAccountChoicer();
        @SuppressWarnings("ConstantConditions") View accountChoicerContainer = findViewById(R.id.pending_account_container);
        // The disclaimer is attached to the pending account container alongside the account
        // choicer view returned by the base class.
        pendingAccountController = PendingAccountDisclaimer.create(accountChoicerContainer, view);
        return view;
    }

    int getColumnWidth()
    {
        // For example, on the first call columnWidth is 0, so it is computed from the screen
        // width; a result of 80 is then reused, while a result under 12 is computed again on every
        // call.
        if (columnWidth < 12) {
            columnWidth = ViewUtils.getColumnWidth(ViewUtils.getScreenWidth(this), true);
        }
        return columnWidth;
    }

    private void applySortMethod(SortOrder sortOrder)
    {
        final PartitionedPortfolioModel model = adapter.getModel();
        // The model gets the new order together with the negated sortable flag, and then the whole
        // table is redrawn.
        model.applySortingType(sortOrder, !model.isSortable());
        getProcessor().notifyDataSetChanged();
    }

    public void showSortDialog()
    {
        final SortOrder currentSort = adapter.getModel().getSortingType();
        // The dialog lists every sort order by label and preselects the current one, or the first
        // item if none matches; for example, with three orders and the current sort third,
        // selected is 2.
        final SortOrder[] sortOrders = SortOrder.getAll().toArray(new SortOrder[0]);
        final String[] items = new String[sortOrders.length];
        int selected = 0;
        for (int i=0; i<sortOrders.length; i++) {
            items[i] = sortOrders[i].getLabel();
            if (sortOrders[i] == currentSort) {
                selected = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.SELECT_SORT_METHOD)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Choosing an item applies it at once and closes the dialog, with no
                        // separate confirm step.
                        SortOrder sortOrder = sortOrders[which];
                        applySortMethod(sortOrder);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onScrollPositionChanged(int column)
    {
        // The argument is the index of the first visible row, and that row's expansion is turned
        // off on every scroll position change.
        adapter.getModel().setExpanded(column, false);
    }

    public void updateInstanceCount(boolean instanceCountVisible)
    {
        OneWayScrollPaceableRecyclerView recyclerView = getScrollableRecyclerView();
        FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
        // Sets the first visible row's expansion to the requested instance-count visibility.
        int column = layoutManager.getFirstVisibleRow();
        adapter.getModel().setExpanded(column, instanceCountVisible);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog id 107 is the partition info dialog; every other id goes to the base class.
        return id == 107 ? PartitionInfoDialog.show(this) : super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = super.onCreateDialog(id, args);
        // For id 82 the base dialog is cast to PageConfigurationDialog and configured; a null
        // dialog is passed through untouched.
        if (id == 82 && dialog != null) {
            configureConfigPanel((PageConfigurationDialog) dialog);
        }
        return dialog;
    }

    @Override
    protected void recycleRootIfNeeded()
    {
        super.recycleRootIfNeeded();
        // The disclaimer is null when setupAccountChoicer has not run.
        if (pendingAccountController != null) {
            pendingAccountController.release();
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful search result with data sets the filter, and a missing filter text
        // leaves the current filter in place; super still handles every result, this one included.
        if (resultCode == RESULT_OK && requestCode == 99 && data != null) {
            final String filterText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (filterText != null) {
                adapter.getModel().setFilter(filterText);
            }
        }
        super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void refreshPages()
    {
        // Does nothing until setUpViews has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems()
    {
        // Items appear in the order they are added: FX portfolio toggle, combo positions, cash
        // rows, zero positions, SPX beta weight, default items, position values, sorting, columns,
        // a separator, and close-all positions.
        List<PageConfigMenuItem<? extends Object>> menuItems = new ArrayList<>();

        Runnable enableFxPortfolio = new Runnable() {
            @Override
            public void run()
            {
                AppPreferences appPreferences = AppPreferences.INSTANCE;
                // The preference is flipped first and then read back, so the new value picks the
                // type: true selects PRIVATE and false selects OPEN.
                appPreferences.setFxPortfolio(!appPreferences.isFxPortfolio());
                PortfolioType portfolioType = appPreferences.isFxPortfolio() ? PortfolioType.PRIVATE: PortfolioType.OPEN;
                adapter.getModel().setSortListener(portfolioType);
                TradeLaunchpad.getInstance().refresh();
            }
        };

        menuItems.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.ENABLE_FX_PORTFOLIO), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, enableFxPortfolio, AppPreferences.INSTANCE.isFxPortfolio(), "EnableFxPortfolio"));

        // Shared by the combo, cash and zero-position items: any change resubscribes the model and
        // asks TradingControl to refresh accounts and positions.
        final Runnable onChangeCheckedState = new Runnable()
        {
            @Override
            public void run()
            {
                adapter.getModel().subscribeModel();
                TradingControl.getInstance().refreshAccounts();
                TradingControl.getInstance().refreshPositions();
            }
        };
        addComboPositionConfig(menuItems, onChangeCheckedState);
        addCashRowsConfig(menuItems, onChangeCheckedState);
        addZeroPositionsConfig(menuItems, onChangeCheckedState);

        Runnable enableDeltaTheta = new Runnable() {
            @Override
            public void run()
            {
                // Toggles the preference behind the SPX beta weight item, then resubscribes the
                // model.
                AppPreferences.INSTANCE.setPortfolioShowDeltaTheta2(!AppPreferences.INSTANCE.isPortfolioShowDeltaTheta2());
                adapter.getModel().subscribeModel();
            }
        };

        menuItems.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.SHOW_SPX_BETA_WEIGHT), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, enableDeltaTheta, AppPreferences.INSTANCE.isPortfolioShowDeltaTheta2(), "ShowDeltaTheta"));

        addDefaultConfig(menuItems);
        addPositionValuesConfig(menuItems, portfolioModel);

        Runnable selectSortMethod = new Runnable()
        {
            @Override
            public void run()
            {
                showSortDialog();
            }
        };
        // The label joins the SORTING string, ": " and the label of the sort order saved in
        // preferences at the time the menu is built.
        StringBuilder sortingLabel = new StringBuilder(ResourceLookup.getString(R.string.SORTING)).append(": ").append(AppPreferences.INSTANCE.getPortfolioSorting().getLabel());
        menuItems.add(new PageConfigMenuItem<>(sortingLabel.toString(), PageConfigMenuItem.MenuItemType.ACTION, selectSortMethod, null, "SelectSortMethod"));

        Runnable editColumns = new Runnable()
        {
            @Override
            public void run()
            {
                ColumnLayout partitionedPortfolioLayout = BaseLayoutManager.getPartitionedPortfolioLayout();
                // When the read-only state has its conflict flag set, the web app column chooser
                // edits the layout; otherwise ColumnsEditorActivity does.
                if (TradingControl.getInstance().getReadOnlyState().isConflictFlag()) {
                    WebAppColumnsChooserActivity.startEditor(PartitionedPortfolioActivity.this, partitionedPortfolioLayout);
                } else {
                    ColumnsEditorActivity.startEditor(PartitionedPortfolioActivity.this, partitionedPortfolioLayout);
                }
            }
        };
        menuItems.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, editColumns, null, "Columns"));

        menuItems.add(new PageConfigMenuItem<>(PageConfigMenuItem.MenuItemType.SEPARATOR));

        ActivityUtils.addCloseAllPositionsItem(this, menuItems);

        return menuItems;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RootActivityHolder getDataSource()
    {
        // The data source points back at PortfolioActivity.
        return new RootActivityHolder(PortfolioActivity.class);
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Turns scroll callbacks into onScrollPositionChanged calls: moves outside a settling phase
     * report at once, while a settling scroll reports a single time when it reaches idle.
     */
    private class PartitionScrollListener extends RecyclerView.OnScrollListener
    {
        /**
         * Last state seen by onScrollStateChanged, read by onScrolled to tell settling moves from
         * other moves.
         */
        private int lastScrollState;
        /**
         * Set while a settling scroll has moved without reporting; cleared once it is reported or
         * a non-settling move reports directly.
         */
        private boolean pendingScroll;
        private boolean scrollSuspended = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // For example, a fling goes from dragging to settling to idle: drag moves report
            // immediately, settling moves only set pendingScroll, and the idle transition reports
            // once.
            lastScrollState = newState;
            if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingScroll = false;
                applyScrollColumn(recyclerView);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            if (scrollSuspended) {
                return;
            }

            // while settling, apply the column only once scrolling comes to rest
            if (lastScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingScroll = true;
            } else {
                pendingScroll = false;
                applyScrollColumn(recyclerView);
            }
        }

        private void applyScrollColumn(RecyclerView recyclerView)
        {
            // Requires the table's FixedColumnTableLayoutManager; any other layout manager would
            // fail this cast.
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int column = layoutManager.getFirstVisibleRow();
            onScrollPositionChanged(column);
        }
    }

    /**
     * The portfolio controller registered for this screen; null before there is one.
     */
    private PartitionedPortfolioController getController() {
        return getWindowComponent();
    }
}
