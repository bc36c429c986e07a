/*
 * Drives a book-trader price ladder for one contract. load() makes sure order rules for the
 * contract are cached. If they are missing it requests them, and in read-only state it waits until
 * allocation data is ready; the zone view is refreshed when the rules arrive. It then attaches
 * storageListener to the feed model taken from TradingControl and subscribes it for the current
 * account and contract. Feed callbacks either rebuild every row or notify the row model of added
 * or changed rows. Index-based accessors read prices, text and order lists from feed rows, with
 * the primary side serving buy ('B') and the secondary side serving sell ('S'). release() uses the
 * feed model set by load(), so it must come after it.
 */
package atws.shared.activity.booktrader;

import app.allocation.Account;
import app.allocation.AllocationDataListener;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import contract.ComboContract;
import app.feed.AppSession;
import app.feed.FeedModel;
import app.feed.RowView;
import app.i18n.AppStrings;
import app.order.OrderRulesCache;
import app.order.OrderRulesResponse;
import app.order.ResultCallback;
import pricing.TradingControl;
import app.rows.RowList;
import app.rows.RowModel;
import app.view.ZoneRow;
import app.view.ZoneView;

public class BookTraderLogic {
    private final RowModel rowModel;
    private final ZoneView zoneView;
    private final String tag;

    private FeedModel bookData;

    private final ComboContract combo;
    /**
     * Id of the rules request in flight; cancelled before a new one is sent and cleared by either
     * callback.
     */
    private String pendingRequest;
    /**
     * Becomes true once rules are in OrderRulesCache, either found at load() or stored by the
     * success callback.
     */
    private boolean rulesLoaded;
    /**
     * Non-null only when load() found no cached rules while trading was read-only.
     */
    private AllocationDataListener requestTask;

    private int bidBackground;
    private int askBackground;
    private boolean tablet;

    public String getSymbol() {
        return bookData.getTitle();
    }

    public String getExchange() {
        return combo.getFullName();
    }

    public boolean isLoaded() {
        return rulesLoaded;
    }

    public BookTraderLogic(String conidExchange, RowModel rowModel, ZoneView zoneView, String tag) {
        this.combo = new ComboContract(conidExchange, false);
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord("BookTraderLogic created for ConidEx [" + combo.getConId() + (LogUtils.isNotEmpty(combo.getSymbol()) ? "@" + combo.getSymbol() : "") + "]");
        }
        this.tag = tag;
        this.rowModel = rowModel;
        this.zoneView = zoneView;

        // Fixed dark bid/ask colors, used by updateAll only on tablets; phones use the feed
        // model's colors instead.
        bidBackground = ResourceLookup.getColor(R.color.book_trader_bid_bg_dark);
        askBackground = ResourceLookup.getColor(R.color.book_trader_ask_bg_dark);

        tablet = ViewUtils.isTablet();
    }

    public void load() {
        final String conidEx = combo.getFullName();
        // A null cache entry means the rules must be fetched before orders can be built from them.
        if (OrderRulesCache.getCached(conidEx) == null) {
            rulesLoaded = false;
            if (TradingControl.getInstance().getReadOnlyState().isReadOnly()) {

                // In read-only state the rules request is deferred until the allocation listener
                // calls onReady.
                requestTask = new AllocationDataListener("BookTraderLogic") {
                    @Override
                    protected void onReady() {
                        requestRules(conidEx);
                    }
                };
                requestTask.subscribe();
            } else {
                requestRules(conidEx);
            }
        } else {
            rulesLoaded = true;
        }


        // bookData is taken anew on each load, and the handler is attached before subscribing.
        bookData = TradingControl.getInstance().getTimerHolder();
        bookData.setHandler(storageListener);


        Account acct = TradingControl.getInstance().getAccount();
        // With no account nothing is subscribed, and the feed model keeps only the handler.
        if (acct != null) {
            bookData.subscribe(acct.getAlias(), combo.getConId(), combo.getSymbol());
        }

        if (requestTask != null) {
            requestTask.subscribe();
        }
    }

    private void requestRules(final String conidEx) {
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord(StringUtils.concat("requesting rules for conidEx=", conidEx, ". TimeStamp - ",
                    Long.toString(System.currentTimeMillis())));
        }

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(OrderRulesResponse order) {
                // Clearing the id first means the next requestRules has nothing left to cancel.
                pendingRequest = null;

                if (LogUtils.isVerbose()) {
                    LogUtils.logRecord(StringUtils.concat("requestRules OK: TimeStamp - ",
                            Long.toString(System.currentTimeMillis()), "; Response: ", order));
                }

                // Caching the response lets later load() calls and OrderModifier skip the request.
                OrderRulesCache.put(conidEx, order);
                rulesLoaded = true;
                zoneView.refresh();
            }

            @Override
            public void onError(String errorMessage) {
                pendingRequest = null;


                if (LogUtils.isVerbose()) {
                    LogUtils.logRecord(StringUtils.concat("requestRules fail: ", errorMessage));
                }

                zoneView.showMessage(errorMessage);
            }
        };
        // Cancelling the previous request keeps at most one rules request outstanding for this
        // instance.
        TradingControl.getInstance().cancelRequest(pendingRequest);
        pendingRequest = TradingControl.getInstance().sendRulesRequest(conidEx, 'B', null, callback);
    }

    public void release() {
        // Subscribing with all nulls drops the current subscription before the handler is
        // detached.
        bookData.subscribe(null, null, null);
        bookData.setHandler(null);

        if (requestTask != null) {
            requestTask.unsubscribe();
        }
    }

    /**
     * Posted to the zone view when the feed reports an error; it resets the row text to the title
     * and redraws.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            rowModel.setText(rowModel.getTitle());
            rowModel.notifyAdded();
        }
    };

    /**
     * Only highlighted rows count as valid for re-selection after a change.
     */
    private boolean isRowValid(int index) {
        return bookData.getRow(index).isHighlighted();
    }

    /**
     * Keeps only the trimmed text after the first '@', so "5 @ 101.25" gives "101.25"; text
     * without '@' is returned whole.
     */
    public String getRowText(int index) {
        String text = bookData.getRow(index).getFontSize();
        int h = text.indexOf('@');
        if (h != -1) {
            text = text.substring(h + 1).trim();
        }

        return text;
    }

    public boolean hasOrder(char side, int index) {
        RowView row = bookData.getRow(index);
        // && binds tighter than ||, so this is true only for 'B' with a primary list or 'S' with a
        // secondary list; any other side gives false.
        return side == 'B' && row.getPrimaryList() != null || side == 'S' && row.getSecondaryList() != null;
    }

    /**
     * Scans from the top and returns the first row whose key for the side is non-null, or -1 when
     * there is no such row or no rows at all; any side other than 'B' reads the secondary key.
     */
    public int findFirstRow(char side) {
        for (int j = 0; j < bookData.getRowCount(); j++) {
            final RowView row = bookData.getRow(j);

            String s = side == 'B' ? row.getPrimaryKey() : row.getSecondaryKey();
            if (s != null) {
                return j;
            }
        }

        return -1;
    }

    private final AppSession storageListener = new AppSession() {

        @Override
        public void onRowsUpdated(int[] indexes, boolean added, boolean showEmpty, int selectedIndex, boolean scrollTo) {
            if (showEmpty) {
                zoneView.clear();
            }

            if (added) {
                if (scrollTo) {
                if (tablet) {
                    updateAll(bidBackground, askBackground);

                } else {
                    updateAll(bookData.getBackground(), bookData.getForeground());
                }
                } else {
                    rowModel.notifyAdded();
                }
            } else {
                rowModel.notifyChanged(indexes);

                if (selectedIndex >= 0 && isRowValid(selectedIndex)) {
                    zoneView.onSelect(selectedIndex);
                }
            }
        }

        @Override
        public void onError(String error) {
            zoneView.post(refreshRunnable);
            LogUtils.logFailure("bookTraderStorageListener.fail: " + error);
        }
    };

    /**
     * When the row has orders on that side, it shows a localized cancel prompt with the side word
     * substituted and the row's price text appended, passing along the order ids; without orders
     * nothing is shown.
     */
    public void sendOrderMessage(char side, int selectedIndex) {
        RowView row = bookData.getRow(selectedIndex);

        boolean isBuy = side == 'B';
        StringVector orderIds = isBuy ? row.getPrimaryList() : row.getSecondaryList();

        if (orderIds != null) {

            String message = AppStrings.replacePlaceholder(AppStrings.translate(AppStrings.CANCEL_ORDER_AT_PRICE),
                    AppStrings.translate(isBuy ? AppStrings.BUY_PREFIX : AppStrings.SELL_PREFIX)).trim();

            message += " " + getRowText(selectedIndex);
            zoneView.showError(message, orderIds);
        }
    }


    /**
     * Builds every ZoneRow on the calling thread, then swaps them into the row list in one posted
     * runnable, removing all old rows before adding, and notifies once.
     */
    void updateAll(final int bg, final int fg) {
        final ZoneRow[] rows = new ZoneRow[bookData.getRowCount()];

        for (int h = 0; h < rows.length; h++) {
            rows[h] = zoneView.createRow(bookData.getRow(h));
            rows[h].setOffset(bg, fg);
        }

        zoneView.post(new Runnable() {
            @Override
            public void run() {
                final RowList rowList = rowModel.getRowList();
                rowList.removeAllElements();
                for (int h = 0; h < rows.length; h++) {
                    final ZoneRow r = rows[h];
                    rowList.add(r);
                }

                rowModel.notifyAdded();
            }
        });
    }

    /**
     * The key string is parsed as a long; a side other than 'S' or 'B', or a missing key, yields
     * null, and a non-numeric key throws NumberFormatException.
     */
    public Long getPriceValue(char side, int selectedRow) {
        final String priceVal;
        if (side == 'S') {
            priceVal = bookData.getRow(selectedRow).getSecondaryKey();
        } else if (side == 'B') {
            priceVal = bookData.getRow(selectedRow).getPrimaryKey();
        } else {
            priceVal = null;
        }
        return priceVal != null ? Long.parseLong(priceVal) : null;
    }
}
