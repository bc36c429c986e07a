/*
 * Holds one expiry's option chain as a list of rows, one per call strike, and keeps them filled
 * from leg updates and market data. load builds the rows and a strike-to-row map, and updateRows
 * then finds each leg's row by strike and copies snapshot fields into its call or put side. The
 * first non-empty updateRows call also fetches a market record keyed by the first leg's conid. The
 * page's StateHolder joins that record once both the record and a view exist, and market changes
 * are passed on to the view. dispose clears the rows, releases the view and takes the holder off
 * the record.
 */
package atws.shared.activity.optionchain;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;

import marketdata.ColumnIds;
import marketdata.Flags;

import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;

import optionchain.LegContractDescription;
import optionchain.LegSnapshotData;

import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionChainPage implements StateListener {

    /**
     * Column set given to every page's StateHolder, built from the option-chain field ids.
     */
    public final static Flags defaultColumns = new Flags(ColumnIds.OPTION_CHAIN_FIELDS);

    private final String m_expiry;
    /**
     * Rows in the order of the call strikes given to load; the view reads this list directly
     * through getRows.
     */
    private final List<OptionChainRow> m_rows = new ArrayList<OptionChainRow>();
    /**
     * Lookup from strike text to row, used by updateRows. With a repeated strike the later row
     * wins here, while both rows stay in m_rows.
     */
    private final Map<String, OptionChainRow> strikesToRow = new HashMap<String, OptionChainRow>();
    private String m_title;
    private final String underlyingSymbol;
    /**
     * Index into m_rows, or -1 while no row is selected.
     */
    private int selectedRow = -1;
    private TouchHandler view;
    /**
     * Market record fetched on the first non-empty leg update. It is null until then, so setView
     * subscribes nothing before that.
     */
    private MarketRecord m_subscription;
    private final StateHolder defaultSubscriber;
    private String symbolKey;
    /**
     * Conid of the first leg ever received; once it is set, later updates never subscribe again.
     */
    private String expiryKey;
    private StringVector callStrikes;
    private StringVector putStrikes;
    private StringVector mergedStrikes;

    /**
     * A null underlying symbol makes getUnderlyingSymbol fall back to the key passed to load.
     */
    public OptionChainPage(String expiry, String aUnderlyingSymbol) {
        // Expiry is a page ID
        m_expiry = expiry;
        underlyingSymbol = aUnderlyingSymbol;
        defaultSubscriber = new StateHolder(this, defaultColumns);
    }

    public String getExpiry() {
        return m_expiry;
    }

    /**
     * True only when the first row has a strike; an empty page has none.
     */
    public boolean hasStrikes() {
        return !m_rows.isEmpty() && !m_rows.get(0).isStrikeEmpty();
    }

    public List<OptionChainRow> getRows() {
        return m_rows;
    }

    public String getTitle() {
        return m_title;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /** The table shown for the page; null while the page has no view. */
    public TouchHandler getTable() {
        return getView();
    }

    public TouchHandler getView() {
        return view;
    }

    /**
     * Attaching a view after the record exists subscribes the holder at once; when the record
     * arrives after the view, subscribe does it instead.
     */
    public void setView(TouchHandler view) {
        this.view = view;
        if (m_subscription != null) {
            m_subscription.subscribe(defaultSubscriber);
        }
    }

    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    @Override
    public String toString() {
        return "OptionChainPage[m_expiry=" + m_expiry + ", rowsNum=" + m_rows.size() + "]";
    }

    /**
     * Splits both strike lists on ';' but builds rows only from the call strikes, replacing any
     * earlier rows; for example "100;105;110" gives three rows in that order. An attached view is
     * refreshed at once.
     */
    public void load(String aSymbolKey, String someCallStrikes, String somePutStrikes, String aTitle) {
        symbolKey = aSymbolKey;
        callStrikes = StringUtils.splitToStrings(someCallStrikes, ";");
        putStrikes = StringUtils.splitToStrings(somePutStrikes, ";");
        mergedStrikes = mergeStrikes(callStrikes, putStrikes);
        m_title = aTitle;
        m_rows.clear();

        for (int i = 0, size = mergedStrikes.size(); i < size; i++) {
            final String strikeStr = mergedStrikes.getString(i);
            OptionChainRow row = new OptionChainRow(strikeStr);

            m_rows.add(row);
            strikesToRow.put(strikeStr, row);
        }
        if (view != null) {
            view.refresh();
        } else {
            LogUtils.logRecord("no UI to show strikes");
        }
    }

    /**
     * Returns the underlying symbol, or derives it from the symbol key when it is not set explicitly.
     */
    public String getUnderlyingSymbol() {
        String root = null;
        if (underlyingSymbol != null) {
            root = underlyingSymbol;
        } else if (symbolKey != null) {
            // the symbol follows the first '$' of the key
            final String[] bits = symbolKey.split("\\$");
            // For a key such as "A$XYZ$1", bits[1] is "XYZ"; a key with no '$' leaves the result
            // null.
            if (bits.length > 1) {
                root = bits[1];
            }
        }
        return root;
    }

    private static StringVector mergeStrikes(StringVector someCallStrikes, StringVector somePutStrikes) {
        // only the call strikes are used
        return someCallStrikes;
    }

    /**
     * legsData must hold LegContractDescription items whose snapshot is non-null, or the cast or
     * the snapshot reads throw.
     */
    public void updateRows(boolean fromCall, ObjectVector legsData) {
        final int size = legsData.size();
        // Only the first non-empty batch subscribes, keyed by its first leg's conid, and it also
        // sets this page as the holder's listener.
        if (size > 0 && expiryKey == null) {
            LegContractDescription data = (LegContractDescription) legsData.get(0);

            expiryKey = data.getLegConid();
            defaultSubscriber.setListener(this);
            subscribe(expiryKey);
        }
        for (int i = 0; i < size; i++) {
            LegContractDescription data = (LegContractDescription) legsData.get(i);
            final String strike = data.getStrike();
            OptionChainRow row = strikesToRow.get(strike);
            // Legs whose strike has no row are skipped.
            if (row != null) {
                row.setLabel(data.getLabel(), fromCall);
                // Each of the five snapshot fields that is non-null runs its own apply method. For
                // example, a snapshot with only volume set runs applyVolume alone and leaves the
                // request state as it was.
                boolean updated = false;
                LegSnapshotData snapshot = data.getSnapshot();
                if (snapshot.getDelta() != null) {
                    applyBid(row, data, fromCall);
                    updated = true;
                }
                if (snapshot.getHigh() != null) {
                    applyAsk(row, data, fromCall);
                    updated = true;
                }
                if (snapshot.getLow() != null) {
                    applyLast(row, data, fromCall);
                    updated = true;
                }
                if (snapshot.getVolume() != null) {
                    applyVolume(row, data, fromCall);
                    updated = true;
                }
                if (snapshot.getImpliedVolatility() != null) {
                    applyGreeks(row, data, fromCall);
                    updated = true;
                }
                // When none of the five is set, the whole snapshot is copied and the request state
                // moves on through toggleReceived.
                if (!updated) {
                    applyRowData(row, data, fromCall);
                }

            }
        }
        refreshView();
    }


    /**
     * Copies every leg field into the row's call or put side and replaces the label that
     * updateRows set with the leg conid. It then moves the request state on: the first full copy
     * marks the row partially received, and the second marks it received.
     */
    static void applyRowData(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final String label = data.getLegConid();
        final String text = data.getLegMultiplier();
        final LegSnapshotData snapshot = data.getSnapshot();
        final String status = snapshot.getLast();
        final String timeValue = snapshot.getChange();
        final String bid = snapshot.getBid();
        final String ask = snapshot.getAsk();
        final String gamma = snapshot.getAskSize();
        final String theta = snapshot.getBidSize();
        final String vega = snapshot.getMarketDataAvailability();
        final Double price = snapshot.getImpliedVolatility();
        final String description = snapshot.getTimeValue();
        row.setLabel(label, fromCall);
        row.setText(text, fromCall);
        row.impliedVol(vega, fromCall);
        row.setPrice(price, fromCall);
        row.setStatus(status, fromCall);
        row.bid(bid, fromCall);
        row.ask(ask, fromCall);
        row.gamma(timeValue, fromCall);
        row.theta(gamma, fromCall);
        row.vega(theta, fromCall);
        row.change(description, fromCall);
        row.toggleReceived();
    }


    /**
     * Each of these five helpers copies one snapshot field into one row setter for the chosen
     * side.
     */
    static void applyBid(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final String delta = data.getSnapshot().getDelta();
        row.last(delta, fromCall);
    }

    static void applyAsk(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final String volume = data.getSnapshot().getHigh();
        row.volume(volume, fromCall);
    }

    static void applyLast(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final String oi = data.getSnapshot().getLow();
        row.openInterest(oi, fromCall);
    }

    static void applyVolume(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final String delta = data.getSnapshot().getVolume();
        row.delta(delta, fromCall);
    }

    static void applyGreeks(OptionChainRow row, LegContractDescription data, boolean fromCall) {
        final Double iv = data.getSnapshot().getImpliedVolatility();

        row.setPrice(iv, fromCall);
    }


    /**
     * busy=true deactivates the view; with no view nothing happens.
     */
    public void setBusy(boolean busy) {
        if (view != null) {
            view.setActive(!busy);
        }
    }

    public void refreshView() {
        if (view != null) {
            view.refresh();
        }
    }

    public void detachView() {
        view = null;
    }

    public void resetRequests() {
        for (OptionChainRow row : m_rows) {
            row.resetRequest();
        }
    }

    /**
     * Called by the tracker when it clears its pages. Requests are reset while the rows are still
     * in the list, and the view is released before the reference is dropped. The holder also
     * leaves the market record.
     */
    void dispose() {
        resetRequests();
        defaultSubscriber.setListener((StateListener) null);
        m_rows.clear();
        strikesToRow.clear();
        callStrikes = null;
        putStrikes = null;
        mergedStrikes = null;

        if (view != null) {
            view.release();
        }
        if (m_subscription != null) {
            m_subscription.unsubscribe(defaultSubscriber);
        }
        detachView();
    }

    public void redraw() {
        if (view != null) {
            view.notifyAdapters();
        }
    }

    /**
     * Fetches the record from the shared TradingControl instance. The holder joins it now only
     * when a view is attached; otherwise setView does it later.
     */
    private void subscribe(String key) {
        m_subscription = TradingControl.getInstance().getMarketRecord(key);
        if (view != null) {
            m_subscription.subscribe(defaultSubscriber);
        }
    }

    /**
     * Market changes reach the view only while one is attached; changes that arrive with no view
     * are not kept.
     */
    @Override
    public void onStateChanged(MarketRecord subj) {
        if (view != null) {
            view.onDataUpdated(subj);
        }
    }
}
