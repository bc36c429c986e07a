package pricing;

import app.LogUtils;
import app.market.SnapshotTracker;
import chart.AccessPolicy;
import contract.ComboContract;
import contract.Conidex;
import contract.ContractDetails;
import contract.ContractDetailsCallback;
import contract.ContractDetailsRequest;
import contract.ContractInfo;
import portfolio.PortfolioPositions;
import contract.SecType;
import marketdata.Bitmask;
import marketdata.ColumnIds;
import marketdata.Flags;
import marketdata.ListenerRegistry;
import marketdata.Subscription;
import messages.Message2;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The quote of one contract. Listeners subscribe with the columns they need; the record asks the
 * server for the union of those columns, merges every update the subscription delivers and tells
 * every listener of it (an update may carry other tags than the columns asked). Every getter reads the last value the server sent for its
 * tag, so a getter returns null until that tag has arrived.
 */
public class MarketRecord extends CachedRecord {
    /**
     * Server ids of quote records start with 'Q', which is how the dispatcher tells quote updates
     * from scanner updates.
     */
    private static final AtomicInteger KEY_COUNTER = new AtomicInteger();
    public static final MarketRecord EMPTY = new MarketRecord(ComboContract.EMPTY);

    /**
     * Tags whose column id is not the tag number itself.
     */
    private static final Map<Integer, Integer> TAG_TO_COLUMN = new HashMap<Integer, Integer>();

    static {
        TAG_TO_COLUMN.put(FixTags.openPrice.getTag(), ColumnIds.OPEN);
        TAG_TO_COLUMN.put(FixTags.closePrice.getTag(), ColumnIds.CLOSE);
        TAG_TO_COLUMN.put(FixTags.week52Low.getTag(), ColumnIds.LOW_52_WEEK);
        TAG_TO_COLUMN.put(FixTags.week52High.getTag(), ColumnIds.HIGH_52_WEEK);
        TAG_TO_COLUMN.put(FixTags.averageDailyVolume.getTag(), ColumnIds.AVG_VOLUME);
        TAG_TO_COLUMN.put(FixTags.deltaGreek.getTag(), ColumnIds.DELTA);
        TAG_TO_COLUMN.put(FixTags.gammaGreek.getTag(), ColumnIds.GAMMA);
        TAG_TO_COLUMN.put(FixTags.thetaGreek.getTag(), ColumnIds.THETA);
        TAG_TO_COLUMN.put(FixTags.vegaGreek.getTag(), ColumnIds.VEGA);
        TAG_TO_COLUMN.put(FixTags.pe.getTag(), ColumnIds.PE);
        TAG_TO_COLUMN.put(FixTags.eps.getTag(), ColumnIds.EPS);
        TAG_TO_COLUMN.put(FixTags.exDate.getTag(), ColumnIds.EX_DATE);
        TAG_TO_COLUMN.put(FixTags.dividendAmount.getTag(), ColumnIds.DIVIDEND_AMOUNT);
        TAG_TO_COLUMN.put(FixTags.dividendYield.getTag(), ColumnIds.DIVIDEND_YIELD);
        TAG_TO_COLUMN.put(FixTags.historicVol.getTag(), ColumnIds.HISTORIC_VOL);
        TAG_TO_COLUMN.put(FixTags.impliedVolumeLast.getTag(), ColumnIds.IV_LAST);
        TAG_TO_COLUMN.put(FixTags.optionsImplVol.getTag(), ColumnIds.OPT_IMPLIED_VOL);
        TAG_TO_COLUMN.put(FixTags.currency.getTag(), ColumnIds.CURRENCY);
        TAG_TO_COLUMN.put(FixTags.isin.getTag(), ColumnIds.ISIN);
        TAG_TO_COLUMN.put(FixTags.issueDate.getTag(), ColumnIds.ISSUE_DATE);
        TAG_TO_COLUMN.put(FixTags.debtClass.getTag(), ColumnIds.DEBT_CLASS);
        TAG_TO_COLUMN.put(FixTags.bondType.getTag(), ColumnIds.BOND_TYPE);
        TAG_TO_COLUMN.put(FixTags.stateCode.getTag(), ColumnIds.STATE_CODE);
        TAG_TO_COLUMN.put(FixTags.organizationType.getTag(), ColumnIds.ORGANIZATION_TYPE);
        TAG_TO_COLUMN.put(FixTags.lastTradingDate.getTag(), ColumnIds.LAST_TRADING_DATE);
        TAG_TO_COLUMN.put(FixTags.costBasis.getTag(), ColumnIds.COST_BASIS);
        TAG_TO_COLUMN.put(FixTags.marketValue.getTag(), ColumnIds.MARKET_VALUE);
        TAG_TO_COLUMN.put(FixTags.averagePrice.getTag(), ColumnIds.AVG_PRICE);
        TAG_TO_COLUMN.put(FixTags.unrealizedPnl.getTag(), ColumnIds.UNREALIZED_PNL);
        TAG_TO_COLUMN.put(FixTags.unrealizedPnlPerc.getTag(), ColumnIds.UNREALIZED_PNL_PERCENT);
        TAG_TO_COLUMN.put(FixTags.realizedPnl.getTag(), ColumnIds.REALIZED_PNL);
        TAG_TO_COLUMN.put(FixTags.changePrice.getTag(), ColumnIds.CHANGE);
        TAG_TO_COLUMN.put(FixTags.changePercent.getTag(), ColumnIds.CHANGE_PERCENT);
        TAG_TO_COLUMN.put(FixTags.inTheMoney.getTag(), ColumnIds.IN_THE_MONEY);
        TAG_TO_COLUMN.put(FixTags.optTimeValue.getTag(), ColumnIds.TIME_VALUE);
        TAG_TO_COLUMN.put(FixTags.calendarsDaysToLtd.getTag(), ColumnIds.CALENDAR_DAYS_TO_LTD);
        TAG_TO_COLUMN.put(FixTags.totalBenefits.getTag(), ColumnIds.TOTAL_BENEFITS);
        TAG_TO_COLUMN.put(FixTags.optimalAction.getTag(), ColumnIds.OPTIMAL_ACTION);
        TAG_TO_COLUMN.put(FixTags.snapshotTime.getTag(), ColumnIds.DATA_TIME);
        TAG_TO_COLUMN.put(FixTags.askNbboExchangeCodes.getTag(), ColumnIds.ASK_NBBO);
        TAG_TO_COLUMN.put(FixTags.bidNbboExchangeCodes.getTag(), ColumnIds.BID_NBBO_EXCHANGES);
        TAG_TO_COLUMN.put(FixTags.lastNbboExchangeCodes.getTag(), ColumnIds.LAST_NBBO_EXCHANGES);
        TAG_TO_COLUMN.put(FixTags.formattedPosition.getTag(), ColumnIds.POSITION_DETAIL);
        TAG_TO_COLUMN.put(FixTags.partitionFlags.getTag(), ColumnIds.PARTITION_FIELD);
    }

    private final ListenerRegistry listeners = new ListenerRegistry();
    private final AtomicBoolean requested = new AtomicBoolean();
    private final SnapshotTracker tickBuffer = new SnapshotTracker();
    private final Conidex parent;
    private final String requestedExchange;
    private Subscription subscription;
    private String lastSource;
    private boolean forceRefresh;
    private boolean shared;
    private Integer position;
    private MarketRecord linkedRecord;

    public MarketRecord(ComboContract contract) {
        this(contract, null, null);
    }

    /**
     * A record of a leg keeps the conidex of its combo as parent; the exchange, when given,
     * overrides the one of the contract in the subscription.
     */
    public MarketRecord(ComboContract contract, Conidex parent, String exchange) {
        super(contract, "Q" + KEY_COUNTER.incrementAndGet());
        this.parent = parent;
        this.requestedExchange = exchange;
    }

    public String key() {
        return getKey();
    }

    public String getChangePrice() {
        return text(FixTags.changePrice);
    }

    public String getSubscriptionKey() {
        return getKey();
    }

    public Conidex conidex() {
        return new Conidex(getConIdEx());
    }

    public Conidex parent() {
        return parent;
    }

    public String conidEx() {
        return getConIdEx();
    }

    public String getConidEx() {
        return getConIdEx();
    }

    public String getConid() {
        return getConIdEx();
    }

    public int getConId() {
        return getCombo().getConId();
    }

    public ComboContract contractId() {
        return getCombo();
    }

    public String getContractId() {
        return getConIdEx();
    }

    public String getConIdExSymbol() {
        return getConIdEx() + (LogUtils.isNotEmpty(getSymbol()) ? " " + getSymbol() : "");
    }

    public ComboContract combo() {
        return getCombo();
    }

    public ComboContract getComboContract() {
        return getCombo();
    }

    public List<ComboContract.ComboLeg> getLegs() {
        return getCombo().getLegs();
    }

    /**
     * The legs as rows of words "Buy|Sell ratio conid" joined by "<br>", as LegsSection.parseLegs splits them, or null for a contract without legs.
     */
    public String getLegsText() {
        if (!getCombo().hasLegs()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (ComboContract.ComboLeg leg : getLegs()) {
            if (out.length() > 0) {
                out.append("<br>");
            }
            out.append(app.i18n.AppStrings.translate(leg.getRatio() < 0 ? app.i18n.AppStrings.SELL : app.i18n.AppStrings.BUY))
                    .append(' ').append(Math.abs(leg.getRatio())).append(' ').append(leg.getLeg().getFullName());
        }
        return out.toString();
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getSecType() {
        String type = text(FixTags.secType);
        return type != null ? type : getCode();
    }

    public String secType() {
        return getSecType();
    }

    /**
     * The symbol of the underlying, as the contract details give it.
     */
    public String getUnderlying() {
        return getDetails() != null ? getDetails().getUnderlying() : null;
    }

    public String getSymbol() {
        String symbol = getDetails() != null ? getDetails().getUnderlying() : null;
        return symbol != null ? symbol : getCombo().getSymbol();
    }

    public String symbol() {
        return getSymbol();
    }

    /**
     * The name the server sends in the symbol tag (an account value's label), else the symbol.
     */
    public String getSymbolName() {
        String name = text(FixTags.symbol);
        return name != null ? name : getSymbol();
    }

    public String getSymbolLabel() {
        return getSymbol();
    }

    public String getContractName() {
        return getSymbol();
    }

    /** The change in percent (its readers show it as the quote's change %). */
    public String getChangePercent() {
        return text(FixTags.changePercent);
    }

    public String getDescription() {
        return getAccountInfo().getLabel();
    }

    public String getDisplayName() {
        String company = getDetails() != null ? getDetails().getCompanyName() : null;
        return LogUtils.isNotEmpty(company) ? company : getSymbol();
    }

    public String suggestedTitle() {
        String label = getDescription();
        return LogUtils.isNotEmpty(label) ? label : getSymbol();
    }

    public String describe() {
        return getKey() + " " + getConIdEx() + " " + getSymbol();
    }

    public String getListingExchange() {
        String exchange = getDetails() != null ? getDetails().getListingExchange() : null;
        if (exchange == null) {
            exchange = requestedExchange != null ? requestedExchange : getCombo().getExchange();
        }
        return exchange;
    }

    public String listingExchange() {
        return getListingExchange();
    }

    public String getLiquidHours() {
        return getDetails() != null ? getDetails().getLiquidHours() : null;
    }

    public ContractDetails getDetails() {
        return getAccountInfo().getDetails();
    }

    public ContractDetails details() {
        return getDetails();
    }

    public ContractDetails getContractDetails() {
        return getDetails();
    }

    public void setDetails(ContractDetails details) {
        getAccountInfo().setDetails(details);
    }

    public void setContractDetails(ContractDetails details) {
        setDetails(details);
    }

    public boolean hasExtendedDetails() {
        return getDetails() != null && getDetails().getTradingHours() != null;
    }

    public void setAvailableChartPeriods(String periods) {
        getAccountInfo().setConfigName(periods);
    }

    public AccessPolicy getAccessPolicy() {
        return getAccountInfo().getSettings();
    }

    public String getLastSource() {
        return lastSource;
    }

    public void setLastSource(String lastSource) {
        this.lastSource = lastSource;
    }

    public String getSource() {
        return lastSource;
    }

    /** The combo types the server lists for the contract (its reader keeps them as the item's extra). */
    public String getExtra() {
        return text(FixTags.availableComboTypes);
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public AtomicBoolean getRequested() {
        return requested;
    }

    public SnapshotTracker getTickBuffer() {
        return tickBuffer;
    }

    public Boolean getDelayed() {
        String delay = text(FixTags.mktDataDelay);
        return delay != null ? Boolean.valueOf(!"0".equals(delay)) : null;
    }

    public boolean isSnapshotEnabled() {
        return subscription != null && subscription.isSnapshot();
    }

    public boolean isHalted() {
        return "H".equals(text(FixTags.marketDataAvailability));
    }

    /** Whether a position is held: its readers (the row's position, daily and unrealized P&L) show a held position's values. */
    public boolean hasPrices() {
        return positionText() != null && !positionText().isEmpty();
    }

    /**
     * A last price is valid when it parses as a number after the formatting marks the server puts
     * in front of it (C for close, H for halted) are dropped.
     */
    public boolean isPricedAndValid() {
        return parsePrice(getLastPrice()) != null;
    }

    public static Double parsePrice(String text) {
        if (LogUtils.isEmpty(text)) {
            return null;
        }
        String value = text.replace(",", "");
        while (value.length() > 0 && !Character.isDigit(value.charAt(0)) && value.charAt(0) != '-' && value.charAt(0) != '.') {
            value = value.substring(1);
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getDecimals() {
        String price = getLastPrice();
        if (price == null) {
            price = getBidPrice();
        }
        int dot = price != null ? price.indexOf('.') : -1;
        return dot >= 0 ? price.length() - dot - 1 : 0;
    }

    public int getPrecision() {
        return getDecimals();
    }

    public Integer getPosition() {
        if (position != null) {
            return position;
        }
        String text = text(FixTags.position);
        Double value = parsePrice(text);
        return value != null ? Integer.valueOf(value.intValue()) : null;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setPosition(int position) {
        this.position = Integer.valueOf(position);
    }

    public boolean hasPosition() {
        Integer value = getPosition();
        return value != null && value.intValue() != 0;
    }

    public boolean isPosition() {
        return hasPosition();
    }

    /**
     * The underlying of a derivative, as a record of its own; null for a contract without one.
     */
    public MarketRecord underlying() {
        String conid = text(FixTags.underConid);
        if (LogUtils.isEmpty(conid)) {
            return null;
        }
        return TradingControl.getInstance().recordForConidexString(conid);
    }

    /**
     * The record of the same contract kept for real-time data; created on first use.
     */
    public MarketRecord getOrCreateLinkedRecord() {
        if (linkedRecord == null) {
            linkedRecord = TradingControl.getInstance().recordForConidexString(getConIdEx());
        }
        return linkedRecord;
    }

    public String[] tradingRestrictionReasons() {
        String reasons = text(FixTags.tradingIneligibilityReasons);
        return LogUtils.isEmpty(reasons) ? new String[0] : reasons.split(";");
    }

    /**
     * The security types of the contracts derived from this one, as the server lists them.
     */
    public String derivativeSecTypes() {
        return text(FixTags.availableComboTypes);
    }

    /**
     * Replaces each "{name}" in the pattern by the value of the getter of that name, for example
     * "{getSymbol} {getLastPrice}".
     */
    public String formatWith(String pattern, String missing) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            int open = pattern.indexOf('{', i);
            int close = open >= 0 ? pattern.indexOf('}', open) : -1;
            if (open < 0 || close < 0) {
                out.append(pattern.substring(i));
                break;
            }
            out.append(pattern, i, open);
            String value = valueOf(pattern.substring(open + 1, close));
            out.append(value != null ? value : missing);
            i = close + 1;
        }
        return out.toString();
    }

    /**
     * The values of the named getters joined by spaces, skipping empty ones.
     */
    public String formatWith(String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            String value = valueOf(name);
            if (LogUtils.isNotEmpty(value)) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(value);
            }
        }
        return out.toString();
    }

    private String valueOf(String getter) {
        try {
            Object value = getClass().getMethod(getter).invoke(this);
            return value != null ? value.toString() : null;
        } catch (ReflectiveOperationException e) {
            LogUtils.logFailure("MarketRecord.formatWith: no getter " + getter);
            return null;
        }
    }

    /**
     * Removes the zeros in front of a number part of the text: leading zeros of the part after
     * the separator are dropped until at most minDigits remain.
     */
    public static String stripLeadingZeros(String text, String separator, int minDigits) {
        if (text == null) {
            return null;
        }
        int at = text.indexOf(separator);
        String head = at >= 0 ? text.substring(0, at + separator.length()) : "";
        String tail = at >= 0 ? text.substring(at + separator.length()) : text;
        while (tail.length() > minDigits && tail.charAt(0) == '0') {
            tail = tail.substring(1);
        }
        return head + tail;
    }

    protected String text(FixTags.FixTag tag) {
        return getValue(tag.getTag());
    }

    // ---- subscription

    /**
     * The columns asked for by the listeners now registered.
     */
    public Flags fields() {
        Flags flags = new Flags();
        flags.addAll(listeners.getPartitions());
        return flags;
    }

    /**
     * The data flags the server sent for the record (bit 0: research reports are available).
     */
    public int flags() {
        return parseInt(text(FixTags.dataFlags), 0);
    }

    private static int parseInt(String text, int fallback) {
        if (LogUtils.isEmpty(text)) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public Subscription subscription() {
        return subscription;
    }

    /**
     * The subscription that asks for the current columns; rebuilt whenever they changed.
     */
    public Subscription getOrCreateSubscription() {
        Flags fields = fields();
        if (subscription == null || ColumnIds.flagsDiffer(subscription.fields(), fields)) {
            subscription = new Subscription(getKey(), fields, Flags.EMPTY, getConIdEx(),
                    parent != null ? parent.toString() : null, requestedExchange);
        }
        return subscription;
    }

    public void subscribe(StateListener listener) {
        subscribe(listener, true);
    }

    /**
     * Registers the listener for its columns; with send, the server is asked for them at once.
     */
    public boolean subscribe(StateListener listener, boolean send) {
        boolean first = listeners.getPartitions().isEmpty();
        listeners.register(listener);
        if (send) {
            TradingControl.getInstance().subscribe(this);
        }
        return first;
    }

    public void unsubscribe(StateListener listener) {
        unsubscribe(listener, true);
    }

    /**
     * Removes the listener; with send, the server stops sending once no listener is left.
     */
    public boolean unsubscribe(StateListener listener, boolean send) {
        listeners.unregister(listener);
        boolean last = listeners.getPartitions().isEmpty();
        if (send && last) {
            TradingControl.getInstance().unsubscribe(this);
        }
        return last;
    }

    /**
     * Registers the listener with this record and with its legs.
     */
    public void addToAll(StateListener listener, boolean send) {
        subscribe(listener, send);
        for (ComboContract.ComboLeg leg : getLegs()) {
            TradingControl.getInstance().recordForConidexString(leg.getLeg().getFullName()).subscribe(listener, send);
        }
    }

    public void removeFromAll(StateListener listener, boolean send) {
        unsubscribe(listener, send);
        for (ComboContract.ComboLeg leg : getLegs()) {
            TradingControl.getInstance().recordForConidexString(leg.getLeg().getFullName()).unsubscribe(listener, send);
        }
    }

    @Override
    protected void onApplied(Message2 message, List<Integer> changed) {
        List<Integer> columns = new ArrayList<Integer>();
        for (Integer tag : changed) {
            Integer column = TAG_TO_COLUMN.get(tag);
            if (column != null && !changed.contains(column)) {
                columns.add(column);
            }
        }
        changed.addAll(columns);
        String positionData = message.getFieldValue(FixTags.partitionedPositionData.getTag());
        if (positionData != null) {
            tickBuffer.applyUpdate(positionData);
        }
        String snapshot = text(FixTags.snapshotSub);
        forceRefresh = "D".equals(snapshot);
    }

    @Override
    protected void notifyChanged(List<Integer> changed) {
        if (!changed.isEmpty()) {
            listeners.dispatch(this);
        }
        listeners.notifyPartitionListeners(this);
    }

    /**
     * The record as written into a subscribe message, or null while no column is asked for.
     */
    public marketdata.MarketRecord buildRecordSnapshot() {
        Flags fields = fields();
        if (fields.getValues().isEmpty()) {
            return null;
        }
        marketdata.MarketRecord out = new marketdata.MarketRecord(getKey(), getConIdEx(), Bitmask.fromFlags(fields),
                null, null, null);
        out.setDelayed(forceRefresh);
        return out;
    }

    /**
     * Drops every received value; with connected the listeners are told so they clear their view.
     */
    public void clearFields(boolean connected) {
        List<Integer> all = new ArrayList<Integer>(listeners.getPartitions());
        reset(true);
        if (connected) {
            notifyChanged(all);
        }
    }

    /**
     * Forgets what was sent, so the next subscribe asks the server again.
     */
    public void resetBuffers() {
        subscription = null;
        requested.set(false);
        forceRefresh = true;
    }

    /**
     * What the chart's tab bar offers for a series, as the access policy of this record allows it
     * for the source the request was built for: the bar sizes while the series shows a bar size,
     * else the periods.
     */
    public List<String> getAvailableTypes(chart.TimeSeriesKey key) {
        List<String> out = new ArrayList<String>();
        app.StringVector allowed = key.getBarSize() != null ? getAccessPolicy().getCandidates(getLastSource()) : getAccessPolicy().getAllowed(getLastSource());
        for (int i = 0; i < allowed.size(); i++) {
            out.add(allowed.getString(i));
        }
        return out;
    }

    public ContractInfo getContractInfo() {
        return new ContractInfo(conidex(), getSecType(), getSymbol());
    }

    /**
     * The access rights the quotes of this record are shown under.
     */
    public AccessPolicy getServerInfo() {
        return getAccessPolicy();
    }

    /**
     * Asks for the details of the contract; fields, when given, is the Base64 mask of the detail
     * columns wanted.
     */
    public void requestDetails(ContractDetailsCallback callback, String fields) {
        TradingControl.getInstance().requestContractDetails(getConIdEx(), ContractDetailsRequest.Mode.FULL,
                requestedExchange, fields, callback);
    }

    /**
     * The fundamental values of the company, by name, for those the server has sent.
     */
    public Map<String, String> fundamentals() {
        Map<String, String> out = new java.util.LinkedHashMap<String, String>();
        putIfSet(out, "market_cap", text(FixTags.mktCap));
        putIfSet(out, "pe", text(FixTags.pe));
        putIfSet(out, "eps", text(FixTags.eps));
        putIfSet(out, "dividend_yield", text(FixTags.dividendYield));
        putIfSet(out, "52_week_high", text(FixTags.week52High));
        putIfSet(out, "52_week_low", text(FixTags.week52Low));
        putIfSet(out, "industry", text(FixTags.industry));
        putIfSet(out, "sector", text(FixTags.sector));
        return out;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (LogUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * The positions held in this contract, one per partition, as the position updates built them.
     */
    public PortfolioPositions portfolioPositions() {
        return new PortfolioPositions(tickBuffer.getActiveItems());
    }

    /**
     * A record of a leg is shown under its combo; the others are primary.
     */
    public boolean isPrimary() {
        return parent == null;
    }

    /**
     * A chart can be shown when the details name the periods charts are available for.
     */
    public boolean isShowChart() {
        return getDetails() != null && LogUtils.isNotEmpty(getDetails().getAvailableChartPeriods());
    }

    /**
     * Delayed values are marked (shown in italics).
     */
    public boolean isShowMarker() {
        return Boolean.TRUE.equals(getDelayed());
    }

    /**
     * The account data of the record, which names the account orders for it are placed in.
     */
    public AccountInfo getSession() {
        return getAccountInfo();
    }

    /**
     * The record belongs to the session's default account.
     */
    public boolean isDefaultAccount() {
        String accountKey = getAccountKey();
        return accountKey != null && accountKey.equals(TradingControl.getInstance().getAccountId());
    }

    public String getAccountKey() {
        return getAccountInfo().getAccountId();
    }

    // ---- values the subscription delivers

    public String getAskPrice() {
        return text(FixTags.askPrice);
    }

    public String ask() {
        return text(FixTags.askPrice);
    }

    public String getBidPrice() {
        return text(FixTags.bidPrice);
    }

    public String bid() {
        return text(FixTags.bidPrice);
    }

    /** The 52-week low (its readers show it beside the low, under the 52-week title). */
    public String getAskSize() {
        return text(FixTags.week52Low);
    }

    /** The 52-week high (its readers show it beside the high, under the 52-week title). */
    public String getBidSize() {
        return text(FixTags.week52High);
    }

    public String getLastPrice() {
        return text(FixTags.lastPrice);
    }

    public String getLastPriceText() {
        return text(FixTags.lastPrice);
    }

    public String getDisplayValue() {
        return text(FixTags.lastPrice);
    }

    public String getFormattedPrice() {
        return text(FixTags.lastPrice);
    }

    public String getHigh() {
        return text(FixTags.high);
    }

    public String getLow() {
        return text(FixTags.low);
    }

    public String getOpen() {
        return text(FixTags.openPrice);
    }

    public String getClose() {
        return text(FixTags.closePrice);
    }

    public String getVolume() {
        return text(FixTags.volume);
    }

    public String getDailyPnl() {
        return text(FixTags.dailyPnl);
    }

    public String getHigh52Week() {
        return text(FixTags.week52High);
    }

    public String getLow52Week() {
        return text(FixTags.week52Low);
    }

    public String getAvgDailyVolume() {
        return text(FixTags.averageDailyVolume);
    }

    public String getHistoricVol() {
        return text(FixTags.historicVol);
    }

    public String getImpliedVol() {
        return text(FixTags.optionsImplVol);
    }

    public String getImpliedVolatility() {
        return text(FixTags.optionsImplVol);
    }

    public String getIvLast() {
        return text(FixTags.impliedVolumeLast);
    }

    public String getDelta() {
        return text(FixTags.deltaGreek);
    }

    public String getGamma() {
        return text(FixTags.gammaGreek);
    }

    public String getTheta() {
        return text(FixTags.thetaGreek);
    }

    public String getVega() {
        return text(FixTags.vegaGreek);
    }

    public String getPe() {
        return text(FixTags.pe);
    }

    public String getEps() {
        return text(FixTags.eps);
    }

    public String getExDate() {
        return text(FixTags.exDate);
    }

    public String getDividend() {
        return text(FixTags.dividend);
    }

    public String getDividendAmount() {
        return text(FixTags.dividendAmount);
    }

    public String getDividendYield() {
        return text(FixTags.dividendYield);
    }

    public String getAveragePrice() {
        return text(FixTags.averagePrice);
    }

    public String getAvgPrice() {
        return text(FixTags.averagePrice);
    }

    public String positionText() {
        return text(FixTags.formattedPosition);
    }

    public String getCurrency() {
        return text(FixTags.currency);
    }

    /** The ask (its readers show it as the ask price). */
    public String getCurrencyCode() {
        return text(FixTags.askPrice);
    }

    public String getCusip() {
        return text(FixTags.cusip);
    }

    public String getIsin() {
        return text(FixTags.isin);
    }

    public String getDebtClass() {
        return text(FixTags.debtClass);
    }

    /** Today's low (its readers show it as today's low). */
    public String getBondRating() {
        return text(FixTags.low);
    }

    public String getMoodyRating() {
        return text(FixTags.bondRating);
    }

    /** The ask size (its readers show it as the ask size). */
    public String getBondType() {
        return text(FixTags.askSize);
    }

    public String getStateCode() {
        return text(FixTags.stateCode);
    }

    public String getOrganizationType() {
        return text(FixTags.organizationType);
    }

    public String getIssuer() {
        return text(FixTags.bondIssuer);
    }

    /** The volume (its readers show it in the volume column and field). */
    public String getBondIssuer() {
        return text(FixTags.volume);
    }

    public String getCoupon() {
        return text(FixTags.couponRate);
    }

    public String getCouponRate() {
        return text(FixTags.couponRate);
    }

    public String getCouponType() {
        return text(FixTags.bondFixedData);
    }

    public String getLastTradeDate() {
        return text(FixTags.lastTradingDate);
    }

    public String getMaturityDate() {
        return text(FixTags.lastTradingDate);
    }

    public String getIssueDate() {
        return text(FixTags.issueDate);
    }

    public String getSettlementDate() {
        return text(FixTags.lastTradingDate);
    }

    public String getIndustry() {
        return text(FixTags.industry);
    }

    public String getCategory() {
        return text(FixTags.category);
    }

    public String getSector() {
        return text(FixTags.sector);
    }

    public String getMultiplier() {
        return text(FixTags.multiplier);
    }

    public Double getStrikePrice() {
        return parsePrice(text(FixTags.strike));
    }

    public String getRightType() {
        return text(FixTags.right);
    }

    public String getExpiry() {
        return text(FixTags.expirationDate);
    }

    public String getContractMonth() {
        return text(FixTags.contractMonth);
    }

    public String getMarketDataCode() {
        return text(FixTags.marketDataAvailability);
    }

    public String getAvailabilityCode() {
        return text(FixTags.marketDataAvailability);
    }

    public String getDataCode() {
        return text(FixTags.marketDataAvailability);
    }

    public String getQuoteStatus() {
        return text(FixTags.marketDataAvailability);
    }

    public String bboExchange() {
        return text(FixTags.bboExchange);
    }

    public String getSummary() {
        return text(FixTags.bboExchange);
    }

    public String getUpdateTime() {
        return text(FixTags.snapshotTime);
    }

    public String getPriceHint() {
        return text(FixTags.priceRenderingHint);
    }

    public String getSizeHint() {
        return text(FixTags.sizeDisplayFormatter);
    }

    /** The symbols of the positions related to this contract, as the market data gives them. */
    public String getOrderTypes() {
        return text(FixTags.relatedPositionData);
    }

    public String getValidExchanges() {
        return text(FixTags.exchange);
    }

    /** The unrealized P&L, as every reader of the record takes it. */
    public String getExchangeCode() {
        return text(FixTags.unrealizedPnl);
    }

    /** Today's high (its readers show it as today's high). */
    public String getSettlement() {
        return text(FixTags.high);
    }

    public String getFallbackPrice() {
        return text(FixTags.closePrice);
    }

    public String getYtdChange() {
        return text(FixTags.changePercent);
    }

    public String getLocalSymbol() {
        return text(FixTags.symbol);
    }

    public String localSymbol() {
        return text(FixTags.symbol);
    }

    public String getTradingHours() {
        return text(FixTags.tradingDayTime);
    }

    public String getUnderlyingSymbol() {
        return text(FixTags.symbol);
    }

    public String getRequestedSymbol() {
        return text(FixTags.symbol);
    }

    public String getRawSymbol() {
        return text(FixTags.symbol);
    }

    public String getShortName() {
        return text(FixTags.symbol);
    }

    public String getTradingClassLabel() {
        return text(FixTags.tradingClassLabel);
    }

    public String getPriceType() {
        return text(FixTags.priceType);
    }

    public String getSessionMode() {
        return text(FixTags.timePeriod);
    }

    /** The bid size (its readers show it as the bid size). */
    public String getTimeZone() {
        return text(FixTags.bidSize);
    }

    public String getCountry() {
        return text(FixTags.contractDescription4);
    }

    /** The bid (its readers show it as the bid price). */
    public String getRegion() {
        return text(FixTags.bidPrice);
    }

    public String getDescription1() {
        return text(FixTags.contractDescription1);
    }

    public String getDescription2() {
        return text(FixTags.contractDescription2);
    }

    public String getDescription3() {
        return text(FixTags.contractDescription3);
    }

    public String getDescription4() {
        return text(FixTags.contractDescription4);
    }

    public String getSharesOutstanding() {
        return text(FixTags.mktCap);
    }

    public String getFundFamily() {
        return text(FixTags.companyHeader);
    }

    public String getFundName() {
        return text(FixTags.companyName);
    }

    public String getIndexName() {
        return text(FixTags.companyName);
    }

    public String getIndexType() {
        return text(FixTags.instrumentType);
    }

    public String getIndexTypeValue() {
        return text(FixTags.instrumentType);
    }

    public int getProviderCode() {
        return parseInt(text(FixTags.newsProvider), 0);
    }

    /** The calendar days to the last trading day (its readers show it in that column). */
    public String getProviderLabel() {
        return text(FixTags.calendarsDaysToLtd);
    }

    /** The change (its readers show it as the quote's change). */
    public String getSourceName() {
        return text(FixTags.changePrice);
    }

    public String getRawJson() {
        return text(FixTags.jsonPayload);
    }

    public String getStrategy() {
        return text(FixTags.comboLegType);
    }

    public String tradingRestriction() {
        return text(FixTags.tradingIneligibilityReasons);
    }

    public String getTradingState() {
        return text(FixTags.canBeTraded);
    }

    public String getStatus() {
        return text(FixTags.marketDataAvailability);
    }

    public String status() {
        return text(FixTags.marketDataAvailability);
    }

    public String availability() {
        return text(FixTags.marketDataAvailability);
    }

    /**
     * The text colour the server gives the quote, as RGB; 0 when none.
     */
    public int getColor() {
        String color = text(FixTags.fgColor);
        if (LogUtils.isEmpty(color)) {
            return 0;
        }
        try {
            return (int) Long.parseLong(color.startsWith("#") ? color.substring(1) : color, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getTrend() {
        return text(FixTags.changePrice);
    }

    public String getDisplayTooltip() {
        return text(FixTags.contractDescription3);
    }

    public String getLabel() {
        return text(FixTags.contractDescription1);
    }

    public String getDescriptionText() {
        return text(FixTags.contractDescription2);
    }

    public String getLocalizedDescription() {
        return text(FixTags.contractDescription2);
    }

    public String getLocalizedName() {
        return text(FixTags.companyName);
    }

    public String getLastDescription() {
        return text(FixTags.contractDescription3);
    }

    public String getExchangeName() {
        return text(FixTags.exchange);
    }

    public String getPrimaryExchange() {
        return text(FixTags.listingExchange);
    }

    public String primaryExchange() {
        return text(FixTags.listingExchange);
    }

    public String displayExchange() {
        return text(FixTags.exchange);
    }

    public String exchange() {
        return text(FixTags.exchange);
    }

    public String getExchange() {
        return text(FixTags.exchange);
    }

    public String getTickSize() {
        return text(FixTags.priceIncrement);
    }

    public String getMinTick() {
        return text(FixTags.priceIncrement);
    }

    public String getIbcid() {
        return text(FixTags.conid);
    }

    /**
     * The security type; a record without one (an account value) gives its value instead, which
     * is what the account data readers take from it.
     */
    public String getSecurityType() {
        String type = text(FixTags.secType);
        return type != null ? type : text(FixTags.lastPrice);
    }

    public String getSecTypeCode() {
        return text(FixTags.secType);
    }

    public String typeCode() {
        return text(FixTags.marketDataAvailability);
    }

    public String getProductCode() {
        return text(FixTags.tradingClass);
    }

    public String getDividendDate() {
        return text(FixTags.exDate);
    }

}
