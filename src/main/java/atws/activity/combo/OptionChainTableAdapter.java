/*
 * Drives a three-column option chain table: a call list on the left, a strike list in the middle
 * that acts as scroll master, and a put list on the right, all backed by one rows list filled from
 * the OptionChainPage. The constructor sizes the columns from the screen, builds the three
 * adapters, loads the rows and registers itself with the page. Adapters are attached and queued
 * actions run only from onReady, and until then refresh keeps just its latest action. When the
 * lists are scrolled, the side lists are realigned with the master, and after a 200 ms pause data
 * is requested for the visible strikes plus two on each side, in contiguous ranges. Taps on call
 * or put cells come back through onRowClicked, which adds a leg through the ActivityHost.
 */
package atws.activity.combo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.columns.ColumnCallback;
import atws.shared.columns.ColumnTouchListener;
import atws.shared.columns.Flag;
import atws.shared.columns.WebAppColumn;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SwipePageFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.HScroll;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.Predicate;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableItemRegistry;

import com.connection.util.DebugLog;

import contract.Right;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import optionchain.OptionChainLegData;

import pricing.MarketRecord;

public class OptionChainTableAdapter implements atws.shared.activity.optionchain.TouchHandler {

    /**
     * This is the percentage of the screen's narrow side that is given to the strike column.
     */
    private static final int strikeColumnWeight = ResourceLookup.getInteger(R.integer.strike_column_weight);
    /**
     * This holds the stamp of the latest scheduleScrollUpdate. A delayed request runs only while
     * its own stamp is still the latest.
     */
    private long lastRequestTime;
    /**
     * This is the measured height of the first row view in reloadRows. Every row view from both
     * adapter types is forced to this height, and scrollToExpiry divides by it.
     */
    private int rowHeight;
    /**
     * Theme colors keyed by attribute id, filled once by resolveColors. getAttrColor reads only
     * from this map.
     */
    private final HashMap<Integer, Integer> attrColors = new HashMap<>();
    /**
     * This is the one action queued by runWhenReady before onReady. A later call replaces an
     * earlier one.
     */
    private Runnable pendingAction;
    private boolean ready = false;
    private final atws.shared.activity.optionchain.OptionChainPage expiryProvider;
    private View container;
    /**
     * All three column adapters hold this same list, so reloadRows refills it in place with clear
     * and addAll instead of assigning a new list.
     */
    private ArrayList<OptionChainRow> rows;
    private atws.shared.activity.optionchain.ActivityHost tableController;
    /**
     * Index 0 is the call list, 1 is the strike list (scrollMaster) and 2 is the put list. The
     * adapters and syncFlags use the same indexes.
     */
    private final ArrayList<ListView> listViews;
    private final ArrayList<atws.shared.ui.table.BaseTableAdapter> adapters;
    private final ListView scrollMaster;
    /**
     * Each flag is set while its list is idle. The lists are realigned only when all three flags
     * are set.
     */
    private final boolean[] syncFlags;

    private static final String ivLabel = ResourceLookup.getString(R.string.IV);
    public static DebugLog animationTimer = new DebugLog();
    private final TextView ivLastText;

    public OptionChainTableAdapter(atws.shared.activity.optionchain.ActivityHost tableController,
        atws.shared.activity.optionchain.OptionChainPage expiryProvider,
        ListView leftTableView, final ListView scrollMaster, ListView rightTableView,
        final SwipePageFlipper pageFlipper, SyncEventRelativeLayout topLayout) {
        // This registers the table as the layout's sync handler, and fromLayout later reads it
        // back.
        topLayout.setSyncHandler(this);
        // This fills attrColors, which the anonymous OptionChainContext below serves through
        // getAttrColor.
        resolveColors(tableController.getActivity());
        container = topLayout;
        ivLastText = (TextView) topLayout.findViewById(R.id.header_ivLast);
        rows = new ArrayList<>();
        final atws.shared.activity.combo.OptionChainContext attrColorResolver = new atws.shared.activity.combo.OptionChainContext() {
            @Override public int getColor(int attr) {
                return getAttrColor(attr);
            }
        };
        DisplayMetrics displayMetrics = ViewUtils.getDisplayMetrics(tableController.getActivity());
        // For example, on a 1080 x 1920 screen with a weight of 30, strikeWidth is 1080 * 30 / 100
        // = 324. If the screen width is 1920, each side column gets (1920 - 324) / 2 = 798 pixels.
        int narrowSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        final int strikeWidth = narrowSide * strikeColumnWeight / 100;
        // The strike width is set on the strike list's parent, not on the list itself.
        ViewGroup.LayoutParams strikeContainerUnwrapLp = ((View) scrollMaster.getParent()).getLayoutParams();
        strikeContainerUnwrapLp.width = strikeWidth;
        final int wideSide = ViewUtils.getScreenWidth(tableController.getActivity());
        final int sideWidth = (wideSide - strikeWidth) / 2;

        // The left adapter gets isCall true and the right adapter gets false. All three adapters
        // share rows and the color resolver.
        final ChainColumnAdapter leftAdapter = new ChainColumnAdapter(tableController.getActivity(), R.layout.option_chain_cell_container, true, this, rows, attrColorResolver, sideWidth);
        final StrikeColumnAdapter centerAdapter = new StrikeColumnAdapter(tableController.getActivity(), R.layout.option_chain_cell_container, rows, attrColorResolver, strikeWidth);
        final ChainColumnAdapter rightAdapter = new ChainColumnAdapter(tableController.getActivity(), R.layout.option_chain_cell_container, false, this, rows, attrColorResolver, sideWidth);

        this.tableController = tableController;
        this.expiryProvider = expiryProvider;
        this.scrollMaster = scrollMaster;

        listViews = new ArrayList<>();
        listViews.add(leftTableView);
        listViews.add(scrollMaster);
        listViews.add(rightTableView);
        adapters = new ArrayList<>();
        adapters.add(leftAdapter);
        adapters.add(centerAdapter);
        adapters.add(rightAdapter);

        syncFlags = new boolean[] {false, false, false};

        // Only the side lists get a SyncScrollListener here. The master gets its
        // ExpiryScrollListener in startScrollListening.
        leftTableView.setOnScrollListener(new SyncScrollListener());
        rightTableView.setOnScrollListener(new SyncScrollListener());

        // This must come after adapters and listViews are filled, because reloadRows builds and
        // measures a row view from adapters.get(0).
        reloadRows();
        // This makes the table the page's view, which scrollToExpiry and ExpiryScrollListener
        // fetch back through getView.
        this.expiryProvider.setView(this);

        HScroll leftScroll = (HScroll) topLayout.findViewById(R.id.left_scroll);
        // On the call side's header scroll, a swipe that is not a right movement shows the
        // previous page. On the put side's header scroll, only a right movement shows the next
        // page.
        leftScroll.setHScrollListener(new HScroll.SwipeListener() {
            @Override
            public void onSwipe(boolean isRightMovement) {
                if (!isRightMovement) {
                    pageFlipper.showPrevious2();
                }
            }
        });

        HScroll rightScroll = (HScroll) topLayout.findViewById(R.id.right_scroll);
        rightScroll.setHScrollListener(new HScroll.SwipeListener() {
            @Override
            public void onSwipe(boolean isRightMovement) {
                if (isRightMovement) {
                    pageFlipper.showNext2();
                }
            }
        });
    }

    public View getContainer() {
        return container;
    }

    private OptionChainRow getLastRow() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /**
     * The cast assumes that the layout's sync handler was set by this class's constructor.
     */
    static OptionChainTableAdapter fromLayout(SyncEventRelativeLayout topLayout) {
        return topLayout == null ? null : (OptionChainTableAdapter) topLayout.getSyncHandler();
    }

    /**
     * Attaches the adapters and runs the pending action once the layout is ready.
     */
    public void onReady() {
        // An adapter is attached only to a list that has none, so repeated calls keep the existing
        // adapters.
        for (int i = 0; i < 3; i++) {
            final ListView listView = listViews.get(i);
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapters.get(i));
            }
        }
        // ready is set before the pending action runs, so any runWhenReady call made inside that
        // action runs at once instead of being queued.
        ready = true;
        Runnable runnable = pendingAction;
        pendingAction = null;
        if (runnable != null) {
            runnable.run();
        }
        // The adapters are notified after the pending action, so they show the rows that action
        // reloaded.
        notifyAdapters();
        PerfTracer.log("animationEnded");
    }

    /**
     * Before onReady only the latest action is kept. After onReady the action runs at once and any
     * queued one is dropped.
     */
    private void runWhenReady(Runnable runnable) {
        if (ready) {
            pendingAction = null;
            runnable.run();
        } else {
            pendingAction = runnable;
        }
    }

    private void resolveColors(Context context) {
        // One TypedValue is reused for every lookup, because resolveColor copies its data into the
        // map straight after each lookup.
        TypedValue value = new TypedValue();

        resolveColor(context, value, R.attr.buy_blue_5);
        resolveColor(context, value, R.attr.negative_red_5);

        resolveColor(context, value, R.attr.buy_sell_color);
        resolveColor(context, value, R.attr.primary_text);
        resolveColor(context, value, R.attr.secondary_text);
        resolveColor(context, value, R.attr.buy_blue_100);
        resolveColor(context, value, R.attr.buy_blue_25);
        resolveColor(context, value, R.attr.negative_red_100);
        resolveColor(context, value, R.attr.negative_red_25);
        resolveColor(context, value, R.attr.combo_builder_negative_button_color);
        resolveColor(context, value, R.attr.table_header_bg);
        resolveColor(context, value, R.attr.in_the_money);
    }

    private void resolveColor(Context context, TypedValue value, int attr) {
        // With resolveRefs set to true, theme references are followed, so value.data holds the
        // final resolved value.
        context.getTheme().resolveAttribute(attr, value, true);
        attrColors.put(attr, value.data);
    }

    /**
     * A list's scroll state change lands here, with wait true when that list went idle. Once all
     * three lists are idle, the flags are cleared and every list, the master included, is moved to
     * the master's first visible position and top offset. For example, if the master shows row 12
     * with its first child at top -30, all three lists are set to row 12 at offset -30.
     */
    private void syncScroll(AbsListView listView, boolean wait) {
        int syncFlagIndex = listViews.indexOf(listView);
        if (syncFlagIndex != -1) {
            syncFlags[syncFlagIndex] = wait;
        }
        if (syncFlags[0] && syncFlags[1] && syncFlags[2]) {
            syncFlags[0] = syncFlags[1] = syncFlags[2] = false;
            for (ListView masterTable : listViews) {
                int top = scrollMaster.getChildAt(0).getTop();
                masterTable.setSelectionFromTop(scrollMaster.getFirstVisiblePosition(), top);
            }
        }
    }

    @Override
    public void startScrollListening() {
        // This replaces the side listeners set by the constructor with new ones and gives the
        // master an ExpiryScrollListener. stopScrollListening removes all three.
        ExpiryScrollListener expiryScrollListener = new ExpiryScrollListener(expiryProvider);
        scrollMaster.setOnScrollListener(expiryScrollListener);
        listViews.get(0).setOnScrollListener(new SyncScrollListener());
        listViews.get(2).setOnScrollListener(new SyncScrollListener());
    }

    @Override
    public void stopScrollListening() {
        for (ListView listView : listViews) {
            listView.setOnScrollListener(null);
        }
    }


    @Override
    public String toString() {
        return "OptionChainTableAdapterTab[m_expiry=" + expiryProvider.getExpiry() + ']';
    }

    /**
     * A trailing row with a strike is treated as disposable and dropped. A trailing row without a
     * strike is appended again after the new rows.
     */
    private void reloadRows() {
        OptionChainRow oldLastRow = null;
        if (!rows.isEmpty()) {
            oldLastRow = getLastRow();
            if (!oldLastRow.isStrikeEmpty()) {
                oldLastRow = null;
            }
        }
        rows.clear();
        List<OptionChainRow> newRows = expiryProvider.getRows();
        rows.addAll(newRows);
        if (null != oldLastRow) {
            rows.add(oldLastRow);
        }
        // The first row view is built and measured with unspecified constraints to get rowHeight.
        // With no rows, rowHeight keeps its previous value.
        if (!rows.isEmpty()) {
            View view = adapters.get(0).getView(0, null, listViews.get(0));
            view.measure(0, 0);
            rowHeight = view.getMeasuredHeight();
        }
    }

    void scrollToExpiry() {
        if (rows.size() > 0) {
            // The page's selected row comes first. When it is -1, the row whose strike text equals
            // the page title is used instead.
            int row = expiryProvider.getSelectedRow();

            if (row == -1) {
                String title = expiryProvider.getTitle();
                if (LogUtils.isNotEmpty(title)) {
                    row = findRowIndex(title);
                }
            }

            atws.shared.activity.optionchain.TouchHandler touchHandler = expiryProvider.getView();
            if (touchHandler != null) {
                touchHandler.startScrollListening();
            } else {
                LogUtils.logVerbose("NO UI - can not startScrollListening on " + expiryProvider);
            }

            // Each list is positioned to put the row about mid-view. For example, row 40 in a
            // 600-pixel list with 60-pixel rows selects 40 - (600 / 60) / 2 = 35. The data request
            // is then posted to the master's queue, so it runs after the current message. When no
            // row is found, the lists stay where they are and the request is scheduled directly.
            if (row != -1) {
                for (ListView tab : listViews) {
                    tab.setSelectionFromTop(row - (tab.getHeight() / rowHeight) / 2, 0);
                }
                scrollMaster.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleScrollUpdate();
                    }
                });
            } else {
                scheduleScrollUpdate();
            }
        }
    }

    /**
     * Strike text is matched through LogUtils.isEqual. The method returns the first match, or -1.
     */
    private int findRowIndex(final String strike) {
        return findRow(new Predicate<OptionChainRow>() {
            @Override
            public boolean accept(OptionChainRow row) {
                return LogUtils.isEqual(strike, row.getStrike());
            }
        });
    }

    @Override
    public void refresh() {
        // Reload, repaint and scroll run as one action, which is deferred until onReady when the
        // table is not ready.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                reloadRows();
                notifyChange();
                scrollToExpiry();
            }
        });
    }

    @Override
    public void scheduleScrollUpdate() {
        if (!rows.isEmpty()) {
            // Each call stamps lastRequestTime and posts a check 200 ms later. Only a runnable
            // whose stamp is still the latest calls requestVisibleRows, so a burst of scroll
            // events gives one request after scrolling pauses.
            final long requestTime = lastRequestTime = System.currentTimeMillis();
            scrollMaster.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean cancelled = lastRequestTime != requestTime;
                    if (!cancelled) {
                        requestVisibleRows();
                    }
                }
            }, 200);
        }
    }

    /** The page came to rest after a swipe: the rows now shown are requested. */
    public void onSwipeAnimationEnded() {
        scheduleScrollUpdate();
    }

    /**
     * Every row returns to NOT_REQUESTED, including RECEIVED rows, so the next requestVisibleRows
     * asks for all of them again.
     */
    public void resetRequests() {
        for (OptionChainRow row : rows) {
            row.setRequestState(OptionChainRow.RequestState.NOT_REQUESTED);
        }
    }

    @Override
    public void cancelPendingRequests() {
        for (OptionChainRow row : rows) {
            // Unlike resetRequests, RECEIVED rows are kept, and every other row returns to
            // NOT_REQUESTED.
            if (row.getRequestState() != OptionChainRow.RequestState.RECEIVED) {
                row.setRequestState(OptionChainRow.RequestState.NOT_REQUESTED);
            }
        }
    }

    /**
     * The master's visible window is widened by two rows on each side and clamped to the adapter's
     * count. The loop walks this window, collecting runs of NOT_REQUESTED rows, marking each as
     * REQUESTED and sending each run as one range. A run ends at a row in any other state or at
     * the end of the window. For example, if rows 5 to 10 are visible, rows 3 to 12 are scanned.
     * If rows 3-6 and 9-12 are NOT_REQUESTED and 7-8 are not, two ranges are sent. Nothing happens
     * when the master has no items.
     */
    private void requestVisibleRows() {
        int firstVisiblePosition = scrollMaster.getFirstVisiblePosition();
        int lastVisiblePosition = scrollMaster.getLastVisiblePosition();
        int count = scrollMaster.getCount();
        if (count != 0) {
            firstVisiblePosition -= 2;
            if (firstVisiblePosition < 0) {
                firstVisiblePosition = 0;
            }
            count = scrollMaster.getAdapter().getCount();
            lastVisiblePosition += 2;
            if (lastVisiblePosition >= count) {
                lastVisiblePosition = count - 1;
            }
            int rowsSize = rows.size();
            int startIndex = -1;
            int endIndex = -1;
            // The i < rowsSize check stops the loop at the end of the shared list even when the
            // adapter's count is larger.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition && i < rowsSize; i++) {
                OptionChainRow row = rows.get(i);
                OptionChainRow.RequestState state = row.getRequestState();
                if (state == OptionChainRow.RequestState.NOT_REQUESTED) {
                    if (startIndex == -1) {
                        startIndex = i;
                    }
                    row.setRequestState(OptionChainRow.RequestState.REQUESTED);
                    endIndex = i;
                } else if (startIndex != -1) {
                    requestRange(startIndex, endIndex);
                    startIndex = -1;
                    endIndex = -1;
                }
            }
            if (startIndex != -1) {
                requestRange(startIndex, endIndex);
            }
        }
    }

    /**
     * The request text is either the single strike or the first and last strikes joined by a
     * hyphen, such as "100-110". It is sent to the host as a one-element list for this page.
     */
    private void requestRange(int startIndex, int endIndex) {
        OptionChainRow startRow = rows.get(startIndex);
        String text;
        if (startIndex == endIndex) {
            text = startRow.getStrike();
        } else {
            OptionChainRow endRow = rows.get(endIndex);
            text = startRow.getStrike() + '-' + endRow.getStrike();
        }
        List<String> list = new ArrayList<>();
        list.add(text);
        tableController.requestStrikes(expiryProvider, list);
    }

    /**
     * row indexes the shared rows list. A leg is added only when this side's leg conid is not
     * empty; otherwise a short toast is shown. All adapters are redrawn only when addLeg returns
     * true. tapped is true only for taps from bid price/size web columns.
     */
    public void onRowClicked(int row, boolean isCall, boolean tapped) {
        OptionChainRow tableRow = rows.get(row);
        OptionChainLegData legData = tableRow.getData(isCall);
        String legConid = legData.getLegConid();
        if (LogUtils.isNotEmpty(legConid)) {
            Right right = Right.fromCallFlag(isCall);
            String expiry = expiryProvider.getExpiry();
            if (tableController.addLeg(legData, right, expiry, tapped)) {
                notifyAdapters();
            }
        } else {
            Context context = container.getContext();
            if (context != null) {
                Toast.makeText(context, R.string.WAIT_FOR_CONTRACTS, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void release() {
    }

    /**
     * This method found a row which satisfying given predicate methods.
     *
     * @return index of found row or -1.
     */
    public int findRow(Predicate<OptionChainRow> predicate) {
        for (int i = 0; i < rows.size(); i++) {
            OptionChainRow row = rows.get(i);
            if (predicate.accept(row)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void notifyAdapters() {
        // Adapters are notified only once the table is ready, since they are attached to the lists
        // in onReady. The trace line is logged either way.
        for (atws.shared.ui.table.BaseTableAdapter a : adapters) {
            if (ready) {
                a.notifyDataSetChanged();
            }
        }
        PerfTracer.log("notifyDataSetChanged");
    }

    public void notifyChange() {
        // This works like notifyAdapters but goes through each adapter's notifyPaced.
        for (atws.shared.ui.table.BaseTableAdapter adapter : adapters) {
            if (ready) {
                adapter.notifyPaced();
            }
        }
        PerfTracer.log("notifyChange");
    }

    @Override
    public void clearAdapters() {
        // This rebinds each adapter's header. StrikeColumnAdapter's refreshColumn does nothing.
        for (atws.shared.ui.table.BaseTableAdapter a : adapters) {
            a.refreshColumn();
        }
    }

    @Override
    public void ensureReady() {
        // This runs onReady at most once from here, which attaches the adapters and runs any
        // pending action.
        if (!ready) {
            onReady();
        }
    }

    @Override
    public void onDataUpdated(final MarketRecord rsp) {
        Activity uiActivity = tableController.getActivity();

        // Nothing happens when the host has no activity. Otherwise the text change is posted to
        // the UI thread, since Android views may only be changed there.
        if (null != uiActivity) {
            uiActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = rsp.getCouponRate();
                    // A null value clears the header text. Otherwise the header reads as the IV
                    // label, a colon, a space and the value.
                    if (text != null) {
                        text = ivLabel + ':' + ' ' + text;
                        ivLastText.setText(text);
                    } else {
                        ivLastText.setText("");
                    }
                }
            });
        }
    }

    /**
     * Returns the theme color resolved for the attribute. It unboxes the value, so it fails for an
     * attribute not resolved in resolveColors.
     */
    public int getAttrColor(int attr) {
        return attrColors.get(attr);
    }

    /**
     * This reports only whether a side list is idle to syncScroll. The scroll positions passed to
     * onScroll are ignored.
     */
    private final class SyncScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            syncScroll(listView, scrollState == SCROLL_STATE_IDLE);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * This listener is attached only to the master list. Each scroll stores the first visible row
     * as the page's selected row, which scrollToExpiry reads later, and schedules a debounced data
     * request. Scroll state changes also schedule a request and take part in the three-list sync.
     */
    private final class ExpiryScrollListener implements AbsListView.OnScrollListener {
        private final atws.shared.activity.optionchain.OptionChainPage provider;

        private ExpiryScrollListener(atws.shared.activity.optionchain.OptionChainPage provider) {
            this.provider = provider;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            atws.shared.activity.optionchain.TouchHandler eventHandler = provider.getView();
            if (eventHandler != null) {
                eventHandler.scheduleScrollUpdate();
            }
            syncScroll(view, scrollState == SCROLL_STATE_IDLE);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
            provider.setSelectedRow(firstVisibleItem);
            atws.shared.activity.optionchain.TouchHandler eventHandler = provider.getView();
            if (eventHandler != null) {
                eventHandler.scheduleScrollUpdate();
            }
        }
    }

    private static ColumnLayout createColumnSpec() {
        // The list is raw so that the middle column can be added without matching the
        // ColumnLayout's type parameter.
        List list = new ArrayList<>();
        list.add(OptionChainMiddleColumn.createMiddleColumn());
        return new ColumnLayout<>(list);
    }

    /**
     * Adapter for the call or put list. OptionChainColumn cells come from createCell, and
     * ColumnCallback cells of other columns get the color resolver, the flag and a touch listener
     * that forwards taps to onRowClicked.
     */
    public class ChainColumnAdapter extends atws.shared.ui.table.BaseTableAdapter<OptionChainRow> {
        private final OptionChainTableAdapter table;
        private List<OptionChainRow> rows;
        private final boolean isCall;
        private final atws.shared.activity.combo.OptionChainContext attrColorResolver;
        private final int width;
        private final Flag flag;

        public ChainColumnAdapter(Activity context, int cellResId, boolean isCall, OptionChainTableAdapter table, List<OptionChainRow> rows,
            atws.shared.activity.combo.OptionChainContext attrColorResolver, int width) {
            super(context, cellResId, false, TableItemRegistry.optionChainLayout());
            this.table = table;
            this.rows = rows;
            this.isCall = isCall;
            this.attrColorResolver = attrColorResolver;
            this.width = width;
            // When the table definition is partitioned, column callbacks get a Flag enabled only
            // on the call side. Otherwise they get null.
            flag = getTableDefinition().isPartitioned() ?
                new Flag().setEnabled(isCall) : null;
        }

        @Override
        public void refreshColumn() {
            // The call side binds the left scroll header and the put side binds the right one.
            super.bindHeader(table.getContainer().findViewById(isCall ? R.id.left_scroll : R.id.right_scroll));
        }

        @Override
        protected int computeCellWidth(List<TableColumn<OptionChainRow>> columns, ViewGroup bindHeader) {
            // This returns the extra width per column that makes the columns fill this side. Each
            // column needs rowWidth * cellStyle / 100, where rowWidth is the table width minus
            // padding and each column's extra padding. The space left over from width minus
            // padding is split evenly. For example, take width 798, padding 18, table width 1920
            // and two columns of style 20: the required width is 2 * 380 = 760, and (780 - 760) /
            // 2 = 10 per column.
            int horizontalPadding = getHorizontalPadding(bindHeader);
            int tableWidth = getTableWidth(bindHeader.getContext());
            int rowWidth = tableWidth - horizontalPadding;

            int requestedTableWidth = width - horizontalPadding;
            for (TableColumn column : columns) {
                rowWidth -= column.getExtraPadding();
            }

            int requiredWidth = 0;
            int columnCount = 0;
            for (TableColumn<OptionChainRow> column : columns) {
                requiredWidth += rowWidth * column.getCellStyle() / 100;
                columnCount++;
            }

            return requestedTableWidth > requiredWidth ? (requestedTableWidth - requiredWidth) / columnCount : 0;
        }

        @Override
        protected void addFillerView(ViewGroup row, int rowWidth) {
            if (row == null) {
                return;
            }

            // When the row is no wider than this side's width minus padding, this appends a filler
            // 10 pixels high, as wide as the missing width plus getTrailingWidth, with a RIGHT_OF
            // rule. The layout params cast requires row to be a RelativeLayout.
            int childCount = row.getChildCount();
            int horizontalPadding = getHorizontalPadding(row);
            int failedTableWidth = width - horizontalPadding;
            if (rowWidth > failedTableWidth) {
                return;
            }
            int fillerWidth = failedTableWidth - rowWidth + getTrailingWidth();
            if (fillerWidth <= 0) {
                return;
            }
            View filler = new View(row.getContext());
            row.addView(filler);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) filler.getLayoutParams();
            lp.width = fillerWidth;
            lp.height = 10;
            lp.addRule(RelativeLayout.RIGHT_OF, childCount + R.id.alert_filter_text - 1 - 1);
        }

        /**
         * This returns the owning table only. It does not sort or notify.
         */
        public OptionChainTableAdapter sortAndNotify() {
            return table;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (PerfTracer.enabled) { animationTimer.markStart(); }
            View view = super.getView(position, convertView, parent);
            // Every row is set to rowHeight, so rows in the three lists have equal heights.
            view.getLayoutParams().height = rowHeight;
            if (PerfTracer.enabled) { animationTimer.markEnd(); }
            return view;
        }

        @Override protected CellHolder createCellHolder(TableColumn column, View view) {
            if (column instanceof OptionChainColumn) {
                OptionChainColumn oc = (OptionChainColumn) column;
                return oc.createCell(view, isCall, attrColorResolver);
            } else {
                CellHolder result = super.createCellHolder(column, view);
                if (result instanceof ColumnCallback) {
                    ColumnCallback columnCallback = (ColumnCallback) result;
                    columnCallback.setColorResolver(attrColorResolver);
                    columnCallback.onFlagChanged(flag);
                    // This cast assumes that any non-OptionChainColumn column whose cell is a
                    // ColumnCallback is a WebAppColumn.
                    final WebAppColumn webColumn = (WebAppColumn) column;
                    view.setOnTouchListener(new ColumnTouchListener() {
                        @Override protected void onItemTapped(ListView listView, int position) {
                            if (listView.getAdapter() instanceof ChainColumnAdapter) {
                                // Taps on a bid price/size column reach onRowClicked with tapped
                                // set to true.
                                boolean tapped = webColumn.isBidPriceSize();
                                table.onRowClicked(position, isCall, tapped);
                            }
                        }
                    });
                }
                return result;
            }
        }

        @Override
        protected List<OptionChainRow> getRows() {
            return rows;
        }
    }

    /**
     * Adapter for the middle strike list. Its width is fixed when it is built, it has no header to
     * rebind, and its cells come from OptionChainMiddleColumn.
     */
    public class StrikeColumnAdapter extends atws.shared.ui.table.BaseTableAdapter<OptionChainRow> {
        private final atws.shared.activity.combo.OptionChainContext resolver;
        private final int width;
        private List<OptionChainRow> rows;

        public StrikeColumnAdapter(Activity context, int cellResId, List<OptionChainRow> rows,
            atws.shared.activity.combo.OptionChainContext attrColorResolver, int width) {
            super(context, cellResId, false, createColumnSpec());
            this.rows = rows;
            this.resolver = attrColorResolver;
            this.width = width;
        }

        @Override
        public void refreshColumn() {
        }

        @Override
        protected int computeCellWidth(List<TableColumn<OptionChainRow>> columns,
            ViewGroup bindHeader) {
            int horizontalPadding = getHorizontalPadding(bindHeader);
            int tableWidth = getTableWidth(bindHeader.getContext());
            int rowWidth = tableWidth - horizontalPadding;
            int strikeWidth = width - horizontalPadding;
            for (TableColumn column : columns) {
                rowWidth -= column.getExtraPadding();
            }

            int requiredWidth = 0;
            int columnCount = 0;
            for (TableColumn<OptionChainRow> column : columns) {
                requiredWidth += rowWidth * column.getCellStyle() / 100;
                columnCount++;
            }
            return strikeWidth > requiredWidth ? (strikeWidth - requiredWidth) / columnCount : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (PerfTracer.enabled) { animationTimer.markStart(); }
            View view = super.getView(position, convertView, parent);
            view.getLayoutParams().height = rowHeight;
            if (PerfTracer.enabled) { animationTimer.markEnd(); }
            return view;
        }

        @Override protected CellHolder createCellHolder(TableColumn column, View view) {
            // This cast holds for the layout from createColumnSpec, which contains only an
            // OptionChainMiddleColumn.
            OptionChainMiddleColumn chainColumn = (OptionChainMiddleColumn) column;
            return chainColumn.createCell(view, resolver);
        }

        @Override
        protected List<OptionChainRow> getRows() {
            return rows;
        }
    }
}
