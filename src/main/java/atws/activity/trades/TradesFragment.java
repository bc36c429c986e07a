/*
 * Shows the trades list: execution rows grouped under day headers, an optional strip of day
 * filters, and a header naming the symbol when opened from live orders. Data comes from a
 * TradesFragmentSubscription that getPresenter finds or creates under the key chosen by
 * getFragmentKey. A GroupedTradesAdapter turns that subscription's model into rows. onViewReady
 * builds the views and listeners. onPreResume then applies any filter from the arguments, feeds
 * the model and requested ids to the adapter, and resubscribes when needed. Last, it sets grouping
 * and the day strip through releaseLifecycle. The scroll position is saved into both the state
 * bundle and the arguments, and it is restored from each.
 */
package atws.activity.trades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import data.feed.trades.TradeFilter;
import app.orders.Ticker;
import app.LogUtils;
import app.store.ListItem;
import app.i18n.AppStrings;

import atws.activity.base.ActivityContentProvider;
import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.TradeLaunchpadBaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.liveorders.OrdersBundleHelper;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportState;
import marketdata.Flags;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class TradesFragment extends BaseWithTradeLaunchpadFragment implements ExpandedRowSubscription.ExpandedRowReceiver {
    /**
     * Created or looked up lazily by getPresenter; call that method instead of reading the field.
     */
    private TradesFragmentSubscription presenter;
    private ListView tradesList;
    private ViewportState listState;
    /**
     * Null when the day filter feature is off, and every use checks for that.
     */
    private DayFilterAdapter dayAdapter;
    private RecyclerView dayRecyclerView;
    private GroupedTradesAdapter adapter;

    /**
     * Ids always requested for the trades table. onPreResume combines them with the adapter's
     * hidden row ids before passing the set to the subscription.
     */
    private static final Flags defaultColumnIds = new Flags(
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
            18);


    @Override
    protected void initFragment(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    public TradesFragmentSubscription getPresenter() {
        // Lookup order is the cached field first, then a subscription registered under the
        // fragment key, and only then a new one.
        if (presenter == null) {
            presenter = (TradesFragmentSubscription) lookupModel(getFragmentKey());
        }
        if (presenter == null) {
            // Initialize presenter
            ActivityContentProvider provider = null;
            Fragment parentFragment = getParentFragment();
            FragmentActivity activity = getActivity();
            // A parent fragment that provides content wins over the activity. With neither, the
            // new subscription has no parent.
            if (parentFragment != null && parentFragment instanceof ActivityContentProvider) {
                provider = (ActivityContentProvider) parentFragment;
            } else if (activity instanceof ActivityContentProvider) {
                provider = (ActivityContentProvider) activity;
            }
            BaseSubscription parentPresenter = null;
            if (provider != null) {
                BaseSubscription content = provider.getContent();
                parentPresenter = content;
            }
            presenter = new TradesFragmentSubscription(getFragmentKey(), parentPresenter);
            AppRegistry.addSubscription(presenter);
        }
        return presenter;
    }


    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        // The adapter must exist before onPreResume feeds the model into it and before the click
        // listener below reads rows from it.
        adapter = new GroupedTradesAdapter(this);

        ViewUtils.setupScrollView((HorizontalScrollView) view.findViewById(R.id.h_scroll), 2000);
        TextView tableHeader = (TextView) view.findViewById(R.id.table_header);
        TradeFilter t = getPresenter().getSubscription();
        // The symbol header appears only when the arguments carry a conid exchange and the current
        // filter is valid. Its placeholder is replaced with the filter's value.
        if (tableHeader != null && isFromLiveOrders() && TradeFilter.isValid((Ticker) t)) {
            tableHeader.setText(AppStrings.replacePlaceholder(ResourceLookup.getString(R.string.FOR_SYMBOL), t.getValue()));
            tableHeader.setVisibility(View.VISIBLE);
        }

        dayRecyclerView = (RecyclerView) view.findViewById(R.id.dayRecyclerView);
        if (TradingControl.getInstance().getReadOnlyState().isDayFilterEnabled()) {
            dayAdapter = new DayFilterAdapter(getActivity());
            dayRecyclerView.setAdapter(dayAdapter);
            dayAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener<DayFilterAdapter.DayItem>() {
                @Override
                public void onSelectionChanged(SelectableAdapter adapter, DayFilterAdapter.DayItem item) {
                    TradesFragmentSubscription p = getPresenter();
                    // The mask is stored before the filter is applied with refresh set to true, so
                    // it is already in place when the filter is applied.
                    p.setFilterMask(dayAdapter.maskFor(item));
                    p.applyFilter(TradeFilter.forFlag(item.flag), TradesFragment.this, true);
                }
            });
        } else {
            dayRecyclerView.setVisibility(View.GONE);
        }

        tradesList = (ListView) view.findViewById(R.id.trades_list);
        listState = new ViewportState(tradesList);
        // Restores from the saved state here. onPreResume restores again from the arguments once
        // the data is loaded.
        listState.restoreViewport(savedInstanceState);
        tradesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                TradesTableRow row = (TradesTableRow) adapter.getItem(position);
                // Header rows and positions without a row are ignored; only trade rows open
                // details.
                if (row != null && row.isTradeRow()) {
                    openTradeDetails(row);
                }
            }
        });


        bindListView();
    }

    private void openTradeDetails(TradesTableRow row) {
        Intent intent = new Intent(getActivity(), TradeDetailsActivity.class);
        // TradeDetailsActivity receives the trade key, symbol, detail text and execution time
        // under these extra keys.
        intent.putExtra("atws.trade.execId", row.getTradeKey());
        intent.putExtra("atws.trade.symbol", row.getSymbol());
        intent.putExtra("atws.trade.info", row.getDetail());
        intent.putExtra("atws.trade.time", row.getExecution().getTime());

        startActivity(intent);
    }

    @Override
    protected void onPreResume() {

        TradesFragmentSubscription p = getPresenter();
        Bundle arguments = getArguments();
        // Arguments must be present here. A non-empty conid exchange is applied as a filter
        // without an immediate refresh, and f1 records what applyFilter returned.
        String conidExchange = arguments.getString("atws.activity.conidExchange");
        boolean f1 = false;

        if (LogUtils.isNotEmpty(conidExchange)) {
            f1 = p.applyFilter(TradeFilter.fromConidExchange(conidExchange), this, false);
        }

        adapter.applyUpdate(p.getModel());

        // The defaults plus the adapter's hidden row ids form the set sent to setFilter, and f2
        // records its result.
        Flags f = new Flags(defaultColumnIds);
        f.addAll(adapter.getHiddenRowIds());
        boolean f2 = p.setFilter(f);
        // The model is applied before sorting, so the sort covers the current rows.
        adapter.sortAndNotify();
        adapter.sendRequest();
        // The columns may have been edited while away; the header is bound again if so.
        adapter.refreshHeader();
        adapter.notifyDataSetChanged();

        // Posted to the list, so the viewport saved in the arguments is restored after this method
        // returns and the adapter changes above are in place.
        tradesList.post(new Runnable() {
            @Override
            public void run() {
                listState.restoreViewport(getArguments());
            }
        });

        // Resubscribes only when applyFilter or setFilter returned true.
        if (f1 || f2) {
            getPresenter().resubscribe();
        }

        // Runs last, so grouping and the day strip match the filter just applied.
        releaseLifecycle();
    }

    /**
     * Sets the grouping mode and the day strip from the current filter. No filter selects the
     * first day item; a valid ticker filter reselects the stored mask; any other filter shows a
     * grouped table with the strip hidden. Without the day filter feature there is no strip
     * (dayAdapter is null) and it stays hidden.
     */
    public void releaseLifecycle() {
        TradeFilter f = getPresenter().getSubscription();
        if (f == null) {
            adapter.setGrouped(false);
            if (dayAdapter != null) {
                dayAdapter.setSelectedItem(dayAdapter.selectPosition(0));
                dayRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if (TradeFilter.isValid(f)) {
            adapter.setGrouped(false);
            if (dayAdapter != null) {
                DayFilterAdapter.DayItem item = dayAdapter.selectPosition(getPresenter().getFilterMask());
                dayAdapter.setSelectedItem(item);
                dayRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.setGrouped(true);
            dayRecyclerView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onSaveState(Bundle outState) {
        listState.saveViewport(outState);
        listState.saveViewport(getArguments()); // also kept in the arguments, restored in onPreResume()
        if (dayAdapter != null) {
            // The selected day is saved as its mask under this key.
            outState.putInt("TradesActivity.tradesDaySelected", dayAdapter.maskFor(dayAdapter.getSelectedItem()));
        }
        super.onSaveState(outState);
    }


    @Override
    public BaseSubscription getContent() {
        return getPresenter();
    }

    @Override
    public void pushHistory(String key, ListItem item) {
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public BaseSubscription.SubscriptionKey getFragmentKey() {
        // Screens opened from live orders, either by conid exchange or by the reset-filter flag,
        // get a key from this class name and the launch counter (-1 when absent). Each such launch
        // therefore has its own subscription key. All other screens share
        // AppRegistry.DefaultTradesKey.
        boolean fromOrders = isFromLiveOrders() || isLiveOrdersSymbol();
        BaseSubscription.SubscriptionKey q;
        if (fromOrders) {
            Bundle arg = getArguments();
            int counter = arg != null ? arg.getInt("atws.intent.counter",-1) : -1;
            q = new BaseSubscription.SubscriptionKey(TradesFragment.class.toString(), counter);
        } else {
            q = AppRegistry.DefaultTradesKey;
        }

        return q;
    }

    public void refreshTable() {
        // Sorting comes first, so notifyDataSetChanged shows the rows in their new order.
        adapter.sortAndNotify();
        adapter.notifyDataSetChanged();
    }

    public void reloadListState() {
        // listState is null until onViewReady has run.
        if (listState != null) {
            // Saved into the arguments, which is where onPreResume's posted restore reads it from.
            listState.saveViewport(getArguments());
        }
    }

    public void bindListView() {
        // The footer goes onto the trades list, which onViewReady must have found first.
        addLaunchpadFooter(tradesList);
        // list state updating is scheduled in onPreResume()
    }


    public List<PageConfigMenuItem<?>> getActions() {
        List<PageConfigMenuItem<?>> list = new ArrayList<PageConfigMenuItem<?>>();
        Runnable action = new Runnable() {
            @Override
            public void run() {
                ColumnLayout layout = BaseLayoutManager.getTradesLayout();
                // The web app column chooser is used when that feature is on. Otherwise the
                // built-in column editor opens. Both work on the trades layout.
                if (TradingControl.getInstance().getReadOnlyState().isWebAppColumnsEnabled()) {
                    WebAppColumnsChooserActivity.startChooser(getActivity(), layout);
                } else {
                    ColumnsEditorActivity.startEditor(getActivity(), layout);
                }
            }
        };

        list.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, action, null, "Columns"));

        // Trade buttons are added only outside the live orders flow, and only when the host
        // activity is a TradeLaunchpadBaseActivity.
        if (!isFromLiveOrders()) {
            FragmentActivity a = getActivity();
            if (a instanceof TradeLaunchpadBaseActivity) {
                ((TradeLaunchpadBaseActivity) a).addTradeButtonMenuItem(list);
            }
        }
        return list;
    }

    private boolean isFromLiveOrders() {
        return OrdersBundleHelper.hasConidExchange(getArguments());
    }

    private boolean isLiveOrdersSymbol() {
        return OrdersBundleHelper.shouldResetFilter(getArguments());
    }

    @Override
    public void onModel(ExpanderCell cell) {
        // A selection from an expanded row is handed straight to the adapter.
        adapter.applySelection(cell);
    }

}
