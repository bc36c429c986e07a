/*
 * Drives the news headline list: it installs the adapter and listeners, turns taps into detail
 * screens or dialogs, and pages in more headlines when the user reaches the bottom. The presenter
 * taken from the NewsHost holds the shared state: the selected row, the cached story details (set
 * through setColumnSort), and the saved scroll state. Taps and long presses update that selection.
 * Related-ticker and PDF actions reuse the cached details, or subscribe for them through the host.
 * Paging goes through the presenter's activate and deactivate. An XScroll overscroll listener
 * triggers paging when the callback provides one; otherwise ScrollListener watches the ListView.
 */
package atws.shared.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.LogUtils;
import app.ObjectVector;

import atws.shared.AppResources;
import atws.shared.chart.XScroll;
import atws.shared.persistent.NewsFileOpener;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.util.ViewUtils;

import contract.ComboContract;

import news.NewsFeed;
import news.NewsFeed.NewsDetailsBuilder;

public class NewsListLogic {

    /**
     * provider is the callback that supplies the list view, activity, contract and dialog display.
     * storage is its NewsHost, and model is the presenter that host owns.
     */
    private final NewsListCallback provider;
    private final NewsTablePresenter model;
    private final NewsHost storage;
    private NewsTableAdapter adapter;

    /**
     * Kept in a field so a tap on the load-more row can reset its bottom-reached state.
     */
    private final ScrollListener scrollListener = new ScrollListener();

    private final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterview, View view, int index, long l) {
            NewsRow row = (NewsRow) adapter.getItem(index);
            boolean consumed = false;
            // A long press on the already-selected row returns false. The press then falls through
            // to the context menu that the constructor registered on the list.
            if (row.isSelected()) {
                return consumed;
            }
            showRelatedTickers(row);
            consumed = true;
            return consumed;
        }
    };

    /**
     * A tap on the already-selected row does nothing. A tap on the load-more row requests a page.
     * A tap on any other row selects it and opens it.
     */
    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterview, View view, int index, long l) {
            NewsRow row = (NewsRow) adapter.getItem(index);
            if (row.isLoadMore()) {
                if (row.getLoadState().isInProgress()) {
                    return;
                }
                // Reset the scroll listener after the request so its leftover bottom-reached flag
                // cannot start a second request when scrolling stops.
                model.activate();
                scrollListener.reset();
            } else if (!row.isSelected()) {
                provider.bindRow(view, index);
                model.setSelectedRow(row);
                // Clearing the cached details means the next related-tickers or PDF action
                // subscribes again for the newly selected story.
                model.setColumnSort((NewsDetailsBuilder) null);
                String orderId = row.getNewsId();
                String contract = row.getSource();
                if (LogUtils.isEmpty(contract)) {
                    contract = row.getSource();
                }
                // Rows whose attributes carry the PDF flag (isUrgent) get the confirm dialog with
                // code 0x41, which createDialog maps to the PDF-reader action. All other rows open
                // the details screen.
                if (!row.isUrgent()) {
                    launchOrderIntent(orderId, contract);
                } else {
                    provider.showDialog(0x41);
                }
            }
        }
    };

    /**
     * The order matters. The adapter must be attached before the saved scroll state is posted for
     * restore and before the rows are refreshed. Scroll listening starts last.
     */
    public NewsListLogic(NewsListCallback connectionevent) {
        provider = connectionevent;
        storage = connectionevent.getNewsHost();
        model = storage.getNewsPresenter();
        ListView listView = connectionevent.getListView();
        Activity activity = connectionevent.getActivity();
        adapter = createAdapter(activity, model, connectionevent);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
        listView.setOnItemLongClickListener(longClickListener);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        activity.registerForContextMenu(listView);
        ViewUtils.attachTo(connectionevent.getActivity(), listView, adapter);
        restoreScrollPosition();
        adapter.refreshRows();
        startListenScroll();
    }

    public BoundTableAdapter getAdapter() {
        return adapter;
    }

    public NewsListCallback getProvider() {
        return provider;
    }

    /**
     * Only one paging trigger is installed: bottom overscroll when the callback has an XScroll, or
     * the ListView's scroll and touch listeners otherwise.
     */
    public void startListenScroll() {
        LogUtils.logRecord("NewsListViewLogic.startListenScroll provider=" + provider);
        if (provider.getXScroll() != null) {
            provider.getXScroll().setOnScrollListener(new OverscrollListener());
        } else {
            ListView listview = provider.getListView();
            listview.setOnScrollListener(scrollListener);
            listview.setOnTouchListener(scrollListener);
        }
    }

    /**
     * The adapter builds its own NewsTablePresenter on the same host through createModel, instead
     * of reusing the model field.
     */
    protected NewsTableAdapter createAdapter(Activity activity, NewsTablePresenter newstablepresenter, NewsListCallback connectionevent) {
        return new NewsTableAdapter(activity, newstablepresenter) {
            @Override
            protected ProxyTableModel createModel(BoundTableAdapter tableadapter) {
                return new NewsTablePresenter(storage);
            }
        };
    }

    /**
     * Stores the ListView's instance state in the presenter, so restoreScrollPosition can reapply
     * it after the screen is rebuilt.
     */
    public void saveState() {
        ListView listview = provider.getListView();
        if (storage != null && listview != null) {
            model.setScrollState(listview.onSaveInstanceState());
        }
    }

    public void restoreScrollPosition() {
        ListView listView = provider.getListView();
        if (listView != null) {
            // Posting delays the restore until the list has been laid out with the adapter that
            // the constructor just set.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    Parcelable parcelable = null;
                    if (storage != null) {
                        parcelable = model.getScrollState();
                    }
                    if (parcelable != null) {
                        provider.getListView().onRestoreInstanceState(parcelable);
                    }
                }
            });
        }
    }

    /**
     * The news id travels under the order-id key, together with the news source. The current
     * contract is added only when the callback has one.
     */
    private void launchOrderIntent(String orderId, String newsSource) {
        Intent intent = new Intent();
        intent.putExtra("atws.act.order.orderId", orderId);
        intent.putExtra("atws.news.source", newsSource);
        intent.putExtra("atws.activity.transparent", true);
        ComboContract contract = provider.getContract();
        if (contract != null) {
            intent.putExtra("atws.activity.conidExchange", contract.getFullName());
        }
        provider.openDetails(intent);
    }

    /**
     * For the related-tickers dialog code, swaps in a fresh adapter, so a reused dialog lists the
     * tickers of the story whose details are currently cached.
     */
    public void updateDialogAdapter(int code, Dialog dialog) {
        if (code == 0x42) {
            ListView listView = ((AlertDialog) dialog).getListView();
            listView.setAdapter(NewsDialogs.createTickersAdapter(getRelatedTickers(), provider.getActivity()));
        }
    }

    /**
     * Returns null when no details are cached. buildTickersList then yields an empty list.
     */
    protected ObjectVector getRelatedTickers() {
        NewsDetailsBuilder builder = model.getColumnSort();
        return builder == null ? null : new ObjectVector(builder.getTickers());
    }

    /**
     * Returns null for any unknown code. It also returns null for the PDF code when no row is
     * selected.
     */
    public Dialog createDialog(int code) {
        AlertDialog alertDialog = null;
        if (code == 0x42) {
            alertDialog = NewsDialogs.createRelatedTickersDialog(getRelatedTickers(), provider.getContract(), provider.getActivity());
        } else if (code == 0x41 && model.getSelectedRow() != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    openInPdfReader();
                }
            };
            alertDialog = NewsDialogs.createPdfReaderAction(provider.getActivity(), runnable);
        }
        return alertDialog;
    }

    /**
     * Opens the selected story's details as a PDF. If no details are cached, it first subscribes
     * by news id, caches the result, then opens it.
     */
    private void openInPdfReader() {
        NewsRow newsrow = model.getSelectedRow();
        if (newsrow == null) {
            LogUtils.logFailure("openInPdfReader failed: News Row is null");
            return;
        }
        NewsDetailsBuilder builder = model.getColumnSort();
        if (builder == null) {
            // The callback runs once the host has the details. Caching them lets later ticker or
            // PDF actions skip the subscription.
            storage.subscribeNews(newsrow.getNewsId(), new NewsBaseActivity.SubscriptionRunnable() {
                @Override
                public void run() {
                    NewsDetailsBuilder newsdetailsbuilder = getSubscription();
                    model.setColumnSort(newsdetailsbuilder);
                    NewsFileOpener.saveAndOpenNews(newsdetailsbuilder, provider.getActivity());
                }
            });
        } else {
            NewsFileOpener.saveAndOpenNews(builder, provider.getActivity());
        }
    }

    /**
     * Shows the tickers of the long-pressed story, fetching its details first when the cache is
     * empty or holds another story.
     */
    private void showRelatedTickers(NewsRow newsrow) {
        NewsRow newsrow1 = model.getSelectedRow();
        // The selection and cache are left alone when no row is selected yet, or when the pressed
        // row has the selected row's id (compared ignoring case). Only a switch away from a
        // different selected row resets them.
        if (newsrow != null && (newsrow1 == null || newsrow.getNewsId().equalsIgnoreCase(newsrow1.getNewsId()))) {
            ;
        } else {
            model.setSelectedRow(newsrow);
            model.setColumnSort((NewsFeed.NewsDetailsBuilder) null);
        }
        String orderId = newsrow.getNewsId();
        NewsDetailsBuilder builder = model.getColumnSort();
        // A cache built for another news id is treated as missing, so the details are fetched
        // again for this story.
        if (builder == null || !LogUtils.equalsIgnoreCaseSafe(builder.getNewsId(), orderId)) {
            storage.subscribeNews(orderId, new NewsBaseActivity.SubscriptionRunnable() {
                @Override
                public void run() {
                    NewsFeed.NewsDetailsBuilder detailsbuilder = getSubscription();
                    model.setColumnSort(detailsbuilder);
                    if (detailsbuilder.getTickers().size() > 0) {
                        provider.showDialog(getRelatedTickersDialogId());
                    } else {
                        Toast.makeText(provider.getActivity(), AppResources.StringRes.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (builder.getTickers().size() > 0) {
            provider.showDialog(getRelatedTickersDialogId());
        } else {
            Toast.makeText(provider.getActivity(), AppResources.StringRes.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Protected, so subclasses can use a different dialog id when showRelatedTickers calls
     * showDialog.
     */
    protected int getRelatedTickersDialogId() {
        return 0x42;
    }

    /**
     * Detects that the user has scrolled to an idle load-more row, then requests the next page
     * once the scroll settles or the finger lifts. reset clears its state after each request.
     */
    public class ScrollListener implements View.OnTouchListener, AbsListView.OnScrollListener {
        /**
         * idleCount counts the idle or fling states seen after the bottom was reached.
         * userScrolling records a finger drag seen after that point.
         */
        private int idleCount;
        private boolean bottomReached;
        private boolean userScrolling;

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            // State changes are ignored until onScroll has seen the load-more row at the bottom.
            if (bottomReached) {
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    idleCount++;
                    // A bare fling needs two settle states. For example, FLING sets idleCount to 1
                    // and nothing happens, then IDLE sets it to 2 and the page is requested. After
                    // a drag, the first settle state is enough.
                    if (userScrolling || idleCount == 2) {
                        onScrollEnd();
                    }
                } else if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // A drag that starts at the bottom pauses any pending page through deactivate,
                    // until the scroll ends.
                    userScrolling = true;
                    model.deactivate();
                }
            }
        }

        private void onScrollEnd() {
            reset();
            model.activate();
        }

        @Override
        public void onScroll(AbsListView absListView, int firstItemIndex, int visibleCount, int totalCount) {
            // The bottom is reached when the last visible position equals the item count. For
            // example, with first 20, visible 5 and total 25, the row at index 24 is checked.
            int lastIndex = firstItemIndex + visibleCount;
            if (totalCount > 0 && lastIndex == totalCount) {
                NewsRow newsrow = (NewsRow) absListView.getItemAtPosition(lastIndex - 1);
                // Only an idle load-more row arms the trigger. While a page is loading, the flag
                // stays as it was.
                if (newsrow.isLoadMore() && !newsrow.getLoadState().isInProgress()) {
                    bottomReached = true;
                }
            }
        }

        private void reset() {
            idleCount = 0;
            bottomReached = false;
            userScrolling = false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionevent) {
            if (motionevent.getAction() == MotionEvent.ACTION_UP) {
                if (userScrolling && bottomReached) {
                    onScrollEnd();
                }
            }
            // Returning false leaves the touch to the ListView, so scrolling and clicks still
            // work.
            return false;
        }
    }

    /**
     * Used instead of ScrollListener when the callback provides an XScroll. Only a bottom
     * overscroll is acted on.
     */
    private class OverscrollListener implements XScroll.OnScrollListener {
        @Override
        public void onOverScroll(XScroll.OverScrollState overscrollstate) {
            if (overscrollstate == XScroll.OverScrollState.BOTTOM_OVERSCROLLED) {
                LogUtils.logMessage("XScrollListener.onOverscroll() model=" + model);
                LogUtils.logMessage(" provider=" + provider);
                NewsRow newsrow = model.getActiveRow();
                LogUtils.logMessage(" loadMoreRow=" + newsrow);
                if (newsrow != null) {
                    NewsRow.RowLoadState rowloadstate = newsrow.getLoadState();
                    LogUtils.logMessage("  loadMoreState=" + rowloadstate);
                    // Overscrolling again while a page is loading does not send a second request.
                    if (!rowloadstate.isInProgress()) {
                        LogUtils.logValue("Requesting news via overscroll", true);
                        model.activate();
                    }
                }
            }
        }
    }
}
