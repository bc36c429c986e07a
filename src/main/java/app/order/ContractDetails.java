/*
 * Holds one contract or order ticket as a mostly immutable set of boxed values, with a few
 * settable fields and an optional list of child entries. The static create and createAttached
 * factories build an entry from order inputs and drop any bid or ask price that the order type
 * does not use. A second set of getters reads the same fields under order names. writeTo fills a
 * ScanRequest through FieldMappings.populate, first for this entry and then, depth first, for each
 * leg or attached order in the order it was added.
 */
package app.order;

import java.util.LinkedList;

/**
 * Describes the contract associated with an order ticket. Stores pricing, venue, and
 * classification metadata, and writes itself and its legs to a scan request.
 */
public class ContractDetails {
    /**
     * Besides the minimum tick, this holds the allocation percentage change: create and
     * setPctChange write it, and getAllocation reads it back.
     */
    private Double minTick;
    private String exchangeName;
    private String exchangeCode;
    private String label;
    private Boolean tradable;
    /**
     * Stays null until the first addLeg call; insertion order is the order in which writeTo writes
     * the children.
     */
    private LinkedList<ContractDetails> legs;
    /**
     * Written by create and setAllocationMethod; getRouting and getCategory both return it.
     */
    private Character category;
    private final String symbol;
    private final String localSymbol;
    private final Character securityType;
    private final Double strike;
    private final Double multiplier;
    private final String currency;
    private final Double bid;
    private final Double ask;
    private final Double last;
    private final Double high;
    private final Double low;
    private final String description;
    private final String exchange;
    private final String primaryExchange;
    private final Long contractId;
    private final Boolean halted;
    private final Character venueCode;
    private String tradingClass;
    private String group;
    private final Boolean shortable;
    private final Double beta;
    private final String sector;
    private String note;
    private Boolean eligible;

    public String getSymbol() {
        return this.symbol;
    }

    public Long getContractId() {
        return this.contractId;
    }

    public String getLocalSymbol() {
        return this.localSymbol;
    }

    public Character getSecurityType() {
        return this.securityType;
    }

    public Double getStrike() {
        return this.strike;
    }

    public Boolean isHalted() {
        return this.halted;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Double getMultiplier() {
        return this.multiplier;
    }

    public Double getBid() {
        return this.bid;
    }

    public Double getAsk() {
        return this.ask;
    }

    public Double getLast() {
        return this.last;
    }

    public Double getHigh() {
        return this.high;
    }

    public Double getLow() {
        return this.low;
    }

    public String getSector() {
        return this.sector;
    }

    public String getExchange() {
        return this.exchange;
    }

    public String getPrimaryExchange() {
        return this.primaryExchange;
    }

    public Character getVenueCode() {
        return this.venueCode;
    }

    public String getTradingClass() {
        return this.tradingClass;
    }

    public String getGroup() {
        return this.group;
    }

    public String getLabel() {
        return this.label;
    }

    public Boolean isTradable() {
        return this.tradable;
    }

    public Boolean isShortable() {
        return this.shortable;
    }

    public Double getBeta() {
        return this.beta;
    }

    public Character getCategory() {
        return this.category;
    }

    public Double getMinTick() {
        return this.minTick;
    }

    public String getExchangeName() {
        return this.exchangeName;
    }

    public String getExchangeCode() {
        return this.exchangeCode;
    }

    public String getNote() {
        return this.note;
    }

    public Boolean isEligible() {
        return this.eligible;
    }

    /**
     * The order-named getters below return contract fields under other names, matching the
     * positions into which createAttached passes its order arguments; for example, getAccount
     * returns what was given as account.
     */
    public String getAccount() {
        return symbol;
    }

    /**
     * The conidex the order trades.
     */
    public String getOrderRef() {
        return localSymbol;
    }

    public Double getQuantity() {
        return strike;
    }

    public Character getSide() {
        return securityType;
    }

    public String getTif() {
        return description;
    }

    /**
     * The local order id, by which attached orders reference a parent that has no order id yet.
     */
    public String getContractRef() {
        return tradingClass;
    }

    /**
     * The allocation method code.
     */
    public Character getRouting() {
        return category;
    }

    /**
     * The allocation percentage change.
     */
    public Double getAllocation() {
        return minTick;
    }

    /**
     * Alias of setCategory, so getRouting and getCategory both see the new code.
     */
    public void setAllocationMethod(Character allocationMethod) {
        setCategory(allocationMethod);
    }

    /**
     * Alias of setMinTick, so getAllocation and getMinTick both see the new value.
     */
    public void setPctChange(Double pctChange) {
        setMinTick(pctChange);
    }

    /**
     * An attached order (profit taker, stop loss) is written after its parent, like a leg.
     */
    public void addAttachedOrder(ContractDetails attached) {
        // Shares the legs list, so attached orders and legs are written interleaved, in the order
        // they were added.
        addLeg(attached);
    }

    public void setTradable(Boolean tradable) {
        this.tradable = tradable;
    }

    public void setCategory(Character category) {
        this.category = category;
    }

    public void setMinTick(Double minTick) {
        this.minTick = minTick;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    /**
     * Assigns each argument to its field by position; minTick, category, label, tradable,
     * exchangeName, exchangeCode and legs are not set here and start null.
     */
    public ContractDetails(String symbol, String localSymbol, Character securityType, Double strike,
            Double multiplier, String currency, Double bid, Double ask, Double last,
            Double high, Double low, String description, String exchange, String primaryExchange,
            Long contractId, Boolean halted, Character venueCode, String tradingClass,
            String group, Boolean shortable, Double beta, String sector, String note,
            Boolean eligible) {
        this.symbol = symbol;
        this.localSymbol = localSymbol;
        this.securityType = securityType;
        this.strike = strike;
        this.multiplier = multiplier;
        this.currency = currency;
        this.bid = bid;
        this.ask = ask;
        this.last = last;
        this.high = high;
        this.low = low;
        this.description = description;
        this.exchange = exchange;
        this.primaryExchange = primaryExchange;
        this.contractId = contractId;
        this.halted = halted;
        this.venueCode = venueCode;
        this.tradingClass = tradingClass;
        this.group = group;
        this.shortable = shortable;
        this.beta = beta;
        this.sector = sector;
        this.note = note;
        this.eligible = eligible;
    }

    public void writeTo(ScanRequest request) {
        // The entry's own fields go first, so a parent always precedes its legs in the request.
        FieldMappings.populate(this, request);
        if (this.legs != null) {
            // Each leg recurses, so a leg's own legs are written right after it and before its
            // next sibling.
            for (ContractDetails leg : this.legs) {
                leg.writeTo(request);
            }
        }
    }

    public void addLeg(ContractDetails leg) {
        // Creating the list lazily leaves entries without legs with a null list, which writeTo
        // checks for; duplicate legs are not filtered out.
        if (this.legs == null) {
            this.legs = new LinkedList();
        }
        this.legs.add(leg);
    }

    /**
     * Parameters map onto the constructor by position, and currency receives orderType.getName().
     * Multiplier, last, high, low, exchange, primaryExchange, contractId, venueCode, beta and
     * sector stay null.
     */
    public static ContractDetails create(String symbol, String localSymbol, Double strike, Character category,
            Double minTick, String label, OrderType orderType, char securityType,
            double bid, double ask, String tradingClass, String group, String description, Boolean shortable,
            Boolean halted, String note, Boolean eligible) {
        // Double.MAX_VALUE counts as no price. A price is kept only when it differs from that
        // value and the order type accepts it. For example, a bid of 10.5 on a LIMIT order is
        // stored, the same bid on a STOP order becomes null, and an ask of Double.MAX_VALUE
        // becomes null even for STOP_LIMIT.
        ContractDetails ticker = new ContractDetails(symbol, localSymbol, securityType, strike, null,
                orderType.getName(), bid != Double.MAX_VALUE && allowsBid(orderType) ? Double.valueOf(bid) : null,
                ask != Double.MAX_VALUE && allowsAsk(orderType) ? Double.valueOf(ask) : null, null, null, null,
                description, null, null, null, halted, null, tradingClass, group, shortable, null, null, note,
                eligible);
        // label, category and minTick have no constructor parameter, so they are set after
        // construction.
        ticker.setLabel(label);
        ticker.setCategory(category);
        ticker.setMinTick(minTick);
        return ticker;
    }

    /**
     * An order attached to a parent: the parent reference goes into the parent order id, and the
     * prices are kept by order type as in create.
     */
    public static ContractDetails createAttached(String account, String conidex, Double quantity,
            Character allocationMethod, Double pctChange, String toolId, OrderType orderType, char side,
            double limitPrice, double auxPrice, String localOrderId, String parentRef, String tif,
            Boolean shortable, Boolean outsideRth, String decisionMaker, Boolean algoOn) {
        // Arguments pass to create position by position: account becomes symbol, conidex
        // localSymbol, quantity strike, allocationMethod category, pctChange minTick, toolId
        // label, side securityType, limitPrice bid, auxPrice ask, localOrderId tradingClass,
        // parentRef group, tif description, outsideRth halted, decisionMaker note and algoOn
        // eligible.
        return create(account, conidex, quantity, allocationMethod, pctChange, toolId, orderType, side,
                limitPrice, auxPrice, localOrderId, parentRef, tif, shortable, outsideRth, decisionMaker, algoOn);
    }

    /**
     * Only LIMIT and STOP_LIMIT keep the bid slot, which holds the limit price for attached
     * orders.
     */
    private static boolean allowsBid(OrderType orderType) {
        return orderType == OrderType.LIMIT || orderType == OrderType.STOP_LIMIT;
    }

    /**
     * Only STOP and STOP_LIMIT keep the ask slot, which holds the aux price for attached orders;
     * STOP_LIMIT is the one type that keeps both prices.
     */
    private static boolean allowsAsk(OrderType orderType) {
        return orderType == OrderType.STOP || orderType == OrderType.STOP_LIMIT;
    }
}
