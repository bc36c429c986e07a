/*
 * Captures one contract from a field map: the constructor reads each tag once into a field and
 * copies every recognised field into extraFields as well. The getters return those stored values,
 * and not every tag matches its getter's name: getPrimaryExchange returns the continuousFuture
 * tag, getUnderlyingSymbol the contractMonth tag and getMultiplier the expirationDate tag.
 */
package contract;

import app.LogUtils;
import messages.FixFieldMap;
import messages.Message2;
import messages.core.FixTag;
import messages.core.FixTags;
import java.util.Set;

public class ContractDescription {
    private final int conId;
    private final SecType secType;
    private String primaryExchange;
    private final String description;
    private final String description2;
    private final String listingExchange;
    private final String marketDataAvailability;
    private final String symbol;
    private final String underlyingSymbol;
    private final String multiplier;
    private final Message2 extraFields;

    public int getConId() {
        return this.conId;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescription2() {
        return this.description2;
    }

    public String getListingExchange() {
        return this.listingExchange;
    }

    /**
     * The exchange to show for the contract: its listing exchange, or the primary one when the
     * listing exchange is not known.
     */
    public String getExchange() {
        return LogUtils.isNotEmpty(this.listingExchange) ? this.listingExchange : this.primaryExchange;
    }

    public String getMarketDataAvailability() {
        return this.marketDataAvailability;
    }

    public SecType getSecType() {
        return this.secType;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getPrimaryExchange() {
        return this.primaryExchange;
    }

    public String getUnderlyingSymbol() {
        return this.underlyingSymbol;
    }

    public String getMultiplier() {
        return this.multiplier;
    }

    public Message2 getExtraFields() {
        return this.extraFields;
    }

    public ContractDescription(FixFieldMap m) {
        this.conId = FixTags.conid.lookup(m);
        // String.valueOf turns a missing (null) value into the text "null", so fromCode always
        // receives a non-null string.
        this.secType = SecType.fromCode(String.valueOf(FixTags.secType.read(m)));
        this.primaryExchange = FixTags.continuousFuture.read(m);
        this.description = FixTags.contractDescription1.read(m);
        this.description2 = FixTags.contractDescription2.read(m);
        this.listingExchange = FixTags.listingExchange.read(m);
        this.marketDataAvailability = FixTags.marketDataAvailability.read(m);
        this.symbol = FixTags.symbol.read(m);
        this.underlyingSymbol = FixTags.contractMonth.read(m);
        this.multiplier = FixTags.expirationDate.read(m);
        this.extraFields = buildExtraFields(m);
    }

    // copies every field with a known tag into a plain message
    private static Message2 buildExtraFields(FixFieldMap map) {
        Message2 g = new Message2("");
        // Keys that resolveTag cannot map, and values for which parseValue returns null, are left
        // out.
        for (Integer i : (Set<Integer>) map.keySet()) {
            String v = map.getStringValue(i);
            FixTags.FixTag t = FixTags.resolveTag(i);
            if (t != null) {
                FixTag f = t.parseValue(v);
                if (f != null) {
                    g.addField(f);
                }
            }
        }
        return g;
    }

    @Override
    public String toString() {
        // Leaves out the primary exchange, underlying symbol, multiplier and extra fields.
        return "ContractDescription[conid=" + this.conId + ", secType=" + this.secType + ", symbol=" + this.symbol + ", description=" + this.description + ", description2=" + this.description2 + ", listingExchange=" + this.listingExchange + ", marketDataAvailability=" + this.marketDataAvailability + "]";
    }
}
