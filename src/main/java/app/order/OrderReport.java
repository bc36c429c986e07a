/*
 * Wraps one order report row from a message and reads each column from the inherited session field
 * map through FixTags accessors, so every getter reflects the message as received. The sequence
 * number is parsed from the parent order id field at construction. A merge keeps the existing
 * sequence number unless the incoming row supplies one. Equality and hashing use the record id
 * alone, so updates of the same order compare equal. The display label is computed lazily and
 * cached.
 */
package app.order;

import contract.ComboContract;
import pricing.TradingControl;
import messages.Message2;
import messages.core.FixTags;
import app.i18n.AppStrings;
import app.BaseDataRecord;
import app.LogUtils;
import app.StringUtils;

/**
 * Represents a row of an order report.
 */
public class OrderReport extends BaseDataRecord {
    /**
     * Filled by getDisplayLabel on first use and reused afterwards.
     */
    private String cachedDisplay;
    private Long sequence;

    public OrderReport(Message2 message) {
        super(message);
        // A record without a session keeps a null sequence, so hasSequenceNumber returns false for
        // it.
        if (session != null) {
            this.sequence = parseNumericKey(FixTags.parentOrderId.read(session));
        }
    }

    /**
     * Time of the last update of the order, as sent by the server.
     */
    public String getTimestamp() {
        // Reads the askPrice tag through getUpdatedAt.
        return getUpdatedAt();
    }

    /** The order's own id (its record id, tag 11). */
    public Long getOrderId() {
        return getRecordId();
    }

    public String getStatus() {
        // Same value as getFillStatus, read from the contractDescription3 tag.
        return getFillStatus();
    }

    /**
     * The contract of the order as conid@exchange text, or null when unknown.
     */
    public String getConidExch() {
        ComboContract details = getDetails();
        // Returns the ComboContract's toString text, or null when the conidex field is empty.
        return details != null ? details.toString() : null;
    }

    public Long getSequenceNumber() {
        return this.sequence;
    }

    public boolean hasSequenceNumber() {
        return this.sequence != null;
    }

    public String getField(int tag) {
        return session != null ? session.getFieldValue(tag) : null;
    }

    public Character getSide() {
        return FixTags.side.read(session);
    }

    public String getAccount() {
        return FixTags.symbol.read(session);
    }

    public String getOwner() {
        return FixTags.conidex.read(session);
    }

    public String getOrderType() {
        return FixTags.contractDescription1.read(session);
    }

    public String getTimeInForce() {
        return FixTags.contractDescription2.read(session);
    }

    public String getFillStatus() {
        return FixTags.contractDescription3.read(session);
    }

    public String getLimitPrice() {
        return FixTags.contractDescription4.read(session);
    }

    public String getSymbolName() {
        return FixTags.listingExchange.read(session);
    }

    public String getRoute() {
        return FixTags.companyName.read(session);
    }

    public String getDisplayName() {
        return FixTags.secType.read(session);
    }

    public String getOrderReference() {
        return FixTags.orderDescription.read(session);
    }

    public String getAlias() {
        return FixTags.orderTime.read(session);
    }

    public String getSource() {
        return FixTags.orderTypeAlt1.read(session);
    }

    public String getTradingPlatform() {
        return FixTags.tradingPlatform.read(session);
    }

    public String getDestination() {
        return FixTags.orderTypeAlt2.read(session);
    }

    public String getPortfolio() {
        return FixTags.orderSubtype.read(session);
    }

    public Number getQuantity() {
        return FixTags.cumFill.read(session);
    }

    public Number getFilledQuantity() {
        return FixTags.size.read(session);
    }

    public String getCommission() {
        return FixTags.fgColor.read(session);
    }

    public String getCurrency() {
        return FixTags.bgColor.read(session);
    }

    public int getRank() {
        Integer rank = FixTags.dataTicker.readValue(session);
        // A missing rank reads as 0.
        return rank != null ? rank.intValue() : 0;
    }

    public String getOrderTitle() {
        String price = FixTags.lastPrice.read(session);
        // An automated order with no last price shows the translated HALTED text instead of an
        // empty title.
        if (isAutomated() && LogUtils.isEmpty(price)) {
            return AppStrings.translate(AppStrings.HALTED);
        }
        return price;
    }

    public String getTicker() {
        return FixTags.averagePrice.read(session);
    }

    public String getCreatedAt() {
        return FixTags.bidPrice.read(session);
    }

    public String getUpdatedAt() {
        return FixTags.askPrice.read(session);
    }

    public String getCapacity() {
        return FixTags.dominantPrice.read(session);
    }

    public String getReason() {
        return FixTags.priceWandOrderDescription.read(session);
    }

    public String getCorrelationId() {
        return FixTags.marketDataAvailability.read(session);
    }

    public boolean isAutomated() {
        Long attr = FixTags.widePriceAttributes.read(session);
        // A missing attribute reads as 0. The order counts as automated only when the mask passes
        // the LogUtils.isZeroOrMaxLong check and its lowest bit is set: a mask of 5 gives true,
        // and 4 gives false.
        long mask = attr != null ? attr.longValue() : 0;
        return !LogUtils.isZeroOrMaxLong(mask) && (1 & mask) != 0;
    }

    public String getDescriptionText() {
        return FixTags.orderStatus.read(session);
    }

    public int getPriority() {
        return FixTags.priceRenderingHint.read(session);
    }

    public ComboContract getDetails() {
        String conidex = FixTags.conidex.read(session);
        // Builds a new ComboContract on each call.
        return LogUtils.isEmpty(conidex) ? null : new ComboContract(conidex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // Only record ids are compared, so two reports of the same order with different field
            // values are equal.
            return getRecordId().equals(((OrderReport) o).getRecordId());
        }
        return false;
    }

    @Override
    public void mergeFrom(BaseDataRecord other) {
        // The cast requires other to be an OrderReport; any other type throws ClassCastException.
        OrderReport incoming = (OrderReport) other;
        // A null incoming sequence keeps the current one instead of erasing it.
        if (incoming.sequence != null) {
            this.sequence = incoming.sequence;
        }
        // The numeric key is taken from other without a null check.
        setNumericKey(other.getNumericKey());
    }

    @Override
    public int hashCode() {
        return getRecordId().hashCode();
    }

    public String getDisplayLabel() {
        // Computed only while the cache is empty and read-only state is off; while read-only is
        // on, whatever is cached is returned, possibly null.
        if (LogUtils.isEmpty(this.cachedDisplay) && !TradingControl.getInstance().getReadOnlyState().isEnabled()) {
            this.cachedDisplay = StringUtils.extractShortDescription(getDisplayName(),
                    FixTags.contractDescription1.read(session));
        }
        return this.cachedDisplay;
    }
}
