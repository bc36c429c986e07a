/*
 * Fragment that shows the quote pages, builds an IntQuotesAdapter for each page on the shared
 * QuotesSubscription, and adds a quick trade button that opens the trade launchpad when the
 * activity supports it. Page-content edits reorder the active page by a list of cached ids. Symbol
 * edits copy rows with listed cached ids into other pages, found by watchlist id or name. The
 * inner adapter logs around subscription changes, scrolls an empty page once after restore, and
 * chooses which hint views an empty or labelled page shows.
 */
package atws.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.DirtyList;
import app.LogUtils;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseRootFragment;
import atws.activity.base.TradeLaunchpadBaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.display.DisplayUtils;
import atws.shared.activity.quotes.AbstractQuoteTable;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.Predicate;
import atws.shared.util.ViewUtils;

import com.connection.util.BaseUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment implements QuotesFragmentListener {

    /**
     * Created with the fragment and used by restoreScrollState to defer work until the current
     * message on that thread has finished.
     */
    private final Handler handler = new Handler();

    /**
     * Floating button to open trade launchpad layout
     */
    private FloatingActionButton quickTradeButton;

    @Override
    public AbstractQuoteTable inflateItem(QuotePage quotePage, boolean isFirstRow) {
        return newQuotesAdapter(quotePage, isFirstRow);
    }

    /**
     * The quick trade button, which is null until createView has run.
     */
    public FloatingActionButton getQuickTradeButton() {
        return quickTradeButton;
    }

    @Override
    protected void initFragment(Bundle args) {
        BaseRootFragment.saveLastActiveFragment(getClass());
        super.initFragment(args);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createView(inflater, container, savedInstanceState);
        quickTradeButton = (FloatingActionButton)view.findViewById(R.id.quick_trade_button);
        // Taps do nothing unless the host activity is a TradeLaunchpadBaseActivity.
        quickTradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadBaseActivity) {
                    ((TradeLaunchpadBaseActivity)activity).openTradeLaunchpad();
                }
            }
        });
        // Shown only on tablets; elsewhere the layout's own visibility stands.
        if (ViewUtils.isTablet()) {
            quickTradeButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    protected void onPreResume() {
        // The swiper's absence is read before super.onPreResume(), which is relied on to create
        // it; initial pages are added only on that first pass.
        boolean pagesEmptyBeforeSuper = getPageSwiper() == null;
        super.onPreResume();
        if(pagesEmptyBeforeSuper) {
            getPageSwiper().addInitialPages();
        }
    }

    @Override
    protected void handlePageListResult(Intent data) {
        super.handlePageListResult(data);
        ((IntQuotesAdapter)getCurrentPage()).setScrollAdjusted(false);
        updatePageView();
    }

    @Override
    protected QuotesSubscription releaseLifecycle() {
        // Reuses the model registered under the quotes key; a new one is made only when none is
        // registered.
        QuotesSubscription model = (QuotesSubscription) lookupModel(AppRegistry.QuotesKey);
        if (model == null) {
            model = new QuotesSubscription(AppRegistry.QuotesKey);
        }
        return model;
    }

    public QuotesAdapter newQuotesAdapter(QuotePage quotePage, boolean isFirstRow) {
        return new IntQuotesAdapter(quotePage, isFirstRow);
    }

    @Override
    public void onPageUpdated() {
        QuotesAdapter adapter = getCurrentPage();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyPageContentChange(String[] oldNames) {
        // Reorders the active page to follow oldNames: each item with a cached id is taken out and
        // put back at its id's position. Example: rows [A, B] with oldNames [B, A]. A is removed
        // and re-added at 1, giving [B, A]; B is removed and re-added at 0, giving [B, A]. Items
        // whose id is not listed stay removed, and items without a cached id stay where they are.
        DirtyList<QuotePersistentItem> activePageRows = getCurrentPage().getQuotePage().getRows();
        // Iterating over a copy lets the loop remove from and insert into the live list.
        List<QuotePersistentItem> copyForIter = new ArrayList<>(activePageRows);
        List<String> asList = Arrays.asList(oldNames);
        for (QuotePersistentItem item: copyForIter) {
            String cachedId = item.getCachedId();
            int index = -1;
            if (BaseUtils.isNotEmpty(cachedId)) {
                activePageRows.remove(item);
            }
            if (BaseUtils.isNotEmpty(cachedId)) {
                index = asList.indexOf(cachedId);
            }
            if (index >= 0) {
                activePageRows.add(index, item);
            }
        }
        // Stores the changed pages, then rebuilds the adapter's rows from the page.
        getActivityHost().storeIfChanged();
        getCurrentPage().reloadCurrentPage();
    }

    @Override
    protected void applySymbolEdits(String[] oldNames, Object[] names) {
        DirtyList<QuotePersistentItem> activePageRows = getCurrentPage().getQuotePage().getRows();
        // oldNames[i] names the target page, and names[i] must be a String[] of cached ids for the
        // rows going there.
        for (int i = 0; i < oldNames.length; i++) {
            final String targetPageName = oldNames[i];
            final List<String> cachedRecordsNames = Arrays.asList((String[])names[i]);
            // Rows are only collected from the active page; this method does not remove them from
            // it.
            List<QuotePersistentItem> movedRows = ViewUtils.filter(activePageRows, new Predicate<QuotePersistentItem>() {
                @Override
                public boolean test(QuotePersistentItem item) {
                    return cachedRecordsNames.contains(item.getCachedId());
                }
            });

            // A page with a watchlist id is matched by that id and any other page by its name; the
            // first match is used.
            List<QuotePage> filteredPages = ViewUtils.filter(getActivityHost().getPages(), new Predicate<QuotePage>() {
                @Override
                public boolean test(QuotePage page) {
                    String watchlistId = page.getWatchlistId();
                    if (BaseUtils.isNotEmpty(watchlistId)) {
                        return BaseUtils.equalsNullSafe(watchlistId, targetPageName);
                    } else {
                        return BaseUtils.equalsNullSafe(page.getName(), targetPageName);
                    }
                }
            });

            if (!BaseUtils.isEmptyCollection(filteredPages)) {
                QuotePage targetPage = filteredPages.get(0);
                final List<QuotePersistentItem> targetPageRows = targetPage.getRows();
                // only rows whose contract is not on the target page yet
                List<QuotePersistentItem> newRows = ViewUtils.filter(movedRows, new Predicate<QuotePersistentItem>() {
                    @Override
                    public boolean test(QuotePersistentItem item) {
                        for (QuotePersistentItem targetItem : targetPageRows) {
                            if (BaseUtils.equalsNullSafe(targetItem.getConIdEx(), item.getConIdEx())) {
                                return false;
                            }
                        }
                        return true;
                    }
                });

                // Appended at the end of the target page's rows.
                targetPage.getRows().addAll(newRows);
                LogUtils.logMessage(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", movedRows, targetPage));
            } else {
                // When no page matches, nothing is added, the failure is logged and the loop goes
                // on with the next target.
                LogUtils.logFailure(String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", targetPageName));
            }
        }
    }

    /**
     * Internal Quotes Adapter
     */
    private class IntQuotesAdapter extends QuotesAdapter {

        /**
         * Whether the empty page was already scrolled once
         */
        private boolean scrollAdjusted = false;
        /**
         * Page this adapter was built for, used in log lines and to choose the hint views.
         */
        private final QuotePage quotesGroup;

        IntQuotesAdapter(QuotePage quotesGroup, boolean isFirstRow) {
            super(QuotesFragment.this, quotesGroup, isFirstRow, QuotesFragment.this.quotesListener, QuotesFragment.this.quotesModel);
            this.quotesGroup = quotesGroup;
        }

        void setScrollAdjusted(boolean scroll) {
            scrollAdjusted = scroll;
        }

        @Override
        public void markNeedsUpdate() {
            QuotesTableRow.logMessage("OnResume->IntQuotesAdapter.setSubscribed:" + quotesGroup);
            super.markNeedsUpdate();
        }

        @Override
        public void onSubscribe() {
            QuotesTableRow.logMessage(String.format("IntQuotesAdapter.subscribe: %s (prev subscribed=%s)", quotesGroup, subscribed));
            super.onSubscribe();
        }

        @Override
        protected void unsubscribeData(boolean b) {
            QuotesTableRow.logMessage(String.format("IntQuotesAdapter.unsubscribeData: %s, prev subscribed=%s", quotesGroup, subscribed));
            super.unsubscribeData(b);
        }

        @Override
        public void reloadCurrentPage() {
            QuotesTableRow.logMessage("IntQuotesAdapter.reloadCurrentPage:" + quotesGroup);
            super.reloadCurrentPage();
        }

        @Override
        public void restoreScrollState(final RecyclerView recycler) {
            super.restoreScrollState(recycler);
            // Posted so it runs after the current work on the handler's thread; the fragment may
            // no longer be resumed by then, which is checked first.
            QuotesFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (QuotesFragment.this.isResumed()) {
                        // Acts only for an empty page whose recycler shows more than one child,
                        // only once until the flag is cleared, and never in multi-window mode.
                        if (getQuotePage().getRows().isEmpty() && recycler.getChildCount() > 1) {
                            if (recycler.getChildAt(1) != null) {
                                if (!scrollAdjusted && !ViewUtils.isInMultiWindow(QuotesFragment.this.getContext())) {
                                    scrollAdjusted = true;
                                    PageSwiper.PageHolder currentPage = QuotesFragment.this.getPageSwiper().getCurrentPageHolder();
                                    if (currentPage != null) {
                                        RecyclerView pageRecycler = currentPage.getRecycler();
                                        // Scrolls by half the visible height; for example, a
                                        // 1200-pixel recycler moves by 600 pixels.
                                        int scrollByY = pageRecycler.getHeight() / 2;
                                        pageRecycler.smoothScrollBy(0, scrollByY);
                                    }
                                }
                            } else {
                                LogUtils.logFailure("no ADD contract row found to adjust for page " + getQuotePage());
                            }
                        }
                    } else {
                        LogUtils.logVerbose("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        @Override
        public void onViewInflated(View container) {
            TextView emptyHintView = (TextView) container.findViewById(R.id.FAKE_ROW_LOADING);

            // Children 1, 2 and 3 of the container are taken as the add-contract hint, the empty
            // add view and the header; the container must be a ViewGroup for these casts.
            View addContractHintView = ((ViewGroup)container).getChildAt(1);
            View emptyAddView = ((ViewGroup)container).getChildAt(2);
            View headerView = ((ViewGroup)container).getChildAt(3);

            if (TradingControl.isLoginPending()) {
                LogUtils.logMessage("Quotes row inflate fake views container:" + container + " add:" + addContractHintView + " empty:" + emptyAddView);
            }

            // Nothing changes unless all four views were found.
            if (emptyHintView != null && addContractHintView != null && emptyAddView != null && headerView != null) {
                if(!quotesGroup.hasLabel()) {
                    if(hasWatchlistRows()) {
                        // Quotes that pass quoteFilter exist, so only the add-contract hint is
                        // shown. On tablets, where the quick trade button appears, the hint gets a
                        // bottom margin and minimum height from floating button dimensions; on
                        // phones both are 0.
                        addContractHintView.setVisibility(View.VISIBLE);
                        emptyAddView.setVisibility(View.GONE);
                        emptyHintView.setVisibility(View.GONE);
                        ((ViewGroup.MarginLayoutParams)addContractHintView.getLayoutParams()).bottomMargin
                            = ViewUtils.isTablet() ? ResourceLookup.getDimensionPixels(R.dimen.design_fab_size_normal) : 0;
                        addContractHintView.setMinimumHeight(ViewUtils.isTablet() ? ResourceLookup.getDimensionPixels(R.dimen.fab_margin_bottom) : 0);

                    } else {
                        // while quotes cannot be added yet the loading hint is shown instead of the empty view
                        boolean addWatchlistRowsAvailable = !QuotesFragment.this.quotesModel.canAddQuoteNow();
                        addContractHintView.setVisibility(View.GONE);
                        emptyAddView.setVisibility(addWatchlistRowsAvailable ? View.GONE : View.VISIBLE);
                        emptyHintView.setVisibility(addWatchlistRowsAvailable ? View.VISIBLE : View.GONE);
                    }
                    // On an unlabelled page the header stays hidden in both branches.
                    headerView.setVisibility(View.GONE);
                } else {
                    // On a labelled page the header is shown, and the loading hint only while
                    // quotes cannot be added and the page has no rows.
                    addContractHintView.setVisibility(View.GONE);
                    emptyAddView.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    boolean showLoading = !QuotesFragment.this.quotesModel.canAddQuoteNow() && quotesGroup.getRows().isEmpty();
                    emptyHintView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                }
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("Quotes row inflated fake views container:" + container + " add:" + addContractHintView + " empty:" + emptyAddView);
                }
            }
        }

        @Override
        protected int computeInset() {
            // Narrows the superclass inset by 2 dp in pixels; for example, 6 pixels at density 3.
            return (int) (super.computeInset() - 2.0F * DisplayUtils.getScreenDensity());
        }

        private boolean hasWatchlistRows() {
            // Uses the same check that getQuotes applies when the page is loaded.
            return !ViewUtils.filter(quotesGroup.getRows(), quoteFilter).isEmpty();
        }
    }
}
