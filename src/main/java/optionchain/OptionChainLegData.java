/*
 * Mutable row of one option chain entry. It holds an immutable strike plus quote, greek,
 * description, price and exchange values set by callers, and the side used for selection. A null
 * strike marks a stock row. OptionChainSelectedLeg and OptionChain treat such a row differently
 * for labels, contract size and the choice of premium multiplier. The selected side also acts as
 * the selection flag: null means the row is not selected.
 */
package optionchain;

import pricing.OrderSide;

public final class OptionChainLegData {
    /**
     * With no strike, hasNoStrike is true, so the row behaves as a stock row.
     */
    public OptionChainLegData() {
        this(null);
    }

    private final String strike;

    public String getStrike() {
        return strike;
    }

    public OptionChainLegData(String strike) {
        super();
        this.strike = strike;
    }

    /**
     * True for a stock row. OptionChain then skips the row when picking the premium multiplier,
     * and OptionChainSelectedLeg gives it contract size 100 and an empty expiry.
     */
    public boolean hasNoStrike() {
        return (strike == null);
    }

    /**
     * The identity OptionChain uses to match rows, so it must be set before the row is toggled.
     */
    public String getLegConid() {
        return legConid;
    }

    /**
     * Kept as text; OptionChainSelectedLeg.parseMultiplier throws when it is empty or unparsable.
     */
    public String getMultiplier() {
        return multiplier;
    }

    /**
     * Used as the price when the ask or bid for the leg's side is empty.
     */
    public String getLast() {
        return last;
    }

    public String getVega() {
        return vega;
    }

    public String getTimeValue() {
        return timeValue;
    }

    public String getTheta() {
        return theta;
    }

    public String getBid() {
        return bid;
    }

    public String getAsk() {
        return ask;
    }

    public String getAskSize() {
        return askSize;
    }

    public String getBidSize() {
        return bidSize;
    }

    public String getDelta() {
        return delta;
    }

    public String getGamma() {
        return gamma;
    }

    public void setLegConid(String legConid) {
        this.legConid = legConid;
    }

    public void setMultiplier(String multiplier) {
        this.multiplier = multiplier;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public void setAskSize(String askSize) {
        this.askSize = askSize;
    }

    public void setBidSize(String bidSize) {
        this.bidSize = bidSize;
    }

    public void setDelta(String delta) {
        this.delta = delta;
    }

    public void setGamma(String gamma) {
        this.gamma = gamma;
    }

    public void setVega(String vega) {
        this.vega = vega;
    }

    public void setTimeValue(String timeValue) {
        this.timeValue = timeValue;
    }

    public void setTheta(String theta) {
        this.theta = theta;
    }

    private String legConid;
    private String multiplier;

    // Basic fields
    private String last;
    private String bid;
    private String ask;
    private String askSize;
    private String bidSize;

    // Greeks
    private String delta;
    private String gamma;
    private String theta;
    private String vega;
    private String timeValue;

    // Leg selection
    private OrderSide selectedSide;

    public OrderSide getSelectedSide() {
        return selectedSide;
    }

    /**
     * Written by OptionChain on toggle and reset, and by OptionChainSelectedLeg in its constructor
     * and setRight.
     */
    public void setSelectedSide(OrderSide selectedSide) {
        this.selectedSide = selectedSide;
    }

    /** Side chosen for this leg, null when it is not selected. */
    public OrderSide getSide() {
        // Returns the same value as getSelectedSide.
        return selectedSide;
    }

    /** Text of the time value column. */
    public String getStatusText() {
        // Returns the time value string.
        return timeValue;
    }

    private String description;
    /**
     * A separate numeric price; the premium code above reads ask, bid and last instead.
     */
    private Double price;
    private String exchange;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    @Override
    public String toString() {
        // Prints only the strike, leg conidex and selected side.
        return "OptionChainLegData[" +
                "strike=" + strike +
                ", legConidex=" + legConid +
                ", selectedSide=" + selectedSide +
                ']';
    }
}
