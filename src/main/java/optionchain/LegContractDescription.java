/*
 * Extends ContractDescription with the leg fields of one repeated group in a contract reply:
 * strike, leg conidex, company name, leg multiplier, and a LegSnapshotData read from the same map.
 * Every field is fixed at construction. toString prints only the fields that are non-null, and
 * prints the conid only when it is positive.
 */
package optionchain;

import contract.ContractDescription;
import contract.SecType;

import messages.FixFieldMap;

import messages.core.FixTags;

public class LegContractDescription extends ContractDescription {

    public String getLegConid() {
        return legConid;
    }

    public String getStrike() {
        return strike;
    }

    private final String strike;
    private final String legConid;
    private final String companyName;
    private final String legMultiplier;
    private final LegSnapshotData snapshot;

    public LegSnapshotData getSnapshot() {
        return snapshot;
    }

    /** Text of the leg in its row: its description, or the company name without one. */
    public String getLabel() {
        return getDescription() != null ? getDescription() : companyName;
    }

    public String getLegMultiplier() {
        return legMultiplier;
    }

    public LegContractDescription(FixFieldMap map) {
        super(map);
        strike = FixTags.strike.extract(map);
        legConid = FixTags.legConidex.extract(map);
        companyName = FixTags.companyName.extract(map);
        legMultiplier = FixTags.legMultiplier.extract(map);
        // The snapshot reads its quotes from this same group map, so each leg carries its own
        // market data.
        snapshot = new LegSnapshotData(map);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LegContractDescription[");
        // A null field is skipped entirely instead of being printed as null.
        sb.append(legConid != null ? ("legConidex=" + this.legConid) : "");
        sb.append(companyName != null ? (", companyName=" + this.companyName) : "");
        sb.append(strike != null ? (", strike=" + this.strike) : "");
        sb.append(legMultiplier != null ? (", legMultiplier=" + this.legMultiplier) : "");
        sb.append(getConId() > 0 ? (", conid=" + getConId()) : "");
        sb.append(getDescription() != null ? (", description1=" + getDescription()) : "");
        sb.append(getDescription2() != null ? (", description2=" + getDescription2()) : "");
        sb.append(getListingExchange() != null ? (", listingExchange=" + getListingExchange()) : "");
        sb.append(getMarketDataAvailability() != null ? (", marketDataAvailability=" + getMarketDataAvailability())
                : "");
        // The secType is printed only when SecType recognises it as known.
        sb.append((getSecType() != null && SecType.isKnown(getSecType())) ? (", secType=" + getSecType().toString())
                : "");
        sb.append(getSymbol() != null ? (", symbol=" + getSymbol()) : "");
        sb.append("]");
        return sb.toString();
    }
}
