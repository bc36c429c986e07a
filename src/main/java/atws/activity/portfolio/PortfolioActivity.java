/*
 * Runs the portfolio table screen: it builds the recycler table and the account panels, and wires
 * up row clicks, contract search, sorting and the page-configuration menu. setUpViews sets up the
 * layout and scroll restorer, checks the screen height, loads theme colours and builds the account
 * selector. It then creates the table adapter, possibly reusing the old model, and calls the base
 * setup last. The PortfolioTable in f_adapter is shared state: its presenter takes the sorting,
 * search text, column and table-mode changes, and its controller becomes the default subscription
 * state. Most configuration items from getItems are Runnables that flip an AppPreferences flag and
 * push the change into the presenter or the account panel.
 */
package atws.activity.portfolio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import app.LogUtils;
import app.market.Order;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;

import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.PageConfigurationDialog;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.partitions.SectionBackgroundDrawable;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.helper.RootActivityHolder;
import atws.shared.activity.account.PortfolioAccountDataPanel;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.app.TradeLaunchpad;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.table.ArrayApterTableView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.ViewUtils;

import data.table.model.ColumnModel;
import data.table.model.RowUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class PortfolioActivity extends PortfolioTableActivity<PortfolioController> {

    /**
     * Acts as both the table processor and the portfolio host, and is created in setupAdapter. It
     * is null until setUpViews reaches that point, which is why refreshPages checks it.
     */
    private PortfolioTable f_adapter;
    /**
     * Built by the first updateAccountSelector call; later calls only change its visibility and
     * reload the columns.
     */
    private PortfolioAccountDataPanel accountChoicer2;
    private int primaryTextColor;
    private int triangleColor;
    private int titleBackgroundColor;
    private PortfolioController presenter;

    /**
     * Set in onPrepareDialog for dialog 82 and cleared again in refreshItems.
     */
    private MenuPairsListener searchDialog;

    @Override
    protected int getTableViewId() {
        return R.id.portfolio_list;
    }

    @Override
    protected ArrayApterTableView getProcessor() {
        return f_adapter;
    }

    @Override
    protected PortfolioTableAdapter getPortfolioHost() {
        return f_adapter;
    }

    public PortfolioAccountDataPanel getAccountChoicer() {
        return accountChoicer2;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.PortfolioKey;
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search-text and PORTFOLIO search-mode extras make the contract search filter
                // this portfolio, and the chosen text comes back through handleActivityResult
                // under request code 99.
                final Intent intent = new Intent(PortfolioActivity.this, QueryContractActivity.class);
                intent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO));
                intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.PORTFOLIO);
                PortfolioActivity.this.startActivityForResult(intent, 99);
            }
        };
    }

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        setContentView(R.layout.portfolio_new);
        setupRecyclerView();
        initScrollRestorer(savedInstanceState);

        // The previous maximum height is read before the current one is saved, so the check
        // compares against the value stored on the last setup.
        int lastSavedScreenHeight = AppPreferences.instance.getPortfolioScreenMaxHeight();
        int currentScreenHeight = ActivityUtils.getMaxScreenDimension();
        boolean fitsLastScreenHeight = ActivityUtils.fitsPortfolioHeight(lastSavedScreenHeight, currentScreenHeight);
        AppPreferences.instance.setPortfolioScreenMaxHeight(currentScreenHeight);

        // Must run before updateAccountSelector, because the selector holder and its section
        // background use primaryTextColor, titleBackgroundColor and triangleColor.
        initColors();
        updateAccountSelector(PortfolioAccountDataPanel.usePortfolioFields());

        PortfolioController oldController = getWindowComponent();
        PortfolioPresenter oldModel = oldController == null ? null : oldController.getModel();
        // When the screen height no longer fits, other windows are hidden and the old model is dropped
        // so the table is built fresh; otherwise the old model is reused.
        if (!fitsLastScreenHeight && oldController != null) {
            AppRegistry.hideOthers(null);
            oldModel = null;
        }

        // When the login monitor does not report a new session, the portfolio column layout is
        // reset to its defaults before the adapter is built.
        if (!SessionClient.configureLoginMonitor().isNewSession()) {
            BaseLayoutManager.getPortfolioLayout().resetToDefaults();
        }

        // A null model (for example, after the height check dropped it) makes PortfolioTable start
        // without the previous state.
        setupAdapter(oldModel);
        OneWayScrollPaceableRecyclerView recyclerView = getScrollableRecyclerView();
        recyclerView.addOnScrollListener(new RecyclerScrollListener());
        recyclerView.setOnRowClickListener(rowClickListener);

        presenter = f_adapter.getController();
        // The base setup runs last because getDefaultState returns presenter, which is only set
        // just above.
        super.setUpViews(savedInstanceState);
    }

    /**
     * Clicks on empty rows are ignored. Other rows pass their position, row model and attached
     * order to onPositionClicked.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int rowPosition, RecyclerView.Adapter adapter) {
            final int lineNumber = f_adapter.getRows().size();
            // Guards against positions past the current rows; for example, a click on position 12
            // with 10 rows is only logged.
            if (rowPosition < lineNumber) {
                ColumnModel clickedItem = (ColumnModel) f_adapter.getRow(rowPosition);
                if (!RowUtils.isEmptyRow(clickedItem)) {
                    Order attachedOrder = clickedItem.getOrder();
                    onPositionClicked(rowPosition, clickedItem, attachedOrder);
                }
            } else {
                LogUtils.logFailure("ignored click on row num " + rowPosition + " since out of rows num=" + lineNumber);
            }
        }
    };

    private void initColors() {
        primaryTextColor = ViewUtils.getThemeColor(this, R.attr.primary_text);
        triangleColor = ViewUtils.getThemeColor(this, R.attr.normal_portoflio_header_triangle);
        titleBackgroundColor = ViewUtils.getThemeColor(this, R.attr.windowTitleBG);
    }

    private void toggleAccountData() {
        // Inverts the current preference, stores it, and then applies the new value to the panel
        // and columns.
        boolean accountInfo = !PortfolioAccountDataPanel.usePortfolioFields();
        AppPreferences.instance.setPortfolioShowAccountData(accountInfo);

        updateAccountSelector(accountInfo);
    }

    @Override
    protected void recycleRootIfNeeded() {
        // The base recycling runs first, and then the account panel releases its controller if one
        // was built.
        super.recycleRootIfNeeded();

        if (accountChoicer2 != null) {
            accountChoicer2.releaseController();
        }
    }

    private void setupAdapter(PortfolioPresenter oldModel) {
        f_adapter = new PortfolioTable(this, oldModel);
        getScrollableRecyclerView().setAdapter(f_adapter);
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return presenter;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the search request (code 99) changes the filter; missing
        // data or a missing text extra leaves it as it was. The base handler runs for every
        // result.
        if (resultCode == RESULT_OK && requestCode == 99) {
            if (data != null) {
                String filterString = data.getStringExtra("atws.selectcontract.local_search_text");
                if (filterString != null) {
                    f_adapter.getPresenter().setSearchText(filterString);
                }
            }
        }

        super.handleActivityResult(requestCode, resultCode, data);
    }

    private boolean hasManyRows() {
        int row_count = f_adapter.getRows().size();
        // The threshold scales with the column count; for example, 5 columns give 6.0, so 7 rows
        // count as many and 6 rows do not.
        return row_count > f_adapter.getPresenter().getColumnCount() * 1.2;
    }

    private void updateAccountSelector(boolean accountInfo) {

        // The first call creates the selector holder with its chooser disabled, attaches it to the
        // container and gives its top container the section background.
        if (accountChoicer == null) {
            ViewGroup container = findViewById(R.id.account_selector_container);

            accountChoicer = AccountChooserHolder.create(this, R.layout.account_selector_portfolio, true, false, primaryTextColor);
            accountChoicer.setChooserEnabled(false);
            accountChoicer.attachTo(container);

            View rootView = accountChoicer.getRootView().findViewById(R.id.account_chooser_top_container);
            if (rootView != null) {
                Drawable backgrDrawable = new SectionBackgroundDrawable(titleBackgroundColor, triangleColor);
                //noinspection deprecation
                rootView.setBackgroundDrawable(backgrDrawable);
            }
        }

        // On the first call the panel is only constructed, so accountInfo is not applied then.
        // Later calls set the panel's visibility and reload the table columns from the panel's
        // conids.
        if (accountChoicer2 == null) {
            View spTextView = findViewById(R.id.acc_spinner);
            AccountChoicerView accountChoicerView = spTextView instanceof AccountChoicerView ? (AccountChoicerView) spTextView : null;
            accountChoicerView.setBoldAppearance(true);
            accountChoicerView.setCustomtextSize(ResourceLookup.getDimension(R.dimen.portfolio_allpos_text_label_size));

            accountChoicer2 = new PortfolioAccountDataPanel(getWindow().getDecorView(), accountChoicerView);
        } else {
            accountChoicer2.setPortfolioVisible(accountInfo);
            f_adapter.getPresenter().setColumns(PortfolioAccountDataPanel.getConids());
        }
    }

    public void showSortDialog() {
        SortOrder selectedSortMethod = f_adapter.getPresenter().getSortColumn();

        // The current sort column is preselected by its index, and the selection stays at 0 when
        // no option matches.
        final SortOrder[] sortOptions = SortOrder.values().toArray(new SortOrder[0]);
        int selectedSortOption = 0;
        String[] sortOptionsLabels = new String[sortOptions.length];
        for (int i = 0; i < sortOptions.length; i++) {
            sortOptionsLabels[i] = sortOptions[i].getLabel();
            if (sortOptions[i] == selectedSortMethod) {
                selectedSortOption = i;
            }
        }

        new AlertDialog.Builder(PortfolioActivity.this).setTitle(R.string.SELECT_SORT_METHOD).
                setSingleChoiceItems(sortOptionsLabels, selectedSortOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The clicked index maps straight into sortOptions, because the labels
                        // array was filled in the same order.
                        SortOrder row = sortOptions[item];
                        applySortMethod(row);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void applySortMethod(SortOrder row) {
        f_adapter.getPresenter().sortByColumn(row);
        // Without this notification the table would keep showing rows in the old order until its
        // next refresh.
        getScrollableRecyclerView().getAdapter().notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = super.onCreateDialog(id, args);

        // Only dialog 82, and only when the base class actually created it, gets the
        // page-configuration setup.
        if (id == 82 && dialog != null) {
            configureConfigPanel((PageConfigurationDialog) dialog);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 82) {
            // The dialog must implement MenuPairsListener for this cast to succeed.
            searchDialog = (MenuPairsListener) dialog;
            // the search item is enabled only when there are clearly more rows than fit
            ArrayList<Pair> pairs = new ArrayList<>();
            pairs.add(new Pair<>(ResourceLookup.getString(R.string.SEARCH_QUOTE), hasManyRows()));
            searchDialog.onPairsChanged(pairs);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onScrollPositionChanged(int rowPosition) {
        // Each scroll-position change disables the presenter item at the new row position.
        f_adapter.getPresenter().setItemEnabled(rowPosition, false);
    }

    @Override
    protected void refreshPages() {
        if (f_adapter != null) {
            f_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public RootActivityHolder<PortfolioActivity> getDataSource() {
        return new RootActivityHolder<>(PortfolioActivity.class);
    }

    @Override
    public void refreshItems() {
        super.refreshItems();
        // Clears the reference so the next onPrepareDialog call captures the dialog again.
        searchDialog = null;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // A fresh list is built on each call, and the order of the adds is the order of the menu.
        List<PageConfigMenuItem<? extends Object>> configPairs = new ArrayList<>();

        Runnable r = new Runnable() {
            public void run() {
                toggleAccountData();
            }
        };
        // The check box shows the current account-data preference, and selecting it runs
        // toggleAccountData.
        configPairs.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SHOW_ACCOUNT_DATA), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, r, PortfolioAccountDataPanel.usePortfolioFields(), "ShowAccountData"));

        Runnable enableFxPortfolio = new Runnable() {
            public void run() {
                AppPreferences instance = AppPreferences.instance;
                // The flag is toggled and then read back, so the table becomes PRIVATE when the FX
                // portfolio is now on and OPEN otherwise, and the trade launchpad then refreshes.
                instance.setFxPortfolio(!instance.isFxPortfolio());
                PortfolioType pt = instance.isFxPortfolio() ? PortfolioType.PRIVATE : PortfolioType.OPEN;
                f_adapter.getPresenter().setTableMode(pt);
                TradeLaunchpad.getInstance().refresh();
            }
        };
        configPairs.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.ENABLE_FX_PORTFOLIO), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, enableFxPortfolio, AppPreferences.instance.isFxPortfolio(), "EnableFxPortfolio"));

        // One reload action is shared by the combo-position, zero-position and cash-row items, and
        // each of them reloads the presenter's data.
        final Runnable refreshDataAction = new Runnable() {
            public void run() {
                f_adapter.getPresenter().reloadData();
            }
        };
        addComboPositionConfig(configPairs, refreshDataAction);

        addPositionValuesConfig(configPairs, presenter);

        addZeroPositionsConfig(configPairs, refreshDataAction);

        Runnable deltaAndThetaRunnable = new Runnable() {
            public void run() {
                AppPreferences.instance.setPortfolioShowDeltaTheta2(!AppPreferences.instance.isPortfolioShowDeltaTheta2());
                // After the flag flips, the account panel refreshes and the columns are reloaded
                // from its conids so the table matches the panel.
                accountChoicer2.refresh(true);
                f_adapter.getPresenter().setColumns(PortfolioAccountDataPanel.getConids());
            }
        };
        configPairs.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SHOW_SPX_BETA_WEIGHT), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, deltaAndThetaRunnable, AppPreferences.instance.isPortfolioShowDeltaTheta2(), "ShowDeltaTheta"));
        addCashRowsConfig(configPairs, refreshDataAction);

        Runnable sortingRunnable = new Runnable() {
            @Override
            public void run() {
                showSortDialog();
            }
        };
        // The label shows the stored sort order, so it reads "Sorting: " followed by that order's
        // label.
        StringBuilder sb = new StringBuilder(ResourceLookup.getString(R.string.SORTING));
        sb.append(": ").append(AppPreferences.instance.getPortfolioSorting().getLabel());

        configPairs.add(new PageConfigMenuItem<>(sb.toString(), PageConfigMenuItem.MenuItemType.ACTION, sortingRunnable, null, "SelectSortMethod"));

        final Runnable columnsRunnable = new Runnable() {
            public void run() {
                ColumnLayout portfolioLayout = BaseLayoutManager.getPortfolioLayout();
                // The read-only trading state decides whether the web-app column chooser or the
                // native columns editor opens for the same layout.
                if (TradingControl.getInstance().getReadOnlyState().isWebAppColumns()) {
                    WebAppColumnsChooserActivity.startChooser(PortfolioActivity.this, portfolioLayout);
                } else {
                    ColumnsEditorActivity.startEditor(PortfolioActivity.this, portfolioLayout);
                }
            }
        };
        configPairs.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, columnsRunnable, null, "Columns"));

        configPairs.add(new PageConfigMenuItem<>(PageConfigMenuItem.MenuItemType.SEPARATOR));

        // The close-all-positions item is added after the separator, as the last entry.
        ActivityUtils.addCloseAllPositionsItem(this, configPairs);
        return configPairs;
    }
}
