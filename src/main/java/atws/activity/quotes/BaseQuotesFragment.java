/*
 * Hosts a swipeable set of quote pages with a tab strip, and limits market data subscriptions to
 * the page on screen and to the rows around its visible range. A QuotesSubscription from
 * releaseLifecycle holds the rows and a QuotesPageTracker. On first resume the fragment builds a
 * QuotePageSwiper, and each of its holders wraps a QuotesAdapter, a recycler and a scroll
 * listener. Switching pages saves and unsubscribes the old adapter before the new one is loaded,
 * subscribed and restored; tab taps, search hits and added contracts all go through the swiper's
 * gotoPage. Activity results are kept as runnables and replayed on resume or post-resume, and
 * market data availability notices are queued in an ActionBatch that dialog 6 shows.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.SimulationFlag;
import app.DeviceIdentity;
import app.quote.QuotePersistentItem;
import app.store.ListItem;
import atws.shared.ui.table.ExpanderCell;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.FragmentMode;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistNameFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.ActionBatch;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartHost;
import atws.shared.activity.base.MarketDataDialogHost;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.PlaceholderRow;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.TableHost;
import atws.shared.ui.component.RenderStats;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ListDividerItemDecoration;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.QuoteEventCallback;
import atws.shared.util.Validator;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistStorage;
import atws.ui.table.TableItemRegistry;

import contract.ComboContract;

import pricing.CachedRecord;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment showing the quotes pages.
 * @param <T> - subscription type of the Fragment.
 */
public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends
                BaseFragment<T> implements QuotesFragmentListener,
                atws.shared.activity.base.ExpandedRowSubscription.ExpandedRowReceiver, ChartHost, MarketDataDialogHost, TableHost<QuotesAdapter> {

    /**
     * When true, updateVisibleRows shrinks the frame to the first visible row with a look-ahead of
     * one, instead of the full visible range plus a larger margin. It is static, so it applies to
     * every instance.
     */
    public static boolean forceFullRange = false;

    /**
     * Created lazily in onPreResume; null until then, which is why several methods test it and
     * searchTickers queues its text.
     */
    private BaseQuotesFragment<T>.QuotePageSwiper pageSwiper;

    protected QuotesSubscription quotesModel = null;

    /**
     * Row listener shared with the subscription: reused from the model when one is already set, so
     * a recreated fragment takes over the existing listener.
     */
    protected QuotesRowListener quotesListener;

    /**
     * Queue of market data availability notices, saved in onSaveState and restored in initFragment
     * under the same bundle key.
     */
    private ActionBatch mktDataAvailability;
    private EditText watchlistNameInput;
    private EditText renameInput;
    private TabLayout tabLayout;
    /**
     * Set when dialog 6 is created and reset to null by refresh2; pushHistory uses null to decide
     * between showing the dialog and updating its text.
     */
    private AlertDialog messageDialog;

    private LayoutInflater inflater;

    private View contentRoot;

    private View contentLayout;
    private View loadingLayout;
    private TextView loadingSign;

    /**
     * Deferred search result, run from onPostResume.
     */
    private Runnable pendingActivityResult;
    /**
     * Deferred result of any other kind, run near the end of onPreResume.
     */
    private Runnable pendingOnResume;

    /**
     * Points at the listener of the most recently built QuotePageHolder, because each holder's
     * constructor overwrites it; refreshVisibleRows calls through it.
     */
    private BaseQuotesFragment<T>.VisibleRowsScrollListener scrollListener;

    private IntentNavigator navigator;
    /**
     * Cached column count; zero means not computed yet.
     */
    private int columnCount;
    /**
     * Every page holder's recycler gets this listener, which forwards clicks to onRowClick with
     * the adapter that was clicked.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int position, RecyclerView.Adapter adapter) {
            BaseQuotesFragment.this.onRowClick(position, adapter);
        }
    };
    // Search text received before the page swiper was created.
    private CharSequence pendingSearchText = null;

    /**
     * Logs construction only while login is pending, like the other login-pending traces in this
     * class.
     */
    public BaseQuotesFragment() {
        if (TradingControl.isLoginPending()) {
            LogUtils.logRecord("BaseQuotesFragment()");
        }
    }

    public BaseQuotesFragment<T>.QuotePageSwiper getPageSwiper() {
        return pageSwiper;
    }

    public QuotesSubscription getQuotesModel() {
        return quotesModel;
    }

    public ActionBatch getMktDataAvailability() {
        return mktDataAvailability;
    }

    /**
     * Supplies the subscription model that backs this fragment; initFragment calls it once and
     * keeps the result in quotesModel.
     */
    protected abstract QuotesSubscription releaseLifecycle();

    @Override
    public BaseSubscription<?> getContent() {
        return quotesModel;
    }

    /**
     * Reads the tracker's index, so it needs a subscription with a page tracker to exist.
     */
    protected int getCurrentPageIndex() {
        return getActivityHost().getCurrentIndex();
    }

    /**
     * Uses the activity's managed dialogs, which end up in createDialog and prepareDialog below
     * with the same id.
     */
    private void showDialogSafely(int dialogId) {
        getActivity().showDialog(dialogId);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // In single-fragment mode the MultiTabNavigator is used, which starts the details screen
        // for result; otherwise the SingleTabNavigator is used, and its launchForDetails does
        // nothing.
        navigator = FragmentMode.isSingleFragmentMode() ? new MultiTabNavigator() : new SingleTabNavigator();
        quotesModel = releaseLifecycle();
        // Restores pending availability notices across recreation; a fresh batch is used on first
        // creation.
        mktDataAvailability = savedInstanceState != null ? (ActionBatch) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability") : new ActionBatch();
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the content and loading areas that onStart3 and onStop2 switch between.
        View view = inflater.inflate(R.layout.quotes_new, container, false);
        contentLayout = view.findViewById(R.id.quotes_layout);
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingSign = (TextView) view.findViewById(R.id.loading_sign);
        return view;
    }

    /**
     * Search launches use request code 100 and contract launches use 1; handleActivityResult
     * treats both codes as a contract details result.
     */
    private class SingleTabNavigator implements IntentNavigator {

        @Override
        public void launchForSearch(Intent intent) {
            getActivity().startActivityForResult(intent, 100);
        }

        @Override
        public void launchForDetails(Intent intent) {
        }

        @Override
        public void launchForContract(Intent intent) {
            getActivity().startActivityForResult(intent, 1);
        }
    }

    private class MultiTabNavigator implements IntentNavigator {

        @Override
        public void launchForSearch(Intent intent) {
            getActivity().startActivityForResult(intent, 100);
        }

        @Override
        public void launchForDetails(Intent intent) {
            getActivity().startActivityForResult(intent, 1);
        }

        @Override
        public void launchForContract(Intent intent) {
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Chooses how search, details and contract screens are started, so the launch code does not
     * need to check the fragment mode.
     */
    private interface IntentNavigator {
        void launchForSearch(Intent intent);

        void launchForDetails(Intent intent);

        void launchForContract(Intent intent);
    }

    /**
     * Computed once from the screen width and cached. If columnsForWidth returns 0 it is computed
     * again on the next call.
     */
    public int getColumnCount() {
        if (columnCount == 0) {
            int habbWidth = ViewUtils.getScreenWidth(getActivity3());
            columnCount = ViewUtils.columnsForWidth(habbWidth, true);
        }
        return columnCount;
    }

    /**
     * Forwards the event to the current page adapter.
     */
    public void onQuoteEvent(QuoteEventCallback callback) {
        QuotesAdapter quotesAdapter = getCurrentPage();
        if (quotesAdapter != null) {
            quotesAdapter.onQuoteEvent(callback);
        }
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    /** A new expanded-row model: the current page applies it to its rows. */
    @Override
    public void onModel(ExpanderCell cell) {
        QuotesAdapter adapter = getCurrentPage();
        if (adapter != null) {
            adapter.applyRowSettings(cell);
        }
    }

    /**
     * Queues an availability notice. The first one opens dialog 6, and later ones only update the
     * message of the dialog already shown.
     */
    @Override
    public void pushHistory(String sourceIdentity, ListItem historyItem) {
        mktDataAvailability.add(sourceIdentity, historyItem);
        if (messageDialog == null) {
            showDialogSafely(6);
        } else {
            messageDialog.setMessage(mktDataAvailability.getDescription());
        }
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // Tabs are set up before the swiper exists. They stay disabled until onPageSelectedReverse
        // enables them after the first page is shown.
        setupTabs();
        if (pageSwiper == null || pageSwiper.getCurrentPageHolder() == null) {
            tabLayout.setEnabled(false);
        }
        // contentRoot must be set before scrollToAddedQuote, which attaches its layout listener to
        // it.
        contentRoot = view;
        scrollToAddedQuote();
    }

    /**
     * Runs when the launching intent names an added quote and the model is not paused. It pauses
     * the model, so the scroll happens only once while that flag stays set.
     */
    private void scrollToAddedQuote() {
        if (getActivity().getIntent().hasExtra("atws.quotes.addedquoteconidex") && !quotesModel.getPaused()) {
            // Waits for the first global layout so the current page has rows to search. The
            // listener removes itself so it runs a single time.
            contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    String conIdExSymbol = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    List<QuotesTableRow> list = getCurrentPage().getRows();
                    final QuotePersistentItem item = findQuoteByConid(list, conIdExSymbol);
                    quotesModel.setPaused(true);
                    if (item == null && !DeviceIdentity.getInstance().isRooted()) {
                        LogUtils.logFailure("Failed to locate scroll to item for conid!" + conIdExSymbol);
                    } else {
                        scrollToQuote(item);
                    }
                }
            });
        }
    }

    /**
     * Waits one second so the page can settle. It then checks that the fragment is still attached
     * and resumed before it touches the adapter.
     */
    private void scrollToQuote(final QuotePersistentItem item) {
        contentRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isResumed()) {
                    QuotesAdapter adapter = getCurrentPage();
                    int index = adapter.indexOfQuote(item);
                    if (index != -1) {
                        QuotesTableRow row = adapter.getRow(index);
                        // For an expandable row the symbol is selected first, through
                        // selectPageByName without focus, and the scroll follows.
                        if (row.isExpandable()) {
                            String symb = item.getConIdExSymbol();
                            selectPageByName(symb, false);
                        }
                        PageSwiper.PageHolder holder = pageSwiper.getCurrentPageHolder();
                        if (holder != null) {
                            holder.getRecycler().smoothScrollToPosition(index);
                        }
                    }

                }
            }
        }, 1000);
    }

    /**
     * Builds the swiper on first resume, refreshes pages when the model requests it, and then
     * subscribes the current page and its rows. The current page must exist once the swiper is
     * built, because the adapter is used below without a null check.
     */
    @Override
    protected void onPreResume() {
        if (pageSwiper == null) {
            // The first fragment installs a new row listener. A recreated fragment takes over the
            // one already on the model and points it at itself.
            if (!getQuotesModel().hasRowListener()) {
                quotesListener = new QuotesRowListener(BaseQuotesFragment.this);
                getQuotesModel().setRowListener(quotesListener);
            } else {
                quotesListener = getQuotesModel().getRowListener();
                quotesListener.setFragment(BaseQuotesFragment.this);
            }

            // true - only the current page is populated.
            boolean preload;
            // With swiping enabled, adjacent pages are left unpopulated only for large watchlists.
            // For example, 1500 quotes in all pages exceeds 1000 and sets preload; 300 quotes do
            // not.
            if (PageSwiper.getPageSwipeEnabled()) {
                int qCount = getActivityHost().countQuotes();
                preload = qCount > 1000;
                if (preload)
                    LogUtils.logValue(String.format("QuotesActivity populating only one current page since all pages items %s > %s",
                                    qCount, 1000), true);
            } else {
                preload = true;
                LogUtils.logValue("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }

            pageSwiper = new QuotePageSwiper(this, R.id.swiper, preload);
            // Runs any search text that arrived before the swiper existed.
            applyPendingSearch();
        }

        // A visible-only model reloads the tracker and marks a refresh pending, so the
        // onResumeSubscriptions call just below rebuilds the pages and tabs.
        if (getQuotesModel().getVisibleOnly()) {
            getActivityHost().reload(false);
            getQuotesModel().setRefreshPending(true);
            getQuotesModel().setVisibleOnly(false);
        }

        onResumeSubscriptions();
        updatePageView();

        final QuotesAdapter adapter = getCurrentPage();
        adapter.reloadCurrentPage();

        super.onPreResume();

        // When the login monitor is not connected, the page drops its subscriptions and resets the
        // cached layout for its QuotePage before subscribing again.
        if (!SessionClient.configureLoginMonitor().isConnected()) {
            // Unsubscribe and clean cached values before re-subscribing.
            adapter.unsubscribeData(false);
            TableItemRegistry.resolveLayout(adapter.getQuotePage()).reset();
            adapter.onSubscribe();
            adapter.reloadCurrentPage();
        }
        // After the adapter is set up, the model resubscribes its rows and then any deferred
        // activity result runs, so that result works on a live page.
        adapter.markNeedsUpdate();
        QuotesTableRow.logMessage("BaseQuotesFragment.onResumeGuarded: setSubscribed " + adapter);
        adapter.expandSingleRowIfNecessary();
        pageSwiper.requestFlipperFocus();
        updateSubscriptionFlags();

        if (TradingControl.isLoginPending())
            LogUtils.logMessage("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        getQuotesModel().resubscribeRows();
        if (pendingOnResume != null)
            pendingOnResume.run();
        // Resubscribe rows once more after the next layout pass.
        contentRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contentRoot.removeOnLayoutChangeListener(this);
                getQuotesModel().resubscribeRows();
            }
        });
    }

    @Override
    protected void onPostResume() {
        if (pendingActivityResult != null)
            pendingActivityResult.run();
    }

    @Override
    public void onPause() {
        // The tracker is stored before the base pause runs, so page changes survive the fragment
        // going away. With no model the tracker is null and nothing is stored.
        QuotesPageTracker pageTracker = getActivityHost();
        if (pageTracker != null) {
            pageTracker.storeIfChanged();
        }
        super.onPause();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Written under the same key that initFragment reads.
        outState.putParcelable("atws.form.quotes.mktDataAvailability", mktDataAvailability);
        QuotesAdapter adapter = getCurrentPage();
        if (adapter != null) {
            // Scroll state and subscription are saved only when both the adapter and its recycler
            // exist.
            OneWayScrollPaceableRecyclerView view = getCurrentRecyclerView();
            if (view != null) {
                adapter.saveScrollState(view);
                adapter.updateSubscription();
            }
        }
    }

    /**
     * Returns null before the swiper is built or when it has no current holder. Callers that skip
     * the null check rely on onPreResume having run.
     */
    public QuotesAdapter getCurrentPage() {
        PageSwiper.PageHolder holder = pageSwiper != null ? pageSwiper.getCurrentPageHolder() : null;
        return holder != null ? (QuotesAdapter) holder.getItem() : null;
    }

    /**
     * Shows the quote content and hides the loading area; onDataUpdate also calls it before
     * opening the library.
     */
    @Override
    public void onStart3() {
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading area and starts the dot animation after 300 ms.
     */
    @Override
    public void onStop2() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        loadingSign.postDelayed(loadingSignAnimator, 300);
    }

    /**
     * Animates the dots of the loading sign until the model can subscribe.
     */
    private final Runnable loadingSignAnimator = new Runnable() {
        @Override
        public void run() {
            if (!quotesModel.canSubscribeOrIdle() && getActivity() != null) {
                CharSequence seq = loadingSign.getText();
                int len = seq.length();
                loadingSign.setText(len < 3 ? seq + "." : "");
                loadingSign.postDelayed(loadingSignAnimator, 300);
            }
        }
    };

    /**
     * Opens the watchlist library, optionally on the given tab.
     */
    @Override
    public void onDataUpdate(WatchlistStorage.WatchlistSource selectedTab) {
        LogUtils.logMessage(" openWatchlistLibrary:" + selectedTab);
        // The content is made visible and a pending refresh is applied before the library screen
        // is opened on top.
        onStart3();
        onResumeSubscriptions();
        Intent intent = WatchlistLibraryWebAppActivity.createIntent(getActivity3());
        // With a null tab the library opens without the tab extra.
        if (selectedTab != null) {
            intent.putExtra("atws.activity.ccp_cloud.watchlist.tab", selectedTab);
        }
        startActivity(intent);
    }

    /**
     * Rebuilds everything only when the model has a refresh pending. The flag is cleared first,
     * then the model is unsubscribed, the swiper reloaded, the model resubscribed and the tabs
     * rebuilt. Tabs are removed at the start because populateTabs only appends.
     */
    @Override
    public void onResumeSubscriptions() {
        QuotesSubscription model = getQuotesModel();
        boolean refreshPending = model.getRefreshPending();
        QuotesTableRow.logMessage("refreshIfNeeded() pageTrackerUpdated=" + refreshPending);
        if (refreshPending) {
            tabLayout.removeAllTabs();
            model.setRefreshPending(false);
            QuotesTableRow.logMessage(" page or pages was changed - refresh pageSwiper view");
            model.unsubscribe();
            // The helper is dropped before the reload so the reloaded pages do not use the one
            // from before the refresh.
            model.setQuotesHelper(null);
            pageSwiper.reload();
            model.subscribe();
            updateSubscriptionFlags();
            updatePageView();
            refreshTabs();
        }
    }

    /**
     * Gives the current page its saved scroll position on its recycler; does nothing while there
     * is no current holder.
     */
    protected void updatePageView() {
        PageSwiper.PageHolder holder = pageSwiper.getCurrentPageHolder();
        if (holder != null) {
            getCurrentPage().restoreScrollState(holder.getRecycler());
        }
    }

    /**
     * Passes the flag to the swiper's navigate, the same call the horizontal scroll-end listener
     * makes.
     */
    public void setSwipeEnabled(boolean enabled) {
        pageSwiper.navigate(enabled);
    }

    /*
     * Dialog ids: 5 - rename page, 6 - market data availability, 103 - new watchlist, 141 - watchlist import confirmation.
     */
    @Override
    public Dialog createDialog(int id, Bundle args) {
        Dialog rslt;
        switch (id) {
            case 5:
                rslt = createRenameDialog(id);
                break;
            case 6:
                // The dialog is kept in messageDialog so pushHistory can update its message
                // instead of opening a second one.
                messageDialog = ActionBatch.createConfirmDialog(getContext(), this);
                rslt = messageDialog;
                break;
            case 103:
                rslt = createWatchlistDialog(id);
                break;
            case 141: {
                // The tab extra picks the wording and the action: SYSTEM asks about predefined
                // lists, and any other case uses the general import question.
                final WatchlistStorage.WatchlistSource newWatchlistTab;
                if (args != null && args.containsKey("atws.activity.ccp_cloud.watchlist.tab")) {
                    newWatchlistTab = (WatchlistStorage.WatchlistSource) args.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                } else {
                    newWatchlistTab = null;
                }
                String msg = newWatchlistTab == WatchlistStorage.WatchlistSource.SYSTEM ?
                    ResourceLookup.getStringWithArg(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}") :
                    ResourceLookup.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                final Activity activity = getActivity3();
                // The dialog cannot be cancelled, so one of the two buttons always runs and both
                // reset the storage flags.
                rslt = ViewUtils.createDialogBuilder(activity)
                        .setMessage(msg)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no tab the watchlists are refreshed with the accepted flag;
                                // with a tab the library opens on that tab.
                                if (newWatchlistTab == null) {
                                    getQuotesModel().refreshWatchlist(true);
                                } else {
                                    onDataUpdate(newWatchlistTab);
                                }
                                WatchlistStorage.resetFlags();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WatchlistStorage.resetFlags();
                                // Declining with no tab refreshes with false, and a BaseActivity
                                // host is also told that the import was declined.
                                if (newWatchlistTab == null) {
                                    getQuotesModel().refreshWatchlist(false);
                                }
                                if (activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).getConfig().onImportDeclined(activity);
                                }
                            }
                        }).setCancelable(false).create();
                break;
            }
            default:
                rslt = super.createDialog(id, args);
                break;
        }
        return rslt;
    }

    /**
     * Only the rename dialog (5) is prepared. It is filled with the selected page's title, fully
     * selected so typing replaces it, and every other id returns false.
     */
    @Override
    public boolean prepareDialog(int id, Dialog dialog, Bundle args) {
        boolean rslt = true;
        switch (id) {
            case 5:
                QuotesPageTracker pageTracker = getActivityHost();
                if (pageTracker != null) {
                    QuotePage page = pageTracker.getSelectedPage();
                    // With no selected page the field is filled with an empty name.
                    String name = page != null ? getActivityHost().getPageTitle(page) : "";
                    renameInput.setText(name);
                    if (LogUtils.isNotEmpty(name)) {
                        renameInput.setSelection(0, name.length());
                    }
                }
                break;
            default:
                rslt = false;
        }
        return rslt;
    }

    // Determines the market data availability of the current page rows.
    void updateSubscriptionFlags() {
        SessionClient.configureLoginMonitor().checkMarketData();
        if (SessionClient.configureLoginMonitor().hasMarketDataPermissions()) {
            QuotesAdapter adapter = getCurrentPage();
            Boolean realtime = null;
            List<QuotesTableRow> list = adapter.getRows();
            for (QuotesTableRow row : list) {
                CachedRecord record = row.getCachedRecord();
                String avail = record == null ? null : record.getMarketDataAvailability();
                if (avail != null) {
                    if (MarketDataAvailability.isDelayedOrFrozen(avail)) {
                        realtime = Boolean.FALSE;
                        break;
                    } else if (MarketDataAvailability.isRealtimeOrSnapshot(avail)) {
                        realtime = Boolean.TRUE;
                    }
                }
            }
            MarketDataAvailability availability;
            if (realtime == Boolean.FALSE) {
                availability = MarketDataAvailability.delayedCode;
            } else if (realtime == Boolean.TRUE) {
                availability = MarketDataAvailability.realtimeCode;
            } else {
                availability = MarketDataAvailability.emptyCode;
            }
        }
    }

    /**
     * The validator reads the trimmed input, not its argument. A name the tracker rejects shows a
     * centered toast and returns false; an accepted name renames the page and its tab.
     */
    private Dialog createRenameDialog(int id) {
        Validator validator = new Validator() {
            @Override
            public boolean validate(String editText) {
                boolean rslt = true;
                String newName = renameInput.getText().toString().trim();
                if (getActivityHost().canRenamePage(newName)) {
                    renameCurrentPage(newName);
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    rslt = false;
                }
                return rslt;
            }
        };
        Validator.DialogEditHolder dialogEditHolder = ActivityUtils.createRenameDialog(getActivity3(), id, ResourceLookup.getString(R.string.RENAME_PAGE), null, null, validator);
        renameInput = dialogEditHolder.getEditText();
        // Both name dialogs use the same WatchlistNameFilter for their input.
        renameInput.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});
        return dialogEditHolder.getDialog();
    }

    /**
     * An empty name shows a message. A name the tracker accepts adds a page and moves to it, and a
     * rejected name shows the already-used message. Every case returns true, and the field is
     * cleared after a non-empty attempt.
     */
    private Dialog createWatchlistDialog(int id) {
        Validator validator = new Validator() {
            @Override
            public boolean validate(String editText) {
                boolean rslt = true;
                String newName = watchlistNameInput.getText().toString().trim();
                FragmentActivity activity = getActivity();
                if (LogUtils.isEmptyText(newName)) {
                    ViewUtils.showMessage(activity, getView(), ResourceLookup.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                } else {
                    QuotesPageTracker pageTracker = getActivityHost();
                    if (pageTracker.canAddPage(newName)) {
                        pageTracker.addPage(newName);
                        removeAllTabsAndRefresh();
                        // The new page is appended, so it is the last index; for example, with 4
                        // pages after adding, the swiper goes to page 3.
                        int currentPageIndex = pageTracker.getPageCount() - 1;
                        pageSwiper.gotoPage(currentPageIndex);
                    } else {
                        ViewUtils.showMessage(activity, getView(), ResourceLookup.getString(R.string.PAGE_NAME_ALREADY_USED), false);
                    }
                    watchlistNameInput.getText().clear();
                }
                return rslt;
            }
        };
        Validator.DialogEditHolder dialogEditHolder = ActivityUtils.buildEditDialog(R.layout.page_add_dialog, getActivity3(), id,
                ResourceLookup.getString(R.string.NEW_WATCHLIST), null, null, validator);
        // Opening this dialog comes from selecting the new-watchlist tab, so on dismiss the
        // selection moves back to the current page's tab when that tab exists.
        dialogEditHolder.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (tabLayout.getTabCount() > getCurrentPageIndex()) {
                    tabLayout.getTabAt(getCurrentPageIndex()).select();
                }
            }
        });
        watchlistNameInput = dialogEditHolder.getEditText();
        watchlistNameInput.setFilters(new InputFilter[]{new WatchlistNameFilter(getActivity())});
        return dialogEditHolder.getDialog();
    }

    private int getMaxWatchlists() {
        return QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Results are never handled here directly. They are deferred until the fragment resumes and
     * its swiper exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultDeferred(requestCode, resultCode, data);
    }

    /**
     * Defers the handling of an activity result: search results run on post-resume, all others on resume.
     */
    public void onActivityResultDeferred(final int requestCode, final int resultCode, final Intent data) {
        if (TradingControl.isLoginPending()) {
            LogUtils.logRecord(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        // Only an OK result with code 99 and data counts as a search result. Each new result
        // replaces any unrun runnable of the same kind, and each runnable clears its field before
        // it works so it runs once.
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && data != null) {
            pendingActivityResult = new Runnable() {
                @Override
                public void run() {
                    pendingActivityResult = null;
                    handleSearchResult(requestCode, resultCode, data);
                }
            };
        } else {
            pendingOnResume = new Runnable() {
                @Override
                public void run() {
                    pendingOnResume = null;
                    handleActivityResult(requestCode, resultCode, data);
                }
            };
        }
    }

    /**
     * Maps request codes to handlers for OK results only: 1 and 100 add the chosen contracts, 2
     * applies page list edits, 111 reloads the current adapter, and 3 refreshes the watchlists.
     * Other codes and non-OK results are ignored.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || (requestCode == 100)) {
                handleContractDetailsResult(data);
            } else if (requestCode == 2) {
                handlePageListResult(data);
            } else if (requestCode == 111) {
                reloadPageAdapter();
            } else if (requestCode == 3) {
                refreshWatchlistsUi();
            }
        }
    }

    /**
     * Repeats the code 99 checks because it is protected and can be called on its own. A missing
     * search text extra does nothing.
     */
    protected void handleSearchResult(int requestCode, int resultCode, Intent dataIn) {
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && dataIn != null) {
            String searchText = dataIn.getStringExtra("atws.selectcontract.local_search_text");
            if (searchText != null) {
                searchTickers(searchText);
            }
        }
    }

    /**
     * A single selection takes priority over the bulk array. Contracts are added from index 0, and
     * a missing bundle or an empty array adds nothing.
     */
    private void handleContractDetailsResult(Intent data) {
        Bundle bundle = data.getExtras();
        ContractSelection[] selectedContracts = null;
        ContractSelection selectedContract;
        if (bundle != null && (selectedContract = bundle.getParcelable("atws.contractdetails.data")) != null) {
            selectedContracts = new ContractSelection[]{selectedContract};
        }
        if (null == selectedContracts) {
            Parcelable[] chlItems = bundle != null ? bundle.getParcelableArray("atws.contractdetails.data.bulk") : null;
            if (chlItems != null && chlItems.length > 0) {
                selectedContracts = new ContractSelection[chlItems.length];
                int i = 0;
                for (Parcelable chlItem : chlItems) {
                    selectedContracts[i++] = (ContractSelection) chlItem;
                }
            }
        }
        if (selectedContracts != null) {
            addContracts(selectedContracts, 0);
        }
    }

    /**
     * Applies the page list changes returned by the page list screen.
     *
     * @param dataIn Returned data.
     */
    protected void handlePageListResult(Intent dataIn) {
        // The page name array and the values array are parallel: entry i of the values array is a
        // String[] of quote symbols for page name i.
        Bundle bundle = dataIn.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("atws.form.quotes.quotesOtherPageList")) {
                String[] quotePages = bundle.getStringArray("atws.form.quotes.quotesOtherPageList");
                Object[] stringArray = (Object[]) bundle.getSerializable("atws.form.quotes.quotesOtherPageListValues");
                if (stringArray != null && stringArray.length > 0) {
                    applySymbolEdits(quotePages, stringArray);
                }
            }
            // The content-modified array holds the new symbol order of the current page;
            // updateSubscriptionFlags then runs even when neither key is present.
            String[] changed = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (changed != null) {
                applyPageContentChange(changed);
            }
            updateSubscriptionFlags();
        }
    }

    /**
     * Each edited quote is looked up by symbol among the current page's rows, because the result
     * carries only symbols. Pages whose names the tracker does not know, or whose lists are empty,
     * are skipped.
     */
    protected void applySymbolEdits(String[] quotePages, Object[] stringArray) {
        QuotesAdapter currentPage = getCurrentPage();
        for (int idx = 0; idx < quotePages.length; idx++) {
            String pageName = quotePages[idx];
            String[] quotesModifiedList = (String[]) stringArray[idx];
            int pageIndex = getActivityHost().indexOf(pageName);
            if (quotesModifiedList.length > 0 && pageIndex >= 0) {
                QuotePage page = getActivityHost().getPage(pageIndex);
                for (String quote : quotesModifiedList) {
                    List<QuotesTableRow> list = currentPage.getRows();
                    QuotePersistentItem item = findQuoteByConid(list, quote);
                    // A failure is logged instead of an add when the page already holds the item,
                    // or when the lookup found nothing on a non-rooted device.
                    if (item == null && !DeviceIdentity.getInstance().isRooted() || QuotesPageTracker.contains(page, item)) {
                        LogUtils.logFailure("onSymbolsEdited: Failed to add symbol to page " + quote);
                    } else {
                        QuotesPageTracker.addQuote(page, item);
                    }
                }
            }
        }
    }

    /**
     * With a live swiper and page, the page's rows are filtered and reordered in place and then
     * relaid out or resubscribed; otherwise the model's rows are filtered. In both branches an
     * empty result reloads the whole swiper.
     */
    protected void applyPageContentChange(String[] changed) {
        QuotesAdapter currentPage = getCurrentPage();
        if (pageSwiper != null && currentPage != null) {
            boolean retained = retainRowsBySymbols(currentPage.getRows(), changed);
            if (retained) {
                if (currentPage.hasRows())
                    currentPage.relayout();
                else
                    currentPage.updateSubscription();
                currentPage.reloadCurrentPage();
            } else {
                pageSwiper.reload();
            }
        } else {
            boolean retained;
            retained = retainRowsBySymbols(quotesModel.getRows(), changed);
            if (!retained) {
                pageSwiper.reload();
            }
        }
    }


    /**
     * Returns the item of the first row whose conid-ex symbol matches under
     * LogUtils.equalsIgnoreEmpty. Rows without an item compare a null symbol, and an empty list
     * gives null.
     */
    private static QuotePersistentItem findQuoteByConid(List<QuotesTableRow> list, String conIdExSymbol) {
        QuotePersistentItem rslt = null;
        for (int ii = 0; ii < list.size(); ii++) {
            QuotesTableRow nextRow = list.get(ii);
            String symbol = null;
            QuotePersistentItem item = nextRow.getItem();
            if (item != null) {
                symbol = item.getConIdExSymbol();
            }
            if (LogUtils.equalsIgnoreEmpty(symbol, conIdExSymbol)) {
                rslt = item;
                break;
            }
        }
        return rslt;
    }

    /**
     * The unsubscribe happens now and the resubscribe is posted to the handler, so the
     * resubscribe, layout invalidation and reload run in a later message after the current one
     * finishes.
     */
    private void reloadPageAdapter() {
        final QuotesAdapter adapter = getCurrentPage();
        adapter.unsubscribeData(false);

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.onSubscribe();

                PageSwiper.PageHolder holder = pageSwiper.getCurrentPageHolder();

                RecyclerView recycleList = null;

                if (holder != null) {
                    recycleList = holder.getRecycler();
                }

                if (recycleList != null) {
                    FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recycleList.getLayoutManager();
                    lm.invalidateLayout(true);
                }

                adapter.reloadCurrentPage();
            }
        });
    }

    /**
     * Reloads the watchlist pages on the UI thread.
     */
    private void refreshWatchlistsUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivityHost().reload(false);
                getQuotesModel().setRefreshPending(true);
                getQuotesModel().setVisibleOnly(false);

                onResumeSubscriptions();
            }
        });
    }

    /**
     * Adds the contracts to their quotes pages, switching pages when needed.
     * Shows a Toast for a contract that can not be added.
     */
    protected void addContracts(final ContractSelection[] contracts, int startFrom) {
        QuotesPageTracker pageTracker = getActivityHost();
        // Holds the first item added during this call, not the latest one; the final scroll goes
        // to it.
        QuotePersistentItem lastAdded = null;
        for (int idx = startFrom; idx < contracts.length; idx++) {
            ContractSelection nextContract = contracts[idx];
            QuotePersistentItem item = nextContract.getQuoteItem();
            int index = pageTracker.pageIndexForQuote(item);
            // A page index of -2 means the contract cannot be added; a toast is shown and the loop
            // moves on to the next contract.
            if (index == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            } else {
                final int position = idx;
                if (pageSwiper != null) {
                    // -1: a new page is needed for the contract.
                    if (index == -1) {
                        // The new default page is appended, so its index is the last one, and the
                        // tabs are rebuilt to include it.
                        pageTracker.addDefaultPage();
                        removeAllTabsAndRefresh();
                        index = pageTracker.getPageCount() - 1;
                    }
                    if (index != pageTracker.getCurrentIndex()) {
                        pageSwiper.gotoPageWithCallback(index, new Runnable() {
                            @Override
                            public void run() {
                                addContracts(contracts, position);
                            }
                        });
                        // Returning here leaves the remaining contracts and the layout step to the
                        // callback's call, which runs after the page change.
                        return;
                    } else {
                        QuotesAdapter adapter = getCurrentPage();
                        lastAdded = lastAdded == null ? item : lastAdded;
                        adapter.addQuote(item);
                        // A page that already has rows is relaid out; an empty page updates its
                        // subscription instead.
                        if (adapter.hasRows()) {
                            adapter.relayout();
                        } else {
                            adapter.updateSubscription();
                        }
                    }
                } else {
                    // Without a swiper, a contract for another page unsubscribes the model,
                    // releases it from the registry, moves the tracker and writes the quote
                    // straight into the page data.
                    if (index != pageTracker.getCurrentIndex()) {
                        this.quotesModel.unsubscribe();
                        AppRegistry.releaseModel(getFragmentKey());
                        pageTracker.setCurrentIndex(index);
                        QuotesPageTracker.addQuote(pageTracker.getSelectedPage(), item);
                    } else {
                        this.quotesModel.addRow(new QuotesTableRow(item));
                    }
                }
            }
        }
        // The layout is invalidated and the scroll done once, after the loop, and only when a
        // swiper page holder exists.
        PageSwiper.PageHolder holder = pageSwiper != null ? pageSwiper.getCurrentPageHolder() : null;
        if (holder != null) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) holder.getRecycler().getLayoutManager();
            layoutManager.invalidateLayout(true);
            if (lastAdded != null) {
                scrollToQuote(lastAdded);
            }
        }
    }

    protected void hideTabs() {
        TabLayout tb = (TabLayout) findView(R.id.tabs);
        tb.setVisibility(View.GONE);
    }

    /**
     * Removes the tabs first because populateTabs appends; the swiper pages are refreshed before
     * the tabs are rebuilt.
     */
    private void removeAllTabsAndRefresh() {
        tabLayout.removeAllTabs();
        pageSwiper.refreshPages();
        refreshTabs();
    }

    /**
     * Clicks during a page animation are ignored. A placeholder row turns a default page into a
     * watchlist, does nothing on an empty page that cannot subscribe yet, and otherwise opens an
     * empty search. A real row with a security type expands when it is expandable and collapsed,
     * and opens contract details in any other case.
     */
    protected void onRowClick(int position, RecyclerView.Adapter adapter) {
        if (pageSwiper.getAnimationRunning()) {
            LogUtils.logRecord("animation is running - do nothing on list item click");
            return;
        }
        QuotesAdapter quotesAdapter = (QuotesAdapter) adapter;
        QuotesTableRow row = quotesAdapter.getRow(position);
        if (row.isPlaceholder()) {
            // Placeholder row: search for a contract or import the default watchlist.
            QuotePage page = getActivityHost().getSelectedPage();
            if (page.isDefault() || (page.getItems().isEmpty() && !quotesModel.canSubscribeNow())) {
                if (page.isDefault()) {
                    addWatchlistFromDefault();
                }
            } else {
                openEmptySearch();
            }
        } else if (row.getItem().hasSecType()) {
            if (!row.isExpandable() || row.isExpanded()) {
                openContractDetails(quotesAdapter, row);
            } else {
                if (!row.isExpanded()) {
                    quotesAdapter.expandRow(position);
                }
            }
        }
    }

    /**
     * Passes the clicked row's selection together with the selections of every row on the page, so
     * the details screen has the whole list.
     */
    protected void openContractDetails(QuotesAdapter adapter, QuotesTableRow row) {
        if (row == null) {
            LogUtils.logFailure("Attempt to open Contract Details for null row");
        }
        QuotePersistentItem persistentItem = row.getItem();
        if (persistentItem == null) {
            LogUtils.logFailure("Failed to open Contract Details since row is undefined or fake.");
        } else {
            MarketRecord r = row.getRecord();
            if (r == null) {
                LogUtils.logFailure("Attempt to open Contract Details: record is not set into the Row.");
            }
            Intent intent = new Intent(getContext(), ComponentLocator.getScreenRouter().getContractDetailsActivity());
            // When the row has a market record, its last source is carried in the selection.
            ContractSelection selection = r != null ? new ContractSelection(persistentItem, r.getLastSource()) : new ContractSelection(persistentItem);
            intent.putExtra("atws.contractdetails.data", selection);
            // Leaves out the header item and a trailing placeholder. For example, 6 items with a
            // header give 5 rows, and a placeholder at the end leaves 4 selections.
            int rowsCount = adapter.getItemCount() - (adapter.hasHeader() ? 1 : 0);
            QuotesTableRow lastRow = adapter.getRowAt(rowsCount - 1);
            if (lastRow.isPlaceholder()) {
                rowsCount--;
            }
            ContractSelection[] contractSelections = new ContractSelection[rowsCount];
            for (int ii = 0; ii < rowsCount; ii++) {
                QuotesTableRow nextRow = adapter.getRowAt(ii);
                contractSelections[ii] = new ContractSelection(nextRow.getItem());
            }
            intent.putExtra("atws.quotes.contracts", contractSelections);
            navigator.launchForDetails(intent);
        }
    }

    /**
     * Keeps only the rows whose symbols are in newSymbols, in that order,
     * and stores that order in the current page.
     */
    private boolean retainRowsBySymbols(List<QuotesTableRow> rows, String[] newSymbols) {
        // Collect rows whose symbols are missing.
        List<QuotesTableRow> toRemove = new ArrayList<>();
        // Placeholder rows give null symbols and are never removed here.
        String[] oldSymbols = extractSymbols(rows);
        for (int ii = 0; ii < oldSymbols.length; ii++) {
            String symbol = oldSymbols[ii];
            if (symbol != null) {
                int subIndex = indexOfSymbol(newSymbols, symbol);
                if (subIndex == -1) {
                    toRemove.add(rows.get(ii));
                }
            }
        }

        quotesModel.removeRows(toRemove);

        // Reorder the rows.
        oldSymbols = extractSymbols(rows);
        QuotePage qp = quotesModel.getPageTracker().getSelectedPage();
        // The selected page is cleared and refilled in the order of newSymbols, so its stored
        // order follows the edit; symbols without a row are skipped.
        qp.clear();
        toRemove.clear();
        for (String newSymbol : newSymbols) {
            if (newSymbol != null) {
                int ii = indexOfSymbol(oldSymbols, newSymbol);
                if (ii != -1) {
                    QuotesTableRow row = rows.get(ii);
                    QuotesPageTracker.addQuote(qp, row.getItem());
                    toRemove.add(row);
                }
            }
        }
        // toRemove is reused here to hold the reordered rows, which replace the list's contents.
        rows.clear();
        rows.addAll(toRemove);
        boolean rslt = !rows.isEmpty();

        if (rslt) {
            rows.add(new PlaceholderRow());
        }

        // The tracker is stored and the single-row expansion is checked on every call, whether or
        // not rows remain.
        getActivityHost().storeIfChanged();
        getCurrentPage().expandSingleRowIfNecessary();
        return rslt;
    }

    /**
     * Linear search that returns the first exact match or -1, skipping null entries on either
     * side.
     */
    private static int indexOfSymbol(String[] newSymbols, String newSymbol) {
        int rslt = -1;
        for (int ii = 0; ii < newSymbols.length; ii++) {
            if (newSymbols[ii] != null) {
                if (newSymbols[ii].equals(newSymbol)) {
                    rslt = ii;
                    break;
                }
            }
        }
        return rslt;
    }

    /**
     * Creates string array of symbols in the given list; placeholder rows give null.
     */
    static String[] extractSymbols(List<QuotesTableRow> rows) {
        // Array positions match list positions, so indexes found in the array can be used on the
        // rows list.
        String[] rslt = new String[rows.size()];
        for (int ii = 0; ii < rows.size(); ii++) {
            if (!rows.get(ii).isPlaceholder())
                rslt[ii] = rows.get(ii).getItem().getConIdExSymbol();
        }
        return rslt;
    }

    /**
     * Rename the currently active page to newName.
     *
     * @param newName New page name.
     */
    private void renameCurrentPage(String newName) {
        // Empty names are ignored. The tab text is updated only when a tab exists at the current
        // index.
        if (!LogUtils.isEmptyText(newName)) {
            getActivityHost().setCurrentPageName(newName);
            if (tabLayout != null && tabLayout.getTabCount() > getCurrentPageIndex()) {
                tabLayout.getTabAt(getCurrentPageIndex()).setText(newName);
            }
        }
    }

    /**
     * Used to navigate to the given page.
     *
     * @param pageIndex Index of the page to navigate to.
     */
    public void gotoPage(int pageIndex) {
        pageSwiper.gotoPage(pageIndex);
    }

    /**
     * Used to navigate to the given page.
     *
     * @param pageIndex Index of the page to navigate to.
     */
    public void gotoPageWithCallback(final int pageIndex, Runnable runnable) {
        pageSwiper.gotoPageWithCallback(pageIndex, runnable);
    }

    /**
     * Moves the swiper to its next page.
     */
    public void subscribeVisibleRows() {
        pageSwiper.showNextPage();
    }

    /**
     * Moves the swiper to its previous page.
     */
    public void unsubscribeVisibleRows() {
        pageSwiper.showPreviousPage();
    }

    /**
     * Adds one tab per page plus the new watchlist tab.
     */
    private void populateTabs() {
        List<QuotePage> pages = getActivityHost().getPages();
        for (QuotePage page : pages) {
            String name = getActivityHost().getPageTitle(page);
            String tabText = name;
            tabLayout.addTab(tabLayout.newTab().setText(tabText), false);
        }

        String text = ResourceLookup.getString(R.string.NEW_WATCHLIST_CAPTION);
        tabLayout.addTab(tabLayout.newTab().setText(text), false);

        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                int tabIndex = getCurrentPageIndex();
                if (tabLayout.getTabCount() > tabIndex) {
                    tabLayout.getTabAt(tabIndex).select();
                }
            }
        });
    }

    /**
     * Does nothing while the tabs are missing or the index is past the last tab.
     */
    protected void selectCurrentTab() {
        int tabIndex = getCurrentPageIndex();
        if (tabLayout != null && tabLayout.getTabCount() > tabIndex) {
            tabLayout.getTabAt(tabIndex).select();
        }
    }

    /**
     * Selects the given symbol on the current page. With selectAndFocus, it then finds the
     * selected row among the displayed rows and scrolls the recycler to it in a posted runnable,
     * after pending layout. Empty symbols do nothing.
     */
    public void selectPageByName(final String symb, boolean selectAndFocus) {
        if (LogUtils.isNotEmpty(symb)) {
            final QuotesAdapter adapter = getCurrentPage();
            adapter.clearSelection();
            adapter.selectSymbol(symb, -1);
            if (selectAndFocus && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    List<QuotesTableRow> rows = adapter.getDisplayedRows();
                                                    QuotesTableRow selectedRow = adapter.getSelectedRow();
                                                    if (rows != null && selectedRow != null) {
                                                        final int position = rows.indexOf(selectedRow);
                                                        PageSwiper.PageHolder holder = pageSwiper != null ? pageSwiper.getCurrentPageHolder() : null;
                                                        if (position >= 0 && holder != null) {
                                                            final OneWayScrollPaceableRecyclerView view = holder.getRecycler();
                                                            view.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    view.setScrollPosition(position);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                );
            }
        }
    }

    /**
     * Sets up the tabs and their selection listener.
     */
    protected void setupTabs() {
        // The listener is set after the first populateTabs, so the initial tabs do not trigger it;
        // refreshTabs later rebuilds tabs with the listener in place.
        tabLayout = (TabLayout) findView(R.id.tabs);
        populateTabs();
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                // The new-watchlist tab is recognized by its caption text, not by its position.
                boolean newWatchlistTab = tab.getText().equals(ResourceLookup.getString(R.string.NEW_WATCHLIST_CAPTION));
                if (newWatchlistTab) {
                    // Below the page limit the new-watchlist dialog (103) opens. At the limit a
                    // message is shown and the swiper goes back to the current page.
                    if (getActivityHost().getPageCount() < getMaxWatchlists()) {
                        showDialogSafely(103);
                    } else {
                        ViewUtils.showMessage(getActivity(), getView(),
                                ResourceLookup.getFormattedString(R.string.WATCHLIST_IMPORT_LIMIT_EXCEEDED, new Object[]{Integer.toString(getMaxWatchlists())}), false);
                        pageSwiper.gotoPage(getCurrentPageIndex());
                    }
                } else if (index != getCurrentPageIndex()) {
                    pageSwiper.gotoPage(index);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        selectCurrentTab();
    }

    /**
     * Appends tabs, so callers remove the old ones first.
     */
    private void refreshTabs() {
        populateTabs();
        selectCurrentTab();
    }

    /**
     * Called once user entered text into the local search field.
     *
     * @param searchText text entered into the search field.
     */
    public void searchTickers(CharSequence searchText) {
        // Without a swiper the text is kept until applyPendingSearch runs it. Blank input returns
        // at once.
        if (pageSwiper != null) {
            String rawSearch = searchText.toString().trim();
            if (rawSearch.length() == 0) {
                return;
            }
            String searchString = rawSearch.toUpperCase();
            List<QuotePersistentItem> found = new ArrayList<>();
            List<ComboContract> existingContracts = new ArrayList<>();
            int pageIndex = -1;
            int count;
            List<QuotePage> list = getActivityHost().getPages();
            String pageName = null;
            count = list.size();

            // Matches are case-insensitive prefixes of the description, the underlying or the
            // trading class, across all pages. Contracts already found are skipped, so the same
            // contract on two pages counts once.
            for (int i = 0; i < count; i++) {
                QuotePage page = list.get(i);
                final List<QuotePersistentItem> pageRows = page.getItems();
                final int rowsCount = pageRows.size();
                for (int j = 0; j < rowsCount; ++j) {
                    QuotePersistentItem qi = pageRows.get(j);
                    boolean inserted = false;
                    String description = qi.getDescription1();

                    if (LogUtils.isNotEmpty(description) && description.toUpperCase().startsWith(searchString)) {
                        inserted = true;
                    }

                    if (!inserted) {
                        String underLying = LogUtils.nullToEmpty(qi.getUnderlying());
                        inserted = underLying.toUpperCase().startsWith(searchString);
                    }

                    if (!inserted) {
                        String tc = LogUtils.nullToEmpty(qi.getTradingClass());
                        inserted = tc.toUpperCase().startsWith(searchString);
                    }
                    if (inserted) {
                        ComboContract contract = qi.getConIdEx();
                        if (!existingContracts.contains(contract)) {
                            found.add(qi);
                            existingContracts.add(contract);
                            ComboContract conidExFullName = qi.getConIdEx();
                            // With several hits these hold the last match; they are used only when
                            // exactly one contract was found.
                            pageName = conidExFullName != null ? conidExFullName.getFullName() : null;
                            pageIndex = i;
                        }
                    }
                }
            }
            count = found.size();
            // No hit shows a toast, one hit moves to its page and selects it, and several open the
            // results screen.
            if (count == 0) {
                Toast.makeText(getContext(), ResourceLookup.getString(R.string.NO_TICKERS_FOUND), Toast.LENGTH_SHORT).show();
            } else if (count == 1) {
                final int finalPageIndex = pageIndex;
                final String searchResultPageName = pageName;
                gotoPageWithCallback(finalPageIndex, new Runnable() {
                    @Override
                    public void run() {
                        selectPageByName(searchResultPageName, true);
                    }
                });
            } else {
                openSearchResults(searchString, found, count);
            }
            // Cleared after a search with a non-blank text, so a pending search runs only once.
            pendingSearchText = null;
        } else {
            pendingSearchText = searchText;
        }
    }

    /**
     * Called right after the swiper is created in onPreResume.
     */
    void applyPendingSearch() {
        if (pendingSearchText != null) {
            searchTickers(pendingSearchText);
        }
    }

    @Override
    public Activity getActivity3() {
        return getActivity();
    }

    /**
     * Page swiper showing the pages of the quotes page tracker.
     */
    public class QuotePageSwiper extends PageSwiper<QuotesAdapter> {

        /**
         * Start time of a page change; written and read only while RenderStats is enabled.
         */
        private long startTime;

        QuotePageSwiper(TableHost<QuotesAdapter> tableHost, int swiperViewId, boolean prefetchAdjacentPages) {
            super(tableHost, swiperViewId, prefetchAdjacentPages);
        }

        /**
         * Both neighbour checks report no page while the fragment has no tracker.
         */
        @Override
        protected boolean hasNextPage() {
            return BaseQuotesFragment.this.getActivityHost() != null && BaseQuotesFragment.this.getActivityHost().hasNextPage();
        }

        @Override
        protected boolean hasPreviousPage() {
            return BaseQuotesFragment.this.getActivityHost() != null && BaseQuotesFragment.this.getActivityHost().hasPreviousPage();
        }

        /**
         * Called before the page changes; stores the state of the current adapter.
         */
        @Override
        protected void onPageSelected(PageSwiper.PageIndex index) {
            if (RenderStats.enabled) {
                RenderStats.logAndReset("onBeforeChange");
                startTime = System.nanoTime();
            }
            QuotesPageTracker pageTracker = BaseQuotesFragment.this.getActivityHost();
            if (pageTracker != null) {
                PageHolder pageHolder = getCurrentPageHolder();
                if (pageHolder != null) {
                    QuotesAdapter adapter = (QuotesAdapter) pageHolder.getItem();
                    QuotesTableRow.logMessage("QuotePageSwiper.onBeforeChange page index " + BaseQuotesFragment.this.resolveIndex(index) + "; currentPageIndex:"
                            + pageTracker.getCurrentIndex() + "; page:"
                            + adapter.getQuotePage() + "; isSubscribed=" + adapter.isSubscribed());
                    adapter.saveScrollState(pageHolder.getRecycler());
                    adapter.collapseRows();
                    adapter.unsubscribeAndRefresh();
                    FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) pageHolder.getRecycler().getLayoutManager();
                    lm.setMeasureChildren(false);
                }
            } else {
                LogUtils.logVerbose("onBeforeChange with no current page");
            }
        }

        @Override
        protected void onPageChangeStarted() {
            if (RenderStats.enabled) {
                String msg = "animationStarted in " + ((System.nanoTime() - startTime) / 1000000d) + " ms";
                LogUtils.logFailure(msg);
                RenderStats.logStats("animationStarted");
            }
        }

        /**
         * Called after the page changed; loads and subscribes the new current page.
         */
        @Override
        protected void onPageSelectedReverse(PageSwiper.PageIndex index) {
            // Tabs were disabled in onViewReady until a page was shown.
            tabLayout.setEnabled(true);
            int center = BaseQuotesFragment.this.resolveIndex(index);
            BaseQuotesFragment.this.getActivityHost().setCurrentIndex(center);
            PageHolder holder = getCurrentPageHolder();
            // A missing holder triggers refreshPages, which is expected to produce one for the new
            // current index.
            if (holder == null) {
                refreshPages();
                holder = getCurrentPageHolder();
            }
            QuotesAdapter adapter = (QuotesAdapter) holder.getItem();
            if (BaseQuotesFragment.this instanceof QuotesFragment) {
                QuotesTableRow.logMessage("onAfterChange.currentAdapter.loadPage:" + adapter.getQuotePage());
            }
            adapter.setQuotes(adapter.getQuotePage());
            adapter.setRowListener(quotesListener);
            // Runs over every holder, the current one included, so it must come before
            // onSubscribe; afterwards only the new page is subscribed.
            subscribeOtherPages();
            adapter.onSubscribe();
            BaseQuotesFragment.this.selectCurrentTab();
            BaseQuotesFragment.this.updateSubscriptionFlags();

            RecyclerView recycle = holder.getRecycler();
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recycle.getLayoutManager();
            // Measuring is turned back on before the scroll is restored and the layout
            // invalidated, reversing what onPageSelected turned off.
            lm.setMeasureChildren(true);
            adapter.restoreScrollState(recycle);
            lm.invalidateLayout(false);
            afterPageLoad(adapter);
            BaseQuotesFragment.this.getQuotesModel().resubscribeRows();
            if (RenderStats.enabled) {
                String msg = "animationFinished in " + ((System.nanoTime() - startTime) / 1000000d) + " ms";
                LogUtils.logFailure(msg);
            }
        }

        // Unsubscribes the adapters of the other loaded pages.
        private void subscribeOtherPages() {
            List<PageHolder<QuotesAdapter>> list = getPageHolders();
            for (PageHolder holder : list) {
                QuotesAdapter nextAdapter = (QuotesAdapter) holder.getItem();
                if (nextAdapter.unsubscribeIfSubscribed(false)) {
                    QuotesTableRow.logMessage("page " + nextAdapter.getQuotePage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        protected void onPageViewAttached(View view) {
            if (RenderStats.enabled) RenderStats.logAndReset("onAfterChange+");
        }

        /**
         * Used to navigate to the given page.
         *
         * @param pageIndex Index of the page to navigate to.
         */
        void gotoPage(int pageIndex) {
            gotoPageWithCallback(pageIndex, null);
        }


        /**
         * Used to navigate to the given page.
         *
         * @param pageIndex Index of the page to navigate to.
         */
        void gotoPageWithCallback(final int pageIndex, Runnable afterAnimation) {
            // The direction comes from comparing indexes: for example, a target of 3 with page 1
            // visible animates forward, a target of 0 animates in reverse, and the same index
            // changes without animation. The callback runs after the change.
            PageIndex nextIndex = new PageIndex(pageIndex);
            int visiblePageIndex = BaseQuotesFragment.this.getCurrentPageIndex();
            if (pageIndex > visiblePageIndex) {
                safeShowOtherPage(nextIndex, afterAnimation);
            } else if (pageIndex < visiblePageIndex) {
                safeShowOtherPageReverse(nextIndex, afterAnimation);
            } else {
                LogUtils.logMessage("QuotePageSwiper.gotoPage() no page change animation required");
                safeShowOtherPageWithoutAnimation(nextIndex, afterAnimation);
            }
        }

        /**
         * Reloads the pages and shows the current page of the tracker.
         */
        @Override
        public void reload() {
            super.reload();
            int pageIndex = BaseQuotesFragment.this.getActivityHost().getCurrentIndex();
            LogUtils.logMessage("QuotePageSwiper.refreshView() pageIndex=" + pageIndex);
            gotoPage(pageIndex);
        }

        /**
         * Applies the post-load step to the current page when one exists.
         */
        void addInitialPages() {
            PageHolder holder = getCurrentPageHolder();
            if (holder != null) {
                QuotesAdapter adapter = (QuotesAdapter) holder.getItem();
                afterPageLoad(adapter);
            }
        }

        /**
         * A page with subscribed rows is relaid out 600 ms later; a page without them updates its
         * subscription at once.
         */
        private void afterPageLoad(final QuotesAdapter adapter) {
            if (adapter.hasSubscribedRows()) {
                PageHolder holder = pageSwiper.getCurrentPageHolder();
                if (holder != null) {
                    holder.getRecycler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.relayout();
                        }
                    }, 600);
                }
            } else {
                adapter.updateSubscription();
            }
        }
    }

    /**
     * Holds one page's view and recycler, and wires the divider, click, horizontal scroll-end and
     * visible-rows listeners in its constructor; onRelease removes them again.
     */
    private class QuotePageHolder extends PageSwiper.PageHolder<QuotesAdapter> {

        private final FixedColumnTableLayoutManager.OnScrollEndListener scrollEndListener = new FixedColumnTableLayoutManager.OnScrollEndListener() {
            @Override
            public void onScrollEnd(boolean fromRight) {
                // Reaching the horizontal end of the table flips the page; fromRight is passed
                // through to navigate.
                pageSwiper.navigate(fromRight);
            }
        };
        private final BaseQuotesFragment<T>.VisibleRowsScrollListener visibleRowsListener = new VisibleRowsScrollListener();

        QuotePageHolder(QuotesAdapter adapter, View view, OneWayScrollPaceableRecyclerView recycle) {
            super(adapter, view, recycle);
            recycle.addItemDecoration(new ListDividerItemDecoration(BaseQuotesFragment.this.getContext()));
            // Item animations are disabled on the recycler.
            recycle.setItemAnimator(null);
            recycle.setHScrollListener(scrollEndListener);
            recycle.setOnRowClickListener(rowClickListener);
            recycle.addOnScrollListener(visibleRowsListener);
            // Overwrites the fragment's listener, so the most recently created holder's listener
            // is the one refreshVisibleRows uses.
            scrollListener = visibleRowsListener;
            // The view carries its recycler as its tag.
            view.setTag(recycle);
        }

        @Override
        public void onRelease() {
            super.onRelease();
            OneWayScrollPaceableRecyclerView recycler = getRecycler();
            recycler.setHScrollListener(null);
            recycler.setOnRowClickListener(null);
            recycler.removeOnScrollListener(visibleRowsListener);
        }
    }

    /**
     * {@link RecyclerView.OnScrollListener} marking the rows around the visible range as visible and resubscribing rows.
     */
    private class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {
        private int scrollState;
        /**
         * Frame of rows currently marked visible; it is recomputed when the new visible range
         * leaves it or an update is forced.
         */
        private int firstVisibleRow = 0;
        private int lastVisibleRow = 0;
        /**
         * Set while the list is settling after a fling, so per-frame updates are skipped until the
         * state returns to idle.
         */
        private boolean flingBlock;

        @Override
        public void onScrollStateChanged(RecyclerView recycler, int newState) {
            scrollState = newState;
            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // Runs a single update when a fling that was blocked comes to rest.
            if (flingBlock && idle) {
                flingBlock = false;
                if (TradingControl.isLoginPending())
                    LogUtils.logMessage("SCROLL_STATE_IDLE -> subscribeRows...");
                updateVisibleRows(recycler, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recycler, int dx, int dy) {
            if (TradingControl.isLoginPending()) {
                FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recycler.getLayoutManager();
                LogUtils.logMessage("onScrolled: first=" + lm.getFirstVisibleRow() + "; last=" + lm.getLastVisibleRow() +
                        "; lastState=" + scrollState + "; flingBlock=" + flingBlock);
            }
            // Scroll events during settling only set the block; any other state updates the frame
            // at once.
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                flingBlock = true;
            } else {
                flingBlock = false;
                updateVisibleRows(recycler, false);
            }
        }

        /**
         * Subtracts one from the layout manager's rows and pads the range by the look-ahead. For
         * example, rows 11 to 30 with 8 columns give a look-ahead of max(5, 4) = 5, so with 100
         * items the frame is 5 to 34. Scrolling that stays inside the frame does nothing unless
         * forced.
         */
        private void updateVisibleRows(RecyclerView recycler, boolean forceUnsubscribe) {
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recycler.getLayoutManager();
            int newFirst = lm.getFirstVisibleRow() - 1;
            int newLast = forceFullRange ? newFirst : lm.getLastVisibleRow() - 1;
            boolean log = LogUtils.isRecording() && SimulationFlag.isSimulationOn();
            if (log)
                LogUtils.logMessage(" updateVisibleRows: force=" + forceUnsubscribe + "; first=" + newFirst + "; last=" + newLast +
                        "; current: first=" + firstVisibleRow + "; last=" + lastVisibleRow);
            if (newFirst < firstVisibleRow || lastVisibleRow < newLast || forceUnsubscribe) {
                QuotesAdapter adapter = (QuotesAdapter) recycler.getAdapter();
                List<QuotesTableRow> rows = adapter.getDisplayedRows();
                int MIN_LOOK_AHEAD = forceFullRange ? 1 : Math.max(5, getColumnCount() / 2);
                int itemCount = adapter.getItemCount();
                firstVisibleRow = Math.max(0, newFirst - MIN_LOOK_AHEAD);
                lastVisibleRow = Math.min(newLast + MIN_LOOK_AHEAD, itemCount);
                if (log) LogUtils.logMessage("  new frame: firstVisibleRow=" + firstVisibleRow + "; lastVisibleRow=" + lastVisibleRow);
                // Every displayed row is marked visible or not, with both frame ends included, and
                // the model then resubscribes only if the adapter is subscribed.
                for (int ii = 0, size = rows.size(); ii < size; ii++) {
                    boolean toBeVisible = firstVisibleRow <= ii && ii <= lastVisibleRow;
                    QuotesTableRow row = rows.get(ii);
                    row.setVisible(toBeVisible);
                }
                if (adapter.isSubscribed()) {
                    getQuotesModel().resubscribeRows();
                } else {
                    LogUtils.logVerbose("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                }
            }
        }
    }

    /**
     * Uses the first count contracts of the list. The screen is launched as a search, whose OK
     * result is handled like a contract details result.
     */
    public void openSearchResults(String searchTerm, List<QuotePersistentItem> contracts, int count) {
        Intent intent = new Intent(getContext(), QuotesSearchActivity.class);
        ContractSelection[] selections = new ContractSelection[count];
        for (int ii = 0; ii < count; ii++) {
            QuotePersistentItem contract = contracts.get(ii);
            selections[ii] = new ContractSelection(contract);
        }
        intent.putExtra("atws.quotes.contracts", selections);
        intent.putExtra("atws.quotes.pageName", searchTerm);
        navigator.launchForSearch(intent);
    }

    /**
     * Opens the contract search without a query.
     */
    protected void openEmptySearch() {
        // The cast picks the String overload, so no query extra is put.
        openContractSearch((String) null);
    }

    /**
     * Opens the contract search.
     * @param symbol initial query, may be null.
     */
    public void openContractSearch(String symbol) {
        Intent intent = new Intent(getContext(), QueryContractActivity.class);
        if (symbol != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", symbol);
        }
        // returnToParent is always set, and the launch goes through the navigator's contract
        // request.
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        navigator.launchForContract(intent);
    }

    /**
     * Below the page limit, the selected default page is converted, and the callback turns off
     * default page mode and refreshes the watchlists. At the limit a message shows the maximum.
     */
    public void addWatchlistFromDefault() {
        final QuotesPageTracker pageTracker = getActivityHost();
        if (pageTracker.getPageCount() < getMaxWatchlists()) {
            QuotesPageTracker.convertDefaultPage(getActivityHost().getSelectedPage(), new Runnable() {
                @Override
                public void run() {
                    QuotesSubscription quotesPage = AppRegistry.getQuotesPage();
                    if (quotesPage != null) quotesPage.setDefaultPageMode(false);
                    refreshWatchlistsUi();
                }
            });
        } else {
            String msg = ResourceLookup.getFormattedString(R.string.WATCHLIST_IMPORT_LIMIT_EXCEEDED, new Object[]{Integer.toString(getMaxWatchlists())});
            ViewUtils.showMessage(getActivity(), getView(), msg, false);
        }
    }

    public void onPageUpdated() {
    }

    @Override
    public void refresh2() {
        mktDataAvailability.clear();
        messageDialog = null;
        getActivity().removeDialog(6);
        // Refresh current page.
        getCurrentPage().notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        // Uses the batch description as the title; getAvailabilityMessage returns the same text.
        return mktDataAvailability.getDescription().toString();
    }

    /**
     * Page holder factory for the swiper: inflates a page layout without a parent and wraps it in
     * a QuotePageHolder that wires the recycler.
     */
    @Override
    public PageSwiper.PageHolder<QuotesAdapter> onModel(QuotesAdapter adapter) {
        View quoteView = inflater.inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView recycle = (OneWayScrollPaceableRecyclerView) quoteView.findViewById(R.id.quotes_list);
        return new QuotePageHolder(adapter, quoteView, recycle);
    }

    @Override
    public int resolveIndex(PageSwiper.PageIndex index) {
        return index == PageSwiper.PageIndex.PREVIOUS ? getCurrentPageIndex() + 1 : index == PageSwiper.PageIndex.NEXT ? getCurrentPageIndex() - 1 : index == null ? getCurrentPageIndex() : index.getIndex();
    }

    @Override
    public QuotesPageTracker getActivityHost() {
        return getQuotesModel() == null ? null : getQuotesModel().getPageTracker();
    }

    @Override
    public void setVisible(boolean visible) {
        mktDataAvailability.sendAll(visible);
        refresh2();
    }

    /** The market data dialog (6) sends the queued requests with the chosen flag. */
    @Override
    public void setExpanded(boolean isExpanded) {
        setVisible(isExpanded);
    }

    @Override
    public void resetDialog() {
        refresh2();
    }

    @Override
    public String getAvailabilityMessage() {
        return getTitle();
    }

    /**
     * Forces the visible rows of the current page to be updated after the next layout pass.
     */
    public void refreshVisibleRows() {
        contentRoot.post(new Runnable() {
            @Override
            public void run() {
                OneWayScrollPaceableRecyclerView recycle = getCurrentRecyclerView();
                if (recycle != null) {
                    scrollListener.updateVisibleRows(recycle, true);
                }
            }
        });
    }

    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        PageSwiper.PageHolder holder = pageSwiper != null ? pageSwiper.getCurrentPageHolder() : null;
        return holder != null ? holder.getRecycler() : null;
    }
}
