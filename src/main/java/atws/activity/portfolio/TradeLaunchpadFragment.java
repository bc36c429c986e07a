/*
 * Shows a bottom-sheet launchpad with order, trade and position summaries, a list of recent
 * contracts and shortcuts that open other screens and then dismiss the sheet. Views are inflated
 * into one FrameLayout that stays in place, so buildViews can replace its children after a
 * configuration change. getContent finds or creates the LaunchpadController, whose recent records
 * feed the list adapter. The listener from createDataListener writes summary text on the UI
 * thread, and onStateChanged posts single-record updates through the handler. Lifecycle callbacks
 * are forwarded to an ActivityLifecycleHelper.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.ActivityLifecycleHelper;
import atws.activity.base.BaseActivity;
import atws.activity.base.DialogFragmentHost;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.menu.NavMenu;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.trades.TradesActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateListener;
import atws.shared.ordertype.OrderTab;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.ViewUtils;

import app.quote.QuotePersistentItem;

import java.util.List;

import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Launchpad bottom sheet dialog.
 * It shows brief summary of orders/trades and recent contracts and lets the user launch other screens.
 */
public class TradeLaunchpadFragment extends BottomSheetDialogFragment implements DialogFragmentHost, StateListener {

    /**
     * Every view field is reassigned on each buildViews call, so after a rebuild they refer to the
     * newly inflated layout rather than the discarded one.
     */
    private View buyPanel;
    private View quotePanel;
    private View sellPanel;
    private View ordersPanel;
    private TextView ordersText;
    private View tradesPanel;
    private TextView tradesText;
    /**
     * The row1col3 panel has two modes chosen in buildViews: option in-the-money exercise when
     * ViewUtils.isOptionItmEnabled() is true, otherwise open positions.
     */
    private View row1col3Panel;
    private TextView row1col3Text;
    private TextView row1col3LabelText;
    private View row1col3IconView;
    private View rootView;
    private ActivityLifecycleHelper lifecycleHelper;
    /**
     * Filled lazily by getContent or injected through setModel; buildViews calls getContent before
     * onConfigurationChanged reads this field, so it is set by then.
     */
    private LaunchpadController model;
    /**
     * Stable parent returned from onCreateView; only its children are swapped when the layout is
     * rebuilt.
     */
    private FrameLayout container;
    /**
     * Key used both to look up an existing LaunchpadController in AppRegistry and to build a new
     * one.
     */
    private final BaseSubscription.SubscriptionKey logger = new BaseSubscription.SubscriptionKey(TradeLaunchpadFragment.class.getName());
    private LaunchpadRecentAdapter adapter;
    /**
     * Created in onCreate, so it is bound to the looper of the thread running the fragment
     * lifecycle; onStateChanged posts adapter updates through it.
     */
    private Handler handler;

    @Override
    public Activity getActivity2() {
        // Exposes the host activity as a plain Activity for the DialogFragmentHost contract.
        return super.getActivity();
    }

    public BaseSubscription.SubscriptionKey getLogger() {
        return logger;
    }

    public static TradeLaunchpadFragment newInstance() {
        return new TradeLaunchpadFragment();
    }

    @Override
    public int getTheme() {
        // Picks the dialog style matching the app's current dark or light theme.
        return ViewUtils.isDarkTheme() ? R.style.ChartDialogDark : R.style.ChartDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the resume, pause, stop, destroy and save-state callbacks below have a
        // helper to forward to.
        lifecycleHelper = new ActivityLifecycleHelper(this);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapper that fills the sheet; its content is replaced by buildViews rather than the
        // fragment view itself.
        this.container = new FrameLayout(getContext());
        this.container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildViews(inflater);
        return this.container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild views because the layout may differ in the new configuration
        buildViews(LayoutInflater.from(getContext()));
        // Called after the rebuild so that any state the model delivers lands in the new text
        // views, not the ones just removed.
        model.refreshState();
    }

    private void buildViews(LayoutInflater inflater) {
        // Without clearing first, a second call would stack a new layout on top of the old one.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.trade_launchpad_fragment, this.container, false);
        // -1 for width and height is MATCH_PARENT.
        this.container.addView(rootView, -1, -1);
        RecyclerView recentsList = (RecyclerView) rootView.findViewById(R.id.recents_list);
        recentsList.setHasFixedSize(true);
        // Removing the item animator means onItemChanged updates redraw rows in place without
        // change animations.
        recentsList.setItemAnimator(null);
        // getContent is used instead of the field so a controller exists even on the first build.
        final List<MarketRecord> recentData = ((LaunchpadController) getContent()).recentRecords();
        adapter = new LaunchpadRecentAdapter(recentData, getContext());
        recentsList.setAdapter(adapter);
        adapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<MarketRecord>() {
            @Override
            public void onItemClick(SelectableAdapter selectableAdapter, MarketRecord record, View view) {
                QuotePersistentItem quoteDetail = new QuotePersistentItem(record.contractId());
                quoteDetail.setSecType(record.secType());
                // For a derivative the underlying's symbol becomes the company name, so an option
                // whose underlying is XYZ is labelled XYZ; otherwise the record's own symbol is
                // used.
                String company = record.underlying() != null ? record.underlying().symbol() : record.symbol();
                // Empty or null fields are skipped, leaving the QuotePersistentItem defaults for
                // them.
                if (LogUtils.isNotEmpty(company)) {
                    quoteDetail.setCompanyName(company);
                }
                String symbol = record.symbol();
                if (LogUtils.isNotEmpty(symbol)) {
                    quoteDetail.setSymbol(symbol);
                }
                String localSymbol = record.localSymbol();
                if (LogUtils.isNotEmpty(localSymbol)) {
                    quoteDetail.setLocalSymbol(localSymbol);
                }
                String exchange = record.exchange();
                if (LogUtils.isNotEmpty(exchange)) {
                    quoteDetail.setExchange(exchange);
                }
                String primaryExchange = record.primaryExchange();
                if (LogUtils.isNotEmpty(primaryExchange)) {
                    quoteDetail.setPrimaryExchange(primaryExchange);
                }
                // Opens contract details for the tapped record, then dismisses the sheet.
                Intent intent = new Intent(getActivity(), ComponentLocator.getNavigator().contractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", new ContractSelection(quoteDetail));
                getActivity().startActivity(intent);
                dismiss();
            }
        });

        // The recent panel is shown only when the list was non-empty at build time; later adapter
        // updates do not re-check this.
        ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.recent_panel), !recentData.isEmpty());
        // Chosen once per build, so a change to the partitioned-portfolio feature takes effect
        // only after the next rebuild.
        final Class portfolioClass = TradingControl.getInstance().features().partitionedPortfolio() ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
        ordersPanel = rootView.findViewById(R.id.orders_panel);
        ordersText = (TextView) rootView.findViewById(R.id.orders);
        ordersPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                Intent intent = new Intent(activity, ComponentLocator.getNavigator().ordersActivity());
                // Three cases: a Trades or portfolio host not kept in the back stack is replaced;
                // an OrdersTradesActivity host just switches tab; any other host starts the orders
                // screen unless it already is LiveOrdersActivity.
                if (((activity instanceof TradesActivity) || activity.getClass().equals(portfolioClass)) && !activity.keepInBackStack()) {
                    PersistentSettings persistentSettings = UserPersistentStorage.persistentSettings();
                    // With no settings, or when orders were the last orders/trades screen,
                    // navigation goes through NavMenu.launchWithCollapse; otherwise the host is
                    // finished and the orders screen started directly.
                    if (persistentSettings == null || persistentSettings.lastOrdersTradesActivity() == LiveOrdersActivity.class) {
                        NavMenu.launchWithCollapse(activity, intent);
                    } else {
                        // The host is finished before the start, so back does not return to the
                        // screen being replaced.
                        activity.finish();
                        intent.putExtra("from_nav_menu", false);
                        if (TradingControl.getInstance().features().useOrdersTradesTabs()) {
                            // The tab code is added only when the orders/trades tab feature is on,
                            // so the combined screen opens on the orders tab.
                            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
                        }
                        activity.startActivity(intent);
                    }
                } else if (activity instanceof OrdersTradesActivity) {
                    OrdersTradesActivity ordrTrdsActivity = ((OrdersTradesActivity) activity);
                    // Already on the combined screen, so only the tab changes and no new activity
                    // is started.
                    ordrTrdsActivity.setSortMode(OrderTab.ORDERS);
                } else {
                    if (!(activity instanceof LiveOrdersActivity)) {
                        intent.putExtra("from_nav_menu", false);
                        if (TradingControl.getInstance().features().useOrdersTradesTabs()) {
                            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
                        }
                        activity.startActivity(intent);
                    }
                }
                // Reached from every branch, so the sheet closes whatever navigation happened.
                dismiss();
            }
        });

        tradesPanel = rootView.findViewById(R.id.trades_panel);
        tradesText = (TextView) rootView.findViewById(R.id.trades);
        tradesPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                Intent intent = new Intent(activity, ComponentLocator.getNavigator().getTradesActivity());
                // Mirrors the orders handler with the roles swapped: LiveOrdersActivity is
                // replaced, TradesActivity is the screen that is not restarted, and the tab code
                // is TRADES.
                if (((activity instanceof LiveOrdersActivity) || activity.getClass().equals(portfolioClass)) && !activity.keepInBackStack()) {
                    PersistentSettings persistentSettings = UserPersistentStorage.persistentSettings();
                    if (persistentSettings == null || persistentSettings.lastOrdersTradesActivity() == TradesActivity.class) {
                        NavMenu.launchWithCollapse(activity, intent);
                    } else {
                        activity.finish();
                        intent.putExtra("from_nav_menu", false);
                        if (TradingControl.getInstance().features().useOrdersTradesTabs()) {
                            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.TRADES.getCode());
                        }
                        activity.startActivity(intent);
                    }
                } else if (activity instanceof OrdersTradesActivity) {
                    OrdersTradesActivity ordrTrdsActivity = ((OrdersTradesActivity) activity);
                    ordrTrdsActivity.setSortMode(OrderTab.TRADES);
                } else {
                    if (!(activity instanceof TradesActivity)) {
                        intent.putExtra("from_nav_menu", false);
                        if (TradingControl.getInstance().features().useOrdersTradesTabs()) {
                            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.TRADES.getCode());
                        }
                        activity.startActivity(intent);
                    }
                }
                dismiss();
            }
        });

        row1col3Panel = rootView.findViewById(R.id.launchpad_row1col3_panel);
        row1col3Text = (TextView) rootView.findViewById(R.id.launchpad_row1col3);
        row1col3LabelText = (TextView) rootView.findViewById(R.id.launchpad_row1col3_label);
        row1col3IconView = rootView.findViewById(R.id.launchpad_row1col3_icon);

        // Read once per build to set the label and click action; createDataListener checks the
        // same flag again on each update to pick which text to show.
        if (ViewUtils.isOptionItmEnabled()) {
            row1col3LabelText.setText(R.string.OPTION_ITM);
            row1col3Panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // A live orders or trades host not kept in the back stack is finished so the
                    // exercise screen replaces it.
                    if ((activity instanceof LiveOrdersActivity || activity instanceof TradesActivity) && !activity.keepInBackStack()) {
                        activity.finish();
                    }
                    Intent intent = new Intent(getActivity(), ComponentLocator.getNavigator().getOptionExerciseActivity());
                    intent.putExtra("from_nav_menu", false);
                    getActivity().startActivity(intent);
                    dismiss();
                }
            });
        } else {
            row1col3LabelText.setText(R.string.OPEN_POS);
            row1col3Panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    if ((activity instanceof LiveOrdersActivity || activity instanceof TradesActivity) && !activity.keepInBackStack()) {
                        activity.finish();
                    }
                    Intent intent = new Intent(getActivity(), portfolioClass);
                    // If the host is already the portfolio screen nothing is started; the tap only
                    // dismisses the sheet.
                    if (!activity.getClass().equals(portfolioClass)) {
                        intent.putExtra("from_nav_menu", false);
                        getActivity().startActivity(intent);
                    }
                    dismiss();
                }
            });
        }
        buyPanel = rootView.findViewById(R.id.buy_panel);
        buyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 'B' marks a buy; the sell panel passes 'S'.
                launchTrade('B');
            }
        });
        quotePanel = rootView.findViewById(R.id.quote_panel);
        quotePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contract query screen through the fragment's own startActivity.
                Intent intent = new Intent(getActivity(), QueryContractActivity.class);
                startActivity(intent);
                dismiss();
            }
        });
        sellPanel = rootView.findViewById(R.id.sell_panel);
        sellPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTrade('S');
            }
        });
    }

    /**
     * Launch buy or sell security activity
     */
    private void launchTrade(char tradeSide) {
        // startFullAuth is called only when an account is present. If it returns true the sheet
        // stays open; if there is no account or it returns false, the contract search opens with
        // the given side (for example 'S' for sell) and the sheet is dismissed.
        final boolean launched = TradingControl.getInstance().isAccountNotNull() && ActivityUtils.startFullAuth(getActivity());
        if (!launched) {
            ActivityUtils.startContractSearch(getActivity(), tradeSide, null, false);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle callback calls super first and then forwards to the helper.
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Disable PEEK state and open the sheet fully expanded
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // BottomSheetDialogFragment creates a BottomSheetDialog, which is what makes this
                // cast hold.
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // With collapsing skipped, dragging the sheet down hides it instead of
                    // stopping at the peek height.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper is told after the framework has written its own state into outState.
        lifecycleHelper.onSaveState();
    }

    public LaunchpadController.LaunchpadListener createDataListener() {
        return new LaunchpadController.LaunchpadListener() {
            @Override
            public void onStateChanged(final String ordersText, final String tradesText, final String row1col3Text, final String row1col3BriefText, final boolean isMoreOpenOrders) {
                // Callbacks may arrive on a background thread, so all view updates are marshalled
                // to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TradeLaunchpadFragment.this.ordersText.setText(ordersText);
                        TradeLaunchpadFragment.this.tradesText.setText(tradesText);
                        // In ITM mode the full text is shown and the icon appears only when
                        // isMoreOpenOrders is true; otherwise the brief text is shown and the icon
                        // is hidden, with its space kept.
                        if (ViewUtils.isOptionItmEnabled()) {
                            TradeLaunchpadFragment.this.row1col3Text.setText(row1col3Text);
                            ViewUtils.setVisibleOrInvisible(row1col3IconView, isMoreOpenOrders);
                        } else {
                            TradeLaunchpadFragment.this.row1col3Text.setText(row1col3BriefText);
                            ViewUtils.setVisibleOrInvisible(row1col3IconView, false);
                        }
                    }
                });
            }
        };
    }

    /**
     * Lets a caller supply the controller so getContent skips the registry lookup.
     */
    public void setModel(LaunchpadController model) {
        this.model = model;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public BaseSubscription<?> getContent() {
        // Resolution order is the cached field, then an existing registered subscription under the
        // logger key, then a new controller built with that key; the result is cached either way.
        if (model == null) {
            model = (LaunchpadController) AppRegistry.findSubscription(logger);
            if (model == null) {
                model = new LaunchpadController(logger);
            }
        }

        return model;
    }

    /**
     * No-op; the displayed data is updated only through the listener and onStateChanged.
     */
    @Override
    public void refresh() {

    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args) {
        // No dialogs are managed by ID here, so creation returns null and prepareDialog reports
        // nothing handled.
        return null;
    }

    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public View findView(int id) {
        // Returns null and logs an error with a stack trace when asked for a view before
        // buildViews has run.
        View view = null;
        if (rootView != null) {
            view = rootView.findViewById(id);
        } else {
            LogUtils.logError("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        }
        return view;
    }

    @Override
    public void onStateChanged(final MarketRecord record) {
        // Posted through the handler so the adapter is touched on the handler's thread; the
        // adapter read is whichever one the latest buildViews created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.onItemChanged(record);
            }
        });
    }
}
