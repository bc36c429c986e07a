/*
 * Keeps the news headline rows sorted newest first and pages in older headlines on request, for
 * the list that NewsListLogic drives. It plugs a NewsStorage into the AbstractOrdersLogic update
 * cycle. A load-more row is added to the row list only while the storage reports more data.
 * loadMore asks the storage for headlines older than the last real row, and sets the load-more row
 * to in progress until updateItems marks it finished. Around each update, the first visible row
 * and its pixel offset are saved and restored, so the user's place survives rows being inserted.
 */
package atws.shared.news;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.BaseDataRecord;
import app.ElementComparator;
import app.Filter;
import app.LogUtils;
import app.DateUtils;
import app.ObjectVector;
import app.SnapshotCache;
import app.orders.AbstractOrdersLogic;
import app.orders.OrdersHost;
import app.rows.Row;
import app.rows.RowList;
import app.rows.RowModel;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableView;

import news.NewsDataRecord;
import news.NewsStorage;

import java.util.Calendar;
import java.util.Date;

public class NewsLoadMoreProvider extends AbstractOrdersLogic {
    /**
     * loadMoreRow is shared across updates, and its load state is what the list and scroll
     * listeners check. anchorRow and anchorTop hold the scroll position saved before an update.
     */
    private String loadMoreText;
    private final NewsRow loadMoreRow;
    private final NewsTablePresenter newsModel;
    private final NewsStorage storage;
    private NewsRow anchorRow;
    private int anchorTop;
    /**
     * A single comparator is shared by every instance. Its Calendar is used for all parsing.
     */
    private static final ElementComparator DATE_COMPARATOR = new DateComparator();

    public NewsLoadMoreProvider(NewsTablePresenter newstablemodel, OrdersHost ordershost) {
        super(newstablemodel, ordershost, LogUtils.isEmpty(newstablemodel.getHostTitle()));
        loadMoreText = ResourceLookup.getString(AppResources.StringRes.LOAD_MORE);
        // The load-more row wraps an empty record. It shows, and is identified by, the localized
        // "load more" text.
        loadMoreRow = new NewsRow(new NewsDataRecord(null)) {
            @Override
            public CharSequence getDisplayText() {
                return getLoadMoreText();
            }

            public String getLoadMoreText() {
                return loadMoreText;
            }

            // The fixed time gives the load-more row a real receipt time, so DateComparator orders
            // it by that time rather than as a row with no time.
            @Override
            public String getCategory() {
                return "19800101-00:00:00";
            }

            @Override
            public String getNewsId() {
                return getLoadMoreText();
            }

            @Override
            public boolean isLoadMore() {
                return true;
            }
        };
        // The storage is keyed by the presenter's host title and subtitle. An empty title also
        // sets the flag passed to the base constructor.
        storage = getScheduler().createStorage(newstablemodel.getHostTitle(), newstablemodel.getHostSubtitle());
        newsModel = newstablemodel;
    }

    @Override
    protected ElementComparator createComparator(RowList rowlist) {
        return DATE_COMPARATOR;
    }

    @Override
    protected SnapshotCache getCollection() {
        return storage;
    }

    @Override
    protected boolean isItemChanged(BaseDataRecord basedatarecord, Row row) {
        return false;
    }

    /**
     * The load-more row goes into the list only while the storage has more data. finishItems takes
     * it out again.
     */
    @Override
    protected void prepareItems(RowList rowlist) {
        if (storage.isMoreAvailable()) {
            rowlist.add(loadMoreRow);
        }
    }

    @Override
    protected void finishItems(RowList rowlist) {
        rowlist.remove(loadMoreRow);
    }

    /**
     * Requests headlines older than the last real row. If the storage has no more data, the
     * request is logged and dropped.
     */
    public void loadMore() {
        LogUtils.logValue("News loadMore", true);
        if (storage.isMoreAvailable()) {
            // Load-more rows and selected rows are skipped, so the anchor for the request is the
            // oldest unselected headline.
            NewsRow newsrow = findLastNonLoadMoreRow();
            String date = null;
            String orderId;
            if (newsrow == null) {
                orderId = null;
            } else {
                orderId = newsrow.getNewsId();
            }
            if (newsrow != null) {
                date = newsrow.getDate();
            }

            // With no anchor row, the request is only sent when the list holds exactly one row. In
            // that case it goes out with a null id and date; any other size is logged as a
            // failure.
            if (newsrow == null && newsModel.getRowList().size() != 1) {
                LogUtils.logFailure("LoadMore failed, no last news row found");
            } else {
                // The request is marked in progress at once. This makes the click, scroll and
                // overscroll handlers ignore repeat requests until updateItems resets the state.
                storage.subscribe(getChangeListener(), orderId, date, true);
                setLoadMoreState(true);
            }
        } else {
            LogUtils.logFailure("loadMore failed - NewsStorage doesn't contain 'LoadMore' flag.");
        }
    }

    /**
     * Only pauses when the load-more row is in the list. The false flag routes finishUpdate to the
     * base class.
     */
    public void onPause() {
        if (storage.isMoreAvailable()) {
            loadMoreRow.setLoadState(NewsRow.RowLoadState.IN_PAUSE);
            finishUpdate(false);
        }
    }

    /**
     * Returns null when no more data is available. NewsListLogic's overscroll handler then does
     * nothing.
     */
    public NewsRow getLoadMoreRow() {
        return storage.isMoreAvailable() ? loadMoreRow : null;
    }

    /** The row that pages in more news, while storage has more. */
    public NewsRow getActiveRow() {
        return getLoadMoreRow();
    }

    /** Asks for the next page. */
    public void activate() {
        loadMore();
    }

    /** Pauses a pending page while the user drags. */
    public void deactivate() {
        onPause();
    }

    /** Stops the storage updates and forgets the scroll anchor. */
    public void release() {
        if (storage != null) {
            storage.unsubscribe();
        }
        anchorRow = null;
    }

    /**
     * Walks a copy of the row list from the end, so the newest-first order gives the oldest
     * qualifying headline.
     */
    private NewsRow findLastNonLoadMoreRow() {
        RowList rowlist = new RowList();
        rowlist.addAll(newsModel.getRowList());

        for (int i = rowlist.size() - 1; i >= 0; i--) {
            NewsRow newsrow = (NewsRow) rowlist.get(i);
            if (!newsrow.isLoadMore() && !newsrow.isSelected()) {
                return newsrow;
            }
        }
        return null;
    }

    private void setLoadMoreState(boolean flag) {
        RowList rowlist = new RowList();
        rowlist.addAll(newsModel.getRowList());

        loadMoreRow.setLoadState(flag ? NewsRow.RowLoadState.IN_PROGRESS : NewsRow.RowLoadState.FINISHED);
        // Fires an update for the whole row count, so the load-more row is redrawn with its new
        // state.
        newsModel.fireEvent(RowModel.EVENT_UPDATE, newsModel.getRowCount());
    }

    /**
     * Each subscribe or unsubscribe first posts a reset of the presenter's rows through
     * refreshLoadMore, then starts or stops the storage updates.
     */
    @Override
    public void subscribe() {
        super.subscribe();
        refreshLoadMore();
        if (storage == null) {
            LogUtils.logFailure("News subscribeData failed:storage is null.");
        } else {
            storage.subscribe(getChangeListener());
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        refreshLoadMore();
        if (storage == null) {
            LogUtils.logFailure("News un-subscribeData failed:storage is null.");
        } else {
            storage.unsubscribe();
        }
    }

    public void refreshLoadMore() {
        host.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the host's posted thread. It re-sets the current subtitle and empties
                // the rows, so the next update rebuilds them.
                getDataSource().setSubtitle(getDataSource().getSubtitle());
                getDataSource().clearRows();
            }
        });
    }

    /**
     * Finds a row by news id, using a null-safe comparison.
     */
    @Override
    protected int indexOf(final Object orderId) {
        return getDataSource().getRowList().indexWhere(new Filter() {
            @Override
            public boolean accept(Object obj) {
                NewsRow newsrow = (NewsRow) obj;
                return LogUtils.equalsSafe(newsrow.getNewsId(), orderId);
            }
        });
    }

    @Override
    public void updateItems(ObjectVector objectvector, boolean flag) {
        // The anchor is taken before the new items change the rows. The load-more state drops back
        // to finished, because the requested page has arrived.
        saveScrollAnchor();
        setLoadMoreState(false);
        super.updateItems(objectvector, flag);
    }

    /**
     * A true flag ends a page load: the presenter finishes loading and the saved scroll anchor is
     * applied. Any other case is left to the base class.
     */
    @Override
    protected void finishUpdate(boolean flag) {
        if (flag) {
            newsModel.finishLoad();
            restoreScrollAnchor();
        } else {
            super.finishUpdate(flag);
        }
    }

    /**
     * Records the first visible headline and its top offset. This only happens when the table
     * view's activity is a NewsListCallback with a list.
     */
    private void saveScrollAnchor() {
        anchorRow = null;
        TableView tableview = newsModel.getTableView();
        Activity activity = null;
        if (tableview != null) {
            activity = tableview.getActivity();
        }
        if (activity instanceof NewsListCallback) {
            RowList rowlist = getDataSource().getRowList();
            ListView listview = ((NewsListCallback) activity).getListView();
            if (listview != null) {
                int i = listview.getFirstVisiblePosition();
                // At position 0 nothing is saved, so the list stays at the top and new headlines
                // appear there.
                if (i > 0) {
                    anchorRow = i >= 0 && i < rowlist.size() ? (NewsRow) rowlist.get(i) : null;
                    // Child 0 is the view of the first visible position. Its top is negative when
                    // that row is partly scrolled off.
                    View view = anchorRow == null ? null : listview.getChildAt(0);
                    if (view != null) {
                        anchorTop = view.getTop();
                    }
                }
            }
        }
    }

    private void restoreScrollAnchor() {
        TableView tableview = newsModel.getTableView();
        Activity activity = null;
        if (tableview != null) {
            activity = tableview.getActivity();
        }
        if (activity instanceof NewsListCallback && anchorRow != null) {
            NewsListCallback connectionevent = (NewsListCallback) activity;
            ListView listview = connectionevent.getListView();
            if (listview != null) {
                // Puts the saved headline back at its old pixel offset, found again by id. For
                // example, a row saved at position 12 with top -30 that moved to index 20 is
                // placed at 20 with top -30.
                listview.setSelectionFromTop(indexOf(anchorRow.getNewsId()), anchorTop);
            }
        }
    }

    // Orders rows by receipt time, newest first; rows without a time go last.
    private static class DateComparator implements ElementComparator {
        private final Calendar calendar = Calendar.getInstance();

        @Override
        public int compare(Object obj1, Object obj2) {
            long time = 0L;
            NewsRow newsrow1 = (NewsRow) obj1;
            String s1 = newsrow1.getCategory();
            if (!LogUtils.isEmpty(s1)) {
                NewsRow newsrow2 = (NewsRow) obj2;
                String s2 = newsrow2.getCategory();
                if (LogUtils.isEmpty(s2)) {
                    return -1;
                }
                // A time that fails to parse is treated as 0, so that row sorts after every row
                // with a parsed time.
                Date date1 = null;
                try {
                    date1 = DateUtils.parseDate(s1, calendar);
                } catch (Exception e) {
                    /*no-op*/
                }
                Date date2 = null;
                try {
                    date2 = DateUtils.parseDate(s2, calendar);
                } catch (Exception e) {
                    /*no-op*/
                }
                long l1 = 0L;
                if (date1 != null) {
                    l1 = date1.getTime();
                }
                if (date2 != null) {
                    time = date2.getTime();
                }
                // A later time sorts first. For example, 2000 against 1000 returns -1, putting the
                // first row ahead; 1000 against 2000 returns 1.
                return l1 < time ? 1 : l1 != time ? -1 : 0;
            }
            // A row with no time sorts after a row that has one; two rows without a time are equal.
            return LogUtils.isEmpty(((NewsRow) obj2).getCategory()) ? 0 : 1;
        }
    }
}
