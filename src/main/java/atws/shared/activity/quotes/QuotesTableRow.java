/*
 * Wraps one saved quote, held by ContractRow as the source, as a table row, and attaches a
 * MarketRecord from TradingControl when subscribed. subscribeInternal stores that record with
 * setContract. Until then getRecord returns null, and getIndex, getTextColor and the cell text
 * methods fall back to defaults. updateFromRecord copies non-empty contract details back into the
 * source and can tell a RowListener. When visible is false, display lookups use the record's
 * linked record instead of the record itself. buildInfo keeps the ServerRecord it first builds
 * from the source's sec type.
 */
package atws.shared.activity.quotes;

import app.quote.QuotePersistentItem;
import app.rows.ContractRow;
import atws.shared.app2.LabelFormatter;
import atws.shared.columns.Flag;
import atws.shared.ui.table.TextColorProvider;
import atws.shared.ui.table.ValueAccessor;
import atws.shared.ui.table.sorting.SortingModel;
import contract.ComboContract;
import contract.ContractDetails;
import app.session.ServerRecord;
import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;
import app.LogUtils;

public class QuotesTableRow extends ContractRow implements LabelFormatter, TextColorProvider, SortingModel.SortableRow, ValueAccessor {

    /**
     * Set by setListener and cleared by clearListener; only updateFromRecord calls it, and only
     * when its flag is true.
     */
    private RowListener listener;
    /**
     * Cache filled by buildInfo; once non-null it is never rebuilt, so later changes to the record
     * or sec type do not reach it.
     */
    private ServerRecord quoteModel;
    /**
     * Null means unset; getRecordForDisplay treats null like true.
     */
    private Boolean visible;

    /**
     * Returns the display record, so a hidden row hands out its linked record rather than its own.
     */
    @Override
    public CachedRecord getSecondaryContract() {
        return getRecordForDisplay();
    }

    @Override
    public Object getValue() {
        // The row's value is its ComboContract, or null when there is no source.
        return getConId();
    }

    @Override
    public Object getPayload() {
        return buildInfo();
    }

    public static void logMessage(String message) {
        // Every message gets the same fixed prefix, so this row's log lines can be picked out
        // together.
        LogUtils.logValue("MB2207:" + message, true);
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public MarketRecord getRecord() {
        // The cast holds for records stored by subscribeInternal, which always passes a
        // MarketRecord.
        return (MarketRecord) getContract();
    }

    public MarketRecord getRecordForDisplay() {
        MarketRecord r = getRecord();
        //check for invisible, create if needed
        if (!LogUtils.orDefault(getVisible(), true)) {
            // getOrCreateLinkedRecord may create the linked record as a side effect of reading it.
            r = r == null ? null : r.getOrCreateLinkedRecord();
        }
        return r;
    }

    public QuotesTableRow(QuotePersistentItem source) {
        super(source);
    }

    /**
     * The quote this row shows; same as getSource.
     */
    public QuotePersistentItem getQuoteItem() {
        return getSource();
    }

    public QuotePersistentItem getItem() {
        return getSource();
    }

    public QuotePersistentItem getQuote() {
        return getSource();
    }

    /**
     * @return the subscribed record, null before the row was subscribed
     */
    public CachedRecord getCachedRecord() {
        return getRecord();
    }

    /** The row whose expanded part is subscribed: the expanded row (its market data record comes only on subscribe). */
    public boolean isSubscribed() {
        return isExpanded();
    }

    /**
     * Only the placeholder row at the end of the table answers true.
     */
    public boolean isPlaceholder() {
        return false;
    }

    /** Rows with market data show their details when expanded; the placeholder never expands. */
    public boolean isExpandable() {
        // isPlaceholder is false here, so a plain row is expandable exactly when a record is
        // attached, which is after subscribe.
        return !isPlaceholder() && getRecord() != null;
    }

    /** The name the row is listed under (its display name), e.g. in the delayed-data notice. */
    public String getPageName() {
        // Uses the inherited getText(false), the base text without the symbol suffix that
        // getText() adds.
        return getText(false);
    }

    public String describe() {
        QuotePersistentItem source = getSource();
        // Identity hash plus the conidex, used to tag subscribe log lines.
        return String.format("%s, conid=%s", hashCode(), source != null ? source.getConIdEx() : "null", "");
    }

    @Override
    public String getCaption() {
        ComboContract conId = getConId();
        // The full name here is the same string RolloverProcessor compares against conidex values
        // when it looks quotes up.
        return conId != null ? conId.getFullName() : null;
    }

    public ComboContract getConId() {
        QuotePersistentItem source = getSource();
        return source != null ? source.getConIdEx() : null;
    }

    @Override
    public ServerRecord buildInfo() {
        if (quoteModel != null) {
            return quoteModel;
        }
        QuotePersistentItem source = getSource();
        // With no source or no sec type nothing is cached and null is returned, so a later call
        // tries again.
        if (source != null && source.hasSecType()) {
            MarketRecord record = getRecord();
            // Before subscribe the record is null, so the cached ServerRecord keeps null server
            // info for good.
            quoteModel = new ServerRecord(record != null ? record.getServerInfo() : null, source.getSecType());
        }
        return quoteModel;
    }

    /**
     * subscribe with netunderlying = false
     */
    public void subscribeUnadjusted(StateListener listener, boolean isSnapshot) {
        subscribeInternal(listener, isSnapshot, false);
    }

    public void subscribeAdjusted(StateListener listener, boolean isSnapshot) {
        subscribeInternal(listener, isSnapshot, true);
    }

    public void subscribe(StateListener listener, boolean isSnapshot) {
        subscribeInternal(listener, isSnapshot, false);
    }

    private void subscribeInternal(StateListener listener, boolean isSnapshot, boolean isNetUnderlying) {
        QuotePersistentItem source = getSource();
        // Requires a source; the ComboContract and the record from TradingControl are dereferenced
        // without a null check.
        ComboContract conId = source.getConIdEx();

        MarketRecord rec = TradingControl.getInstance().getRecordForContract(conId);
        // The stored expiry type is pushed onto the record before any subscription starts.
        rec.setPosition(source.getExpiryType());
        // In net-underlying mode the listener goes on the linked record while the row still stores
        // the base record, so unsubscribing must pass the same flag to reach the linked record.
        if (isNetUnderlying) {
            MarketRecord realRec = rec.getOrCreateLinkedRecord();
            realRec.subscribe(listener, isSnapshot);
        } else {
            rec.subscribe(listener, isSnapshot);
        }
        // From here on getRecord, isExpandable and the cell text methods see this record.
        setContract(rec);
        logMessage(String.format("QTsubscribe:%s; rec=%s", describe(), rec != null ? rec.getKey() : "null"));
    }

    public void unsubscribeAdjusted(StateListener listener, boolean isSnapshot) {
        unsubscribeInternal(listener, isSnapshot, true);
    }

    public void unsubscribe(StateListener listener, boolean isSnapshot) {
        unsubscribeInternal(listener, isSnapshot, false);
    }

    public void unsubscribeInternal(StateListener listener, boolean isSnapshot, boolean isNetUnderlying) {
        MarketRecord rec = getRecord();
        // Unsubscribing a row that was never subscribed does nothing.
        if (rec != null) {
            MarketRecord realRec = isNetUnderlying ? rec.getOrCreateLinkedRecord() : rec;
            realRec.unsubscribe(listener, isSnapshot);
        }
    }

    /**
     * apply the fields from contract back to QuotePersistentItem to sync up
     */
    public void updateFromRecord(MarketRecord contract, boolean triggerRerror) {
        ContractDetails cd = contract.getContractDetails();
        // Nothing is copied until contract details exist; after that each field is copied only if
        // non-empty, so empty values never blank out stored ones.
        if (cd != null) {
            //set all
            QuotePersistentItem source = getSource();
            String secType = contract.getSecType();
            if (LogUtils.isNotEmpty(secType)) {
                source.setSecType(secType);
            }
            String underlying = cd.getUnderlying();
            if (LogUtils.isNotEmpty(underlying)) {
                source.setUnderlying(underlying);
            }
            // The company name goes into the local symbol and the listing exchange into the
            // display text, which getSummary returns.
            String localSymbol = cd.getCompanyName();
            if (LogUtils.isNotEmpty(localSymbol)) {
                source.setLocalSymbol(localSymbol);
            }
            String displayExchange = cd.getListingExchange();
            if (LogUtils.isNotEmpty(displayExchange)) {
                source.setDisplayText(displayExchange);
            }

            //currency
            String currency = contract.getCurrency();
            if (LogUtils.isNotEmpty(currency)) {
                source.setCurrency(currency);
            }
            //descriptions
            String desc1 = contract.getDescription1();
            if (LogUtils.isNotEmpty(desc1)) {
                source.setDescription1(desc1);
            }
            String desc2 = contract.getDescription2();
            if (LogUtils.isNotEmpty(desc2)) {
                source.setDescription2(desc2);
            }
            String desc3 = contract.getDescription3();
            if (LogUtils.isNotEmpty(desc3)) {
                source.setDescription3(desc3);
            }
            String desc4 = contract.getDescription4();
            if (LogUtils.isNotEmpty(desc4)) {
                source.setDescription4(desc4);
            }

            //extra
            String extra = contract.getExtra();
            if (LogUtils.isNotEmpty(extra)) {
                source.setExtra(extra);
            }
            //position
            Integer position = contract.getPosition();
            // A null position leaves the stored expiry type as it was.
            if (position != null) {
                source.setExpiryType(position);
            }
            //notify the listener about the update
            if (listener != null && triggerRerror) {
                listener.onRowUpdated(this);
            }
        }
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public int getIndex() {
        MarketRecord record = getRecord();
        // A row without a record reports the largest possible int, so it never ties with a row
        // that has a provider code.
        return record == null ? Integer.MAX_VALUE : record.getProviderCode();
    }

    @Override
    public String toString() {
        QuotePersistentItem source = getSource();
        return "QuotesTableRow [visible=" + visible + "; quote" + (source != null ? source.getConIdEx() : "null") + "record:" + getRecord() + "]";
    }

    @Override
    public int getRank() {
        QuotePersistentItem quote = getSource();
        // Rank is kept in the source's row index, so it lives with the saved quote; -1 when there
        // is no source.
        return quote == null ? -1 : quote.getRowIndex();
    }

    @Override
    public void setRank(int rank) {
        QuotePersistentItem quote = getSource();
        if (quote != null) {
            // Without a source the rank is dropped.
            quote.setRowIndex(rank);
        }
    }

    /**
     * getSymbolName, getSecType and getSummary throw when there is no source. They map to
     * description4, the security type and the display text respectively.
     */
    public String getSymbolName() {
        return getSource().getDescription4();
    }

    @Override
    public String getSecType() {
        return getSource().getSecType();
    }

    @Override
    public String getText() {
        // Example: base text "ABC" with a position and description4 "DEF" gives "ABC DEF"; without
        // a position or with an empty description4 it stays "ABC".
        StringBuilder sb = new StringBuilder(LogUtils.orEmpty(getText(false)));
        boolean hasPosition = hasPosition();
        if (hasPosition) {
            String newText = getSymbolName();
            if (!LogUtils.isEmpty(newText)) {
                sb.append(" ").append(LogUtils.isEmpty(newText) ? "" : newText);
            }
        }
        return sb.toString();
    }

    @Override
    public String getSummary() {
        return getSource().getDisplayText();
    }

    @Override
    public String getTooltip() {
        return getDisplayLabel();
    }

    @Override
    public String getDetail() {
        return getShortLabel();
    }

    @Override
    public boolean hasValue() {
        return getSource() != null;
    }

    /** The text colour the server gives the quote; 0 while no record is attached. */
    @Override
    public int getTextColor() {
        MarketRecord record = getRecord();
        return record == null ? 0 : record.getColor();
    }

    private static String textOf(int column, CachedRecord rec) {
        // A null record yields null text, not an empty string.
        return rec != null ? rec.getColumnText(column) : null;
    }

    @Override
    public String getCellText(int column, Flag side) {
        // getCellText reads the row's own record while getFormattedText reads the display record,
        // so for a hidden row the two can differ.
        return textOf(column, getContract());
    }

    @Override
    public String getFormattedText(int column, Flag side) {
        return textOf(column, getRecordForDisplay());
    }


}
