/*
 * Immutable set of quote and greek strings, read from one field map when the object is built. The
 * getters return the extracted values as they are, including the cases where a getter name differs
 * from the tag it was read from.
 */
package optionchain;

import messages.FixFieldMap;

import messages.core.FixTags;

public class LegSnapshotData {
    public String getLast() {
        return last;
    }

    public String getChange() {
        return change;
    }

    public String getBid() {
        return bid;
    }

    public String getAsk() {
        return ask;
    }

    public String getDelta() {
        return delta;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getVolume() {
        return volume;
    }

    public String getAskSize() {
        return askSize;
    }

    public String getBidSize() {
        return bidSize;
    }

    public String getMarketDataAvailability() {
        return marketDataAvailability;
    }

    public Double getImpliedVolatility() {
        return impliedVolatility;
    }

    public String getTimeValue() {
        return timeValue;
    }

    /**
     * Every field is final and assigned once in the constructor.
     */
    private final String last;
    private final String change;
    private final String bid;
    private final String ask;
    private final String delta;
    private final String high;
    private final String low;
    private final String volume;
    private final String bidSize;
    private final String askSize;
    private final String marketDataAvailability;
    private final Double impliedVolatility;
    private final String timeValue;

    public LegSnapshotData(FixFieldMap map) {
        last = FixTags.lastPrice.extract(map);
        change = FixTags.changePrice.extract(map);
        bid = FixTags.bidPrice.extract(map);
        ask = FixTags.askPrice.extract(map);
        delta = FixTags.deltaGreek.extract(map);
        // high, low and volume are read from the gamma, theta and vega tags, so these getters
        // return those greek values.
        high = FixTags.gammaGreek.extract(map);
        low = FixTags.thetaGreek.extract(map);
        volume = FixTags.vegaGreek.extract(map);
        bidSize = FixTags.bidSize.extract(map);
        askSize = FixTags.askSize.extract(map);
        marketDataAvailability = FixTags.marketDataAvailability.extract(map);
        // impliedVolatility is taken from the inTheMoney tag, as a Double.
        impliedVolatility = FixTags.inTheMoney.extract(map);
        timeValue = FixTags.optTimeValue.extract(map);
    }

    @Override
    public String toString() {
        // Leaves out high, low, volume and impliedVolatility.
        return "LegSnapshotData[" +
                "last=" + last +
                ", change=" + change +
                ", bid=" + bid +
                ", ask=" + ask +
                ", delta=" + delta +
                " askSize=" + askSize +
                ", bidSize=" + bidSize +
                "m_mktDataAvailability=" + marketDataAvailability +
                ", timeValue=" + timeValue +
                ']';
    }
}
