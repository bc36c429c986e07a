/*
 * Drives the book trader screen. It takes the scroll view and row table from the root view and
 * builds an adapter over the touch timer's table model. A registered RowsObserver creates, trims
 * and rebinds the row views. Taps on bid or ask cells either send an order message, open a
 * modify-order screen or open a new-order screen. A seek bar picks the font size, which is saved
 * in preferences. Touch, focus and scrollToRow share the last touch time in BookTraderContext, so
 * automatic scrolling waits until the user has been idle for 5 seconds. The header row's measured
 * height becomes every row's minimum height and drives the scroll maths.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.view.ZoneRow;
import atws.shared.AppResources;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ordertype.OrderTab;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

public class BookTraderController {

    // index of the corresponding book trader row position (used with view tag)
    protected static final int bookTraderIndexKey = AppResources.ColumnDimens.book_trader_index_key;

    /**
     * Sizes come from the booktrader_fonts array; fontIndex selects one and is clamped to the
     * array's range in the constructor.
     */
    protected float[] fontSizes;
    protected int fontIndex = 1;
    protected BookTraderAdapter adapter;
    protected BookTraderTable rowTable;
    protected ScrollView scrollView;

    private final IntentHost activity;
    private BookTraderContext touchTimer;
    // used to get actual row height
    private int measuredRowHeight;
    private View rootView;
    private RowsObserver rowsObserver;
    private View headerRow;

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Gaining focus counts as a touch and restarts the idle wait.
                touchTimer.setLastTouchTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Order of checks: an existing order at the tapped cell only gets a message; nothing else
     * happens until the screen is loaded and the row has a non-empty, non-negative price.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookTraderRow row = adapter.getBookTraderRow();
            if (row == null) {
                return;
            }
            // The bid view maps to 'B'; any other cell, the ask, maps to 'S'.
            int side = v.getId() == AppResources.ViewIds.text_bid ? 'B' : 'S';
            // Depends on the row index tag that setupCell stores when a row is bound with an
            // index.
            int posI = (Integer) v.getTag(bookTraderIndexKey);
            BookTraderLogic screen = row.getScreen();
            if (screen.hasOrder((char) side, posI)) {
                screen.sendOrderMessage((char) side, posI);
                return;
            }
            int firstOrder = screen.findFirstRow((char) side);
            if (!screen.isLoaded()) {
                return;
            }
            String newPrice = screen.getRowText(posI);
            if (!app.LogUtils.isNotEmpty(newPrice) || newPrice.startsWith("-")) {
                return;
            }

            String conid = screen.getExchange();

            Intent openSubActivity = null;
            // If there is already an order on this side, the tap modifies that order to the tapped
            // price; otherwise it opens a new order at that price.
            boolean messageMode = firstOrder != -1;

            if (messageMode) {
                // The value at the first order's row is passed on as the order id.
                Long orderId = screen.getPriceValue((char) side, firstOrder);
                openSubActivity = createIntent(activity.getHostActivity(), ComponentLocator.activityClasses().modifyOrderActivity());
                openSubActivity.putExtra("atws.act.order.orderId", orderId);
                openSubActivity.putExtra("atws.activity.booktrader.newPrice", newPrice);
                openSubActivity.putExtra("atws.activity.booktrader.basePrice", screen.getRowText(firstOrder));
            } else {
                openSubActivity = createIntent(activity.getHostActivity(), ComponentLocator.activityClasses().newOrderActivity());
                openSubActivity.putExtra("atws.activity.booktrader.toolId", screen.getSymbol());
                openSubActivity.putExtra("atws.activity.secType", getActivityIntent().getStringExtra("atws.activity.secType"));
                openSubActivity.putExtra("atws.activity.booktrader.basePrice", newPrice);
                // With the orders tab enabled, the target screen gets the tab and the contract
                // details; otherwise it gets only the symbol.
                if (TradingControl.getInstance().getConfig().isOrdersTabEnabled()) {
                    openSubActivity.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
                    openSubActivity.putExtra("atws.contractdetails.data", (Parcelable) getActivityIntent().getParcelableExtra("atws.contractdetails.data"));
                } else {
                    openSubActivity.putExtra("atws.activity.symbol", getActivityIntent().getStringExtra("atws.activity.symbol"));
                }
                openSubActivity.putExtra("from_nav_menu", false);
            }
            openSubActivity.putExtra("atws.act.contractdetails.orderSide", (char) side);
            openSubActivity.putExtra("atws.activity.conidExchange", conid);
            // messageMode is passed as finishCurrent; the base launchIntent ignores it, but
            // subclasses can override it.
            launchIntent(openSubActivity, messageMode);
        }
    };

    public BookTraderController(IntentHost activity, View root, LayoutInflater patternsInflater, BookTraderContext touchTimer) {
        this.activity = activity;
        rootView = root;
        this.touchTimer = touchTimer;
        scrollView = (ScrollView) findRowView(AppResources.ViewIds.row_container_scroll);
        rowTable = (BookTraderTable) findRowView(AppResources.ViewIds.row_container);
        // While a finger is down the touch time is Long.MAX_VALUE, so the idle check fails; on
        // release the real time is recorded. Returning false lets the scroll view still handle the
        // event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BookTraderController.this.touchTimer.setLastTouchTime(Long.MAX_VALUE);
                        break;
                    case MotionEvent.ACTION_UP:
                        BookTraderController.this.touchTimer.setLastTouchTime(System.currentTimeMillis());
                        break;
                }
                return false;
            }
        });
        // Uses the overridable factory, and is created before the adapter so it can be registered
        // right away.
        rowsObserver = createObserver();
        adapter = new BookTraderAdapter(this.activity, this.touchTimer.getTableModel());
        adapter.registerDataSetObserver(rowsObserver);
        findRowView(AppResources.ViewIds.button_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrders();
            }
        });

        // applies styles
        TextView tv = (TextView) findRowView(AppResources.ViewIds.SYMBOL);
        if (tv != null) {
            tv.setText(ViewUtils.getSymbolText(getActivityIntent()));
            ViewUtils.applyLabelStyle(tv, tv.getText().toString(), "SYMBOL");
        }
        tv = (TextView) findRowView(AppResources.ViewIds.ADD_INFO);
        if (tv != null) {
            tv.setText(getActivityIntent().getStringExtra("atws.activity.exchange"));
            ViewUtils.applyLabelStyle(tv, tv.getText().toString(), "EXCHANGE");
        }

        fontSizes = ResourceLookup.getFloatArray(AppResources.ArrayRes.booktrader_fonts);
        // A stored preference outside the range is clamped: with 4 sizes, a stored 7 becomes 3.
        fontIndex = app.NumberUtils.clamp(AppPreferences.instance.getBookTraderFont(), 0, fontSizes.length - 1);
        // The header row is inflated without a parent and bound with measure=true only to get
        // measuredRowHeight.
        headerRow = patternsInflater.inflate(AppResources.LayoutIds.booktrader_row, null);
        bindRow(headerRow, null, true);
        setupSizeSeekBar();
    }

    /**
     * Overridable so subclasses can replace the bid and ask tap handling.
     */
    protected View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * The header is rebound first so that the row height is measured again at the new font before
     * the other rows take it as their minimum.
     */
    protected void refreshRows() {
        bindRow(headerRow, null, true);
        AppPreferences.instance.setBookTraderFont(fontIndex);
        for (int i = 0; i < rowTable.getChildCount(); i++) {
            bindRow(rowTable.getChildAt(i), null, false);
        }
        rowTable.invalidate();
    }

    protected RowsObserver createObserver() {
        return new RowsObserver();
    }

    protected Intent createIntent(Activity activity, Class<?> type) {
        return new Intent(activity, type);
    }

    protected void launchIntent(Intent intent, boolean finishCurrent) {
        activity.startActivity(intent);
    }

    /**
     * The listener is attached after setProgress, so setting the initial position does not trigger
     * a refresh.
     */
    private void setupSizeSeekBar() {
        SeekBar sb = (SeekBar) findRowView(AppResources.ViewIds.size_seekbar);
        // A maximum of length - 1 makes each progress value a valid index into fontSizes.
        sb.setMax(fontSizes.length - 1);
        sb.setProgress(fontIndex);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontIndex = progress;
                refreshRows();
            }
        });
        ViewUtils.expandTouchArea(sb, findRowView(AppResources.ViewIds.touch_expander_top),
                findRowView(AppResources.ViewIds.touch_expander_bottom));
    }

    /**
     * A null index leaves any existing index tag in place; the text size is applied to both the
     * ask and bid cells and the price cell.
     */
    public void bindRow(View row, Integer index, boolean measure) {
        setupCell(row, index, AppResources.ViewIds.text_ask);
        setupCell(row, index, AppResources.ViewIds.text_bid);
        FixedColumnTextView centerColumn = (FixedColumnTextView) row.findViewById(AppResources.ViewIds.text_price);
        centerColumn.setFixedTextSize(fontSizes[fontIndex]);
        centerColumn.setTextSize(fontSizes[fontIndex]);
        if (measure) {
            int hs = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.AT_MOST);
            row.measure(hs, hs);
            measuredRowHeight = row.getMeasuredHeight();
        }
        // Every row gets the height measured from the header, so all rows share it.
        row.setMinimumHeight(measuredRowHeight);
    }

    private void setupCell(View parent, Integer index, int cellId) {
        FixedColumnTextView cell = (FixedColumnTextView) parent.findViewById(cellId);
        cell.setOnClickListener(getClickListener());
        if (index != null) {
            cell.setTag(bookTraderIndexKey, index);
        }
        cell.setFixedTextSize(fontSizes[fontIndex]);
        cell.setTextSize(fontSizes[fontIndex]);
        cell.setOnFocusChangeListener(focusListener);
    }

    public void resumeUpdates() {
        adapter.bind();
    }

    public void pauseUpdates() {
        adapter.unbind();
    }

    public void scrollToRow(int posI) {
        // No scroll when the adapter is unbound, posI is past the end, the row's isEnabled is
        // true, or the user touched within the last 5 seconds.
        if (!adapter.isBoundToModel() || posI >= adapter.getCount() || ((ZoneRow) adapter.getItem(posI)).isEnabled() || !isIdleLongEnough()) {
            return;
        }
        // Brings the child views up to date with the model first, so that getChildAt(posI) exists.
        rowsObserver.onChanged();
        // check if row outside from screen with some formula
        int sy = scrollView.getScrollY();
        int sh = scrollView.getHeight();
        int ey = sy + sh;
        View element = rowTable.getChildAt(posI);
        int top = element.getTop();
        // Example: row height 40, scrollY 1000, view height 800. A top between 1080 and 1680 needs
        // no scroll. For a top of 2000, scrollTo is 2000 - 380 = 1620 and extraTop is clamp(2000,
        // 960, 1800) = 1800. The view jumps to 1800 and then scrolls smoothly to 1620, clamped to
        // the table height minus 800.
        if (top < measuredRowHeight * 2 + sy || top > ey - measuredRowHeight * 3) {
            int scrollTo = top - (sh - measuredRowHeight) / 2;
            int extraTop = app.NumberUtils.clamp(top, sy - measuredRowHeight, ey);
            if (top != extraTop) {
                scrollView.scrollTo(0, extraTop);
            }
            scrollView.smoothScrollTo(0, app.NumberUtils.clamp(scrollTo, 0, rowTable.getHeight() - sh));
        }
    }

    // seek there will be 5 seconds idle time
    private boolean isIdleLongEnough() {
        // A time of 0 means the user has never touched the screen. While a finger is down the
        // stored time is Long.MAX_VALUE, which makes the difference negative and so not idle.
        return touchTimer.getLastTouchTime() == 0 || (System.currentTimeMillis() - touchTimer.getLastTouchTime()) > 5000;
    }

    public void openOrders() {
        Activity parent = activity.getHostActivity();
        Intent orderIntent = getActivityIntent();
        Intent builder = new Intent(parent, ComponentLocator.activityClasses().ordersActivity());
        if (TradingControl.getInstance().getConfig().isOrdersTabEnabled()) {
            builder.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
            builder.putExtra("atws.contractdetails.data", (Parcelable) orderIntent.getParcelableExtra("atws.contractdetails.data"));
        } else {
            builder.putExtra("atws.activity.symbol", orderIntent.getStringExtra("atws.activity.symbol"));
        }
        // Reads the exchange from the adapter's current model, so a BookTraderRow must be
        // attached.
        builder.putExtra("atws.activity.conidExchange", adapter.getBookTraderRow().getScreen().getExchange());
        builder.putExtra("from_nav_menu", false);
        activity.startActivity(builder);
    }

    public Intent getActivityIntent() {
        return activity.getIntent();
    }

    public class RowsObserver extends DataSetObserver {
        @Override
        public void onInvalidated() {
            onChanged();
        }

        /**
         * Rebinds only the listed indices. Layout is suppressed during the loop and restored in
         * finally, then a single invalidate follows.
         */
        public void updateRows(int[] rows) {
            if (adapter.isBoundToModel()) {
                rowTable.setSuppressLayout(true);
                try {
                    for (int i = 0; i < rows.length; i++) {
                        adapter.getView(rows[i], rowTable.getChildAt(rows[i]), rowTable);
                    }
                } finally {
                    rowTable.setSuppressLayout(false);
                }
                rowTable.invalidate();
            }
        }

        @Override
        public void onChanged() {
            if (adapter.isBoundToModel()) {
                rowTable.setSuppressLayout(true);
                try {
                    int count = adapter.getCount();
                    int childCount = rowTable.getChildCount();
                    // Surplus children are removed from the end backwards, so the indices still to
                    // be removed stay valid.
                    for (int extra = childCount - 1; extra >= count; extra--) {
                        rowTable.removeViewAt(extra);
                    }
                    for (int i = 0; i < count; i++) {
                        adapter.getView(i, rowTable.getChildAt(i), rowTable);
                    }
                    // Children missing from the table are created, given their index tag through
                    // bindRow, and appended in order.
                    for (int i = childCount; i < count; i++) {
                        View row = adapter.getView(i, null, rowTable);
                        Integer qualifier = new Integer(i);
                        bindRow(row, qualifier, false);
                        rowTable.addView(row);
                    }
                } finally {
                    rowTable.setSuppressLayout(false);
                }
                rowTable.invalidate();
            }
        }
    }

    public View findRowView(int viewId) {
        return rootView.findViewById(viewId);
    }
}
