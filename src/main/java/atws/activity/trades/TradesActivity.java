/*
 * Lists the user's trades in a table that can be filtered by day or by symbol. setUpViews reuses
 * or creates a TradesActivitySubscription and wires the account chooser, an optional day-filter
 * strip and the trades list. resumeDelegate pushes the model's data into TradesAdapter, merges the
 * fixed columns with the ids of hidden rows into the subscription flags, and resubscribes when the
 * flags change. Tapping a trade opens TradeDetailsActivity with the row's key, symbol, detail and
 * time. A search result becomes a symbol filter; back or the nav button then returns to the day
 * filter stored as a position.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

import app.LogUtils;
import app.store.ListItem;
import data.feed.trades.TradeFilter;

import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.FlagAware;
import atws.activity.base.MarkerInterface;
import atws.activity.base.TradeLaunchpadBaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportState;

import java.util.ArrayList;
import java.util.List;

import marketdata.Flags;
import pricing.TradingControl;

/**
 * Shows user trades.
 */
public class TradesActivity extends TradeLaunchpadBaseActivity<TradesActivitySubscription> implements FlagAware,
        MarkerInterface, ExpandedRowSubscription.ExpandedRowReceiver, Marker, MenuItemsProvider {

    /**
     * The subscription that owns the trade data and the current filter. It is retained across
     * recreation through getWindowComponent.
     */
    private TradesActivitySubscription m_model;
    private TradesAdapter m_adapter;

    /**
     * The trades changed: the table takes the new data and redraws.
     */
    public void getActiveActivity() {
        // Updates that arrive before the adapter exists are skipped. resumeDelegate applies the
        // model's data anyway when it first builds the adapter.
        if (m_adapter != null && m_model != null) {
            m_adapter.applyUpdate(m_model.getModel());
            sortAndRefresh();
        }
    }
    private AccountChooserHolder accountSelector;

    private DayFilterAdapter dayAdapter;
    private ViewportState tableState;
    private ListView tradesList;
    private RecyclerView dayRecyclerView;

    @Override
    protected BaseSubscription getDefaultState() {
        return getModel();
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    protected TradesActivitySubscription getModel() {
        return m_model;
    }

    @Override
    public SubscriptionKey getActivityState() {
        return AppRegistry.TRADES_KEY;
    }

    @Override
    public boolean isLoaded() {
        final TradeFilter filter = this.m_model.getSubscription();

        // With no filter, the screen counts as loaded only when it was opened from the nav menu.
        // Otherwise it counts as loaded unless a symbol filter is active.
        return filter == null ? this.isFromNavMenu() : !TradeFilter.isSymbolFilter(filter);
    }

    @Override
    protected boolean onAuthCancelled() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return isFromNavMenu() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public void onNavMenuClick(final View v) {
        // While a symbol filter is active, the nav button drops it and goes back to a day filter.
        // The flag is rebuilt by shifting 1 left by the stored day position, so position 2 gives
        // flag 4.
        if (TradeFilter.isSymbolFilter(getModel().getSubscription())) {
            this.applyFilter(TradeFilter.ofMask((1 << getModel().getFilterMask())));
        } else if (!this.isFromNavMenu()) {
            this.onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        // Back clears a symbol filter the same way, and leaves the screen only when no symbol
        // filter is active.
        if (TradeFilter.isSymbolFilter(getModel().getSubscription())) {
            this.applyFilter(TradeFilter.ofMask((1 << getModel().getFilterMask())));
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        final TradesActivitySubscription state = getWindowComponent();
        // A retained subscription keeps its filter and data across recreation, and a new one is
        // made only on first creation.
        m_model = state == null ? new TradesActivitySubscription(getActivityState()) : state;

        setContentView(R.layout.trades);

        ViewUtils.setupHorizontalScroll((HorizontalScrollView) findViewById(R.id.h_scroll), 2000);

        dayRecyclerView = (RecyclerView) findViewById(R.id.dayRecyclerView);

        accountSelector = AccountChooserHolder.create(this);
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        accountSelector.attachTo(accountSelectorContainer);

        // The day strip exists only when the read-only state enables it. Otherwise dayAdapter
        // stays null and the strip is hidden.
        if (TradingControl.getInstance().getReadOnlyState().isDayFilterEnabled()) {
            dayAdapter = new DayFilterAdapter(this);
            dayRecyclerView.setAdapter(dayAdapter);
            dayAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener<DayFilterAdapter.DayItem>() {
                @Override
                public void onSelectionChanged(SelectableAdapter adapter, DayFilterAdapter.DayItem currentItem) {
                    // The item's position is stored as the filter mask and its flag becomes the
                    // subscription. The back and nav handlers later rebuild a day filter from that
                    // stored position.
                    m_model.setFilterMask(dayAdapter.findPosition(currentItem));
                    m_model.setSubscription(TradeFilter.ofMask(currentItem.flag));
                }
            });

            // Re-applying the current filter sets the title, nav icon, search visibility and strip
            // selection to match a retained subscription.
            applyFilter(m_model.getSubscription());
        } else {
            dayRecyclerView.setVisibility(View.GONE);
        }

        tradesList = (ListView) findViewById(R.id.trades_list);
        tableState = new ViewportState(tradesList);
        // The scroll position is first restored from the saved bundle. resumeDelegate restores it
        // again from the intent extras after the data is loaded.
        tableState.restoreViewport(savedInstanceState);

        tradesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position that is not a trade row is logged and ignored.
                TradesTableRow row = (TradesTableRow) getAdapter().getItem(position);
                if (row == null || !row.isTradeRow()) {
                    LogUtils.logFailure(String.format("Failed to open Trade Row '%s'", row));
                } else {
                    openTrade(row);
                }
            }
        });
        refreshPages();
    }

    @Override
    protected void refreshPages() {
        updateListFooter(tradesList);
    }

    private void openTrade(TradesTableRow tableRow) {
        // The trade-row check is repeated so that openTrade is guarded on its own, not only when
        // called from the click listener.
        if (tableRow == null || !tableRow.isTradeRow()) {
            LogUtils.logFailure(String.format("Failed to open Trade Row '%s'", tableRow));
            return;
        }

        final Intent intent = new Intent(this, TradeDetailsActivity.class);
        // These extra keys must match the ones TradeDetailsActivity reads in setUpViews and passes
        // to its model.
        intent.putExtra("atws.trade.execId", tableRow.getTradeKey());
        intent.putExtra("atws.trade.symbol", tableRow.getSymbol());
        intent.putExtra("atws.trade.info", tableRow.getDetail());
        intent.putExtra("atws.trade.time", tableRow.getExecution().getLastTradeTime());
        startActivity(intent);
    }

    @Override
    protected void resumeDelegate() {
        final TradesAdapter adapter = getAdapter();
        // The adapter gets the model's latest data before the subscription flags are worked out.
        adapter.applyUpdate(this.m_model.getModel());

        // The requested flags are the fixed columns plus the ids of rows the adapter hides.
        // setFlags' result decides whether resubscribe runs at the end.
        Flags filter = new Flags(columns);
        filter.addAll(adapter.getHiddenRowIds());
        boolean resubscribe = m_model.setFlags(filter);

        accountSelector.resetChooser();

        // super.resumeDelegate runs after the flags are set and before the adapter sorts, sends
        // its request and redraws.
        super.resumeDelegate();

        adapter.sortAndNotify();
        adapter.sendRequest();
        // The columns may have been edited while away; the header is bound again if so.
        adapter.refreshHeader();
        adapter.notifyDataSetChanged();

        // Posting delays the viewport restore until the list has laid out the refreshed rows, so
        // the saved scroll position applies to the filled list.
        tradesList.post(new Runnable() {
            @Override
            public void run() {
                tableState.restoreViewport(getIntent().getExtras());
            }
        });

        // Resubscribing happens last, after the adapter has sent its own request.
        if (resubscribe) {
            this.m_model.resubscribe();
        }
    }

    /**
     * The adapter is created lazily on first use, which first happens in resumeDelegate.
     */
    private TradesAdapter getAdapter() {
        if (m_adapter == null) {
            m_adapter = new TradesAdapter(TradesActivity.this);
        }
        return m_adapter;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // The viewport goes both into the bundle and into the intent, because resumeDelegate
        // restores it from the intent extras.
        tableState.saveViewport(outState);
        tableState.saveViewportToIntent(getIntent());

        super.onSaveState(outState);
    }

    @Override
    protected void onPause() {
        accountSelector.refreshAccounts();
        super.onPause();
    }


    public void sortAndRefresh() {
        m_adapter.sortAndNotify();
        m_adapter.notifyDataSetChanged();
    }

    public void onIntentChanged() {
        // tableState is null until setUpViews has run, so this is a no-op before then.
        if (tableState != null) {
            tableState.saveViewportToIntent(getIntent());
        }
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContractSearch();
            }
        };
    }

    public void openContractSearch() {
        final Intent i = new Intent(this, QueryContractActivity.class);
        i.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_TRADES));
        i.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.TRADES);
        // Request code 99 is the one handleActivityResult matches to pick up the search text.
        startActivityForResult(i, 99);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful search result that carries data is acted on; cancelled or unrelated
        // results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && intent != null) {
            final String searchText = intent.getStringExtra("atws.selectcontract.local_search_text");

            // Empty search text leaves the current filter unchanged.
            if (LogUtils.isNotEmpty(searchText)) {
                applyFilter(TradeFilter.ofText(searchText));
            }
        }
    }

    /**
     * Sets the subscription first, then updates the toolbar and strip for it.
     */
    private void applyFilter(TradeFilter filter) {
        m_model.setSubscription(filter);
        final boolean isSymbolFilter = TradeFilter.isSymbolFilter(filter);

        final String title;
        if (isSymbolFilter) {
            title = filter.getValue() + " " + ResourceLookup.getString(R.string.TRADES);
        } else {
            title = ResourceLookup.getString(R.string.TRADES);
        }
        getToolbar().setTitleText(title);

        final ImageView navView = (ImageView) getToolbar().getNavigationView();
        // The hamburger icon is shown only for a non-symbol filter on a screen opened from the nav
        // menu; every other case shows the up arrow.
        final int navIconRes = !isSymbolFilter && this.isFromNavMenu() ? R.drawable.tws_toolbar_hamburger : R.drawable.tws_toolbar_navigation_up;
        navView.setImageResource(navIconRes);

        // Under a symbol filter, both search and the day strip are hidden, so the only way back is
        // the nav button or back.
        getToolbar().getSearchView().setVisibility(isSymbolFilter ? View.GONE : View.VISIBLE);

        dayRecyclerView.setVisibility(isSymbolFilter ? View.GONE : View.VISIBLE);

        if (TradeFilter.isDayFilter(filter)) {
            // A day filter re-selects the strip item that matches the stored mask position.
            dayAdapter.selectPosition(dayAdapter.findPositionForMask(m_model.getFilterMask()));
        }
    }

    /**
     * Fixed column flags that resumeDelegate copies into every subscription, before adding the
     * hidden row ids.
     */
    private static final Flags columns = new Flags(
        0,
        23,
        24,
        19,
        28,
        2,
        17,
        15,
        1,
        16,
        18
    );

    @Override
    public void onModel(ExpanderCell expander) {
        // Expander taps are forwarded to the adapter, which applies the selection to its rows.
        m_adapter.applySelection(expander);
    }

    @Override
    public void pushHistory(String fieldName, ListItem listItem) {
        // trades keep no history
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        List<PageConfigMenuItem<?>> menuItems = new ArrayList<>();
        Runnable onItemClick = new Runnable() {
            @Override
            public void run() {
                // Opens the web-app column chooser when the read-only state enables web-app
                // columns, and the standard columns editor otherwise.
                ColumnLayout positionLayout = BaseLayoutManager.getTradesLayout();
                if (TradingControl.getInstance().getReadOnlyState().isWebAppColumns()) {
                    WebAppColumnsChooserActivity.startEditor(TradesActivity.this, positionLayout);
                } else {
                    ColumnsEditorActivity.startEditor(TradesActivity.this, positionLayout);
                }
            }
        };

        menuItems.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, onItemClick, null, "Columns"));
        // The trade button item is added after the Columns item, so Columns comes first in the
        // menu.
        addTradeButtonMenuItem(menuItems);
        return menuItems;
    }
}
