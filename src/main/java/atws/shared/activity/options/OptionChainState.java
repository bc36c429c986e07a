/*
 * Keeps the selection state of a contract-chain screen on top of AbstractQuoteCache: the chosen
 * symbol, expiry, right and strike, the filter lists the server returns, and cached quote groups
 * keyed by request. Loading runs in stages: loadStrikes fills the strike list for a symbol and
 * expiry, loadQuotes and requestQuotes fetch the contracts matching every filter, and
 * loadContracts fetches bond filter groups. Each stage first consults the cache, and otherwise
 * sets a loading flag and starts a timeout. Replies are applied only when they still match the
 * current selection, and each state change ends with a SelectionListener call so the screen can
 * redraw. Timer and filter callbacks post their changes to the platform thread.
 */
package atws.shared.activity.options;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.TimerThread;

import atws.shared.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.lang.ResourceLookup;

import contract.BondFilteringCommand;
import contract.BondFilteringCommand.FilterGroup;
import contract.BondFilteringCommand.FilterValue;
import contract.ContractDescription;
import contract.ContractDetails;
import contract.ContractRequest2;
import contract.ContractResponse;
import contract.ContractType;
import contract.SecType;
import contract.SecurityTypeGroup;
import contract.SecurityTypeGroupList;
import contract.SymbolSearchRequest;
import contract.TypeGroupSection;

import app.quote.QuotePersistentItem;

import pricing.TradingControl;

import app.store.ListItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class OptionChainState extends AbstractQuoteCache {

    /**
     * The two right choices offered on screen; the "Call" key is the same string that getQuotes,
     * updateQuotes and resetAll compare against to pick the call side.
     */
    public static final ListItem[] rightChoices =
            new ListItem[]{new ListItem("Call", ResourceLookup.getString(AppResources.StringRes.CALL)), new ListItem("Put", ResourceLookup.getString(AppResources.StringRes.PUT))};

    // Cache key used when the request carries no filter values
    private static final String emptyMarker = joinKey(
            "NO_RIGHT",
            "NO_STRIKE",
            "NO_DVD_PROTECT",
            "NO_CLASS",
            "NO_MULTIPLIER"
    );

    /**
     * Filter JSON sent with quote requests only when the bond filter result is complete or all
     * strikes are wanted; it is part of the request, so it must match between loading and lookup.
     */
    private JSONObject jsonData;
    private boolean snapshot;
    private boolean complete;
    /**
     * Contract picked in the loaded list; applyQuotes fills it from the first quote of the
     * selected contract's vector when it is still null.
     */
    private QuoteLabel selected;
    private boolean enabled;
    /**
     * Pending timeout, or null when none; set by startTimeout, cleared by cancelTimeout under
     * lock, and read by the timer callback to tell whether the load is still outstanding.
     */
    private TimerThread timeoutTimer;
    /**
     * The three loading flags mark which stage is waiting for the server; the getters for strike
     * and selection return null while their stage is loading.
     */
    private boolean loadingStrikes;
    private boolean loadingContracts;
    private boolean loadingDetails;
    private boolean strikesEmpty;
    private boolean quotesEmpty;
    private String statusMessage;
    private String defaultSymbol;
    private String defaultExpiry;
    private String defaultRight;
    /**
     * Strike currently chosen; updateQuotes replaces it with the middle listed strike when it is
     * not in the loaded list.
     */
    private String strike;
    private String selectedContract;
    private String tradingClass2;
    private String multiplier;
    private String dividendProtection;
    private TypeGroupSection.ValueGroup<String> expiries;
    private TypeGroupSection.ValueGroup<String> strikes;
    private TypeGroupSection.ValueGroup<String> tradingClasses;
    /**
     * Description returned with the last quote response, stored per filter code in the cache entry
     * so that a cache hit restores it.
     */
    private String activeKey;
    private FilterValue<String> selectedExpiry;
    /**
     * Expiry choices built from the issuer pairs of the applied group, with the first pair
     * selected.
     */
    private TypeGroupSection.ValueGroup<FilterValue<String>> expiryList;
    /**
     * Guards timeoutTimer between cancelTimeout and the timer callback.
     */
    private Object lock = new Object();

    private boolean allStrikes = false;

    /**
     * Bond filter groups from the last loadContracts reply; refilled in place so references held
     * by callers see the new content.
     */
    private final List<FilterGroup> contracts = new ArrayList<>();

    /**
     * Atomic because loadContracts resets it on the calling thread and the filter reply sets it
     * from a posted runnable.
     */
    private final AtomicBoolean dataLoaded = new AtomicBoolean(false);

    private final SelectionListener listener;

    public OptionChainState(SelectionListener listener) {
        this.listener = listener;
    }

    public boolean isLoadingStrikes() {
        return loadingStrikes;
    }

    public boolean isLoadingContracts() {
        return loadingContracts;
    }

    public boolean isLoadingDetails() {
        return loadingDetails;
    }

    public boolean isStrikesEmpty() {
        return strikesEmpty;
    }

    public boolean isQuotesEmpty() {
        return quotesEmpty;
    }

    /**
     * The live symbol from the base class wins; the saved default is used only when none is set.
     * getExpiry and getRight below follow the same rule.
     */
    public String getSymbol() {
        return currentSymbol() != null ? currentSymbol() : defaultSymbol;
    }

    public String getExpiry() {
        return currentExpiry() != null ? currentExpiry() : defaultExpiry;
    }

    public String getRight() {
        return currentRight() != null ? currentRight() : defaultRight;
    }

    public String getStrike() {
        // Null while strikes load, so a quote request or cache key built during that time carries
        // no strike.
        return loadingStrikes ? null : currentStrike() != null ? currentStrike() : strike;
    }

    public String getSelectedContract() {
        return selectedContract;
    }

    public QuoteLabel getSelected() {
        // Null while contracts load, so callers never see a selection from the previous list.
        return loadingContracts ? null : selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTradingClass() {
        return tradingClass2;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public String getDividendProtection() {
        return dividendProtection;
    }

    public TypeGroupSection.ValueGroup<String> getExpiries() {
        return expiries;
    }

    public TypeGroupSection.ValueGroup<String> getStrikes() {
        return strikes;
    }

    public TypeGroupSection.ValueGroup<String> getTradingClasses() {
        return tradingClasses;
    }

    public String getActiveKey() {
        return activeKey;
    }

    public List<FilterGroup> getContracts() {
        return contracts;
    }

    public boolean isComplete() {
        return complete;
    }

    public FilterValue<String> getSelectedExpiry() {
        return selectedExpiry;
    }

    public TypeGroupSection.ValueGroup<FilterValue<String>> getExpiryList() {
        return expiryList;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public boolean isAllStrikes() {
        return allStrikes;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public boolean isDataLoaded() {
        return dataLoaded.get();
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void setDefaultSymbol(String symbol) {
        defaultSymbol = symbol;
    }

    public void setDefaultExpiry(String expiry) {
        defaultExpiry = expiry;
    }

    public void setDefaultRight(String right) {
        defaultRight = right;
    }

    public void setStrike(String newStrike) {
        strike = newStrike;
    }

    public void setSelected(QuoteLabel label) {
        selected = label;
    }

    public void setSelectedContract(String key) {
        selectedContract = key;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setMultiplier(String value) {
        multiplier = value;
    }

    public void setTradingClass(String value) {
        tradingClass2 = value;
    }

    public void setDividendProtection(String value) {
        dividendProtection = value;
    }

    public void setSnapshot(boolean value) {
        snapshot = value;
    }

    public void setAllStrikes(boolean value) {
        allStrikes = value;
    }

    public void setSelectedExpiry(FilterValue<String> value) {
        selectedExpiry = value;
    }

    public void setJsonData(JSONObject value) {
        jsonData = value;
    }

    /**
     * Call and put strike lists cached for the current symbol and expiry: calls come from the
     * secondary vector, anything else from the primary, matching how refreshQuotes builds the
     * entry with puts first. Returns an empty vector when nothing is cached.
     */
    public ObjectVector getQuotes() {
        ContractRequest2 request = new ContractRequest2()
                .symbol(getSymbol())
                .expiry(getExpiry())
                .secType(getSecurityType());
        CacheEntry entry = getEntry(request);
        ObjectVector result = new ObjectVector();
        if (entry != null) {
            result = LogUtils.equalsIgnoreEmpty(getRight(), "Call") ? entry.getSecondary() : entry.getPrimary();
        }
        return result;
    }

    /**
     * Builds the same request shape as loadQuotes (jsonData only when complete or all strikes,
     * plus the expiry filter) so the lookup hits the entry stored by applyResponse.
     */
    public Hashtable<String, ObjectVector> getQuotesTable() {
        Hashtable<String, ObjectVector> result = new Hashtable<>();
        ContractRequest2 request = new ContractRequest2().symbol(getSymbol()).expiry(getExpiry()).secType(getSecurityType());
        if (isComplete() || isAllStrikes()) {
            request.jsonData(jsonData);
        }
        final FilterValue<String> filter = getSelectedExpiry();
        if (filter != null) {
            request.expiryFilter(filter.getValue());
        }
        CacheEntry entry = getEntry(request);
        if (entry != null) {
            // Filter code from right, strike, trading class, multiplier and dividend protection;
            // when it is empty the shared marker key is used, the same rule requestQuotes and
            // applyResponse follow.
            String code = joinKey(getRight(), getStrike(), getTradingClass(), getMultiplier(), getDividendProtection());
            result = entry.getGroup(LogUtils.isEmpty(code) ? emptyMarker : code);
        }
        return result;
    }

    @Override
    protected void updateList(String cacheKey, ContractResponse response) {
        listener.onListUpdated(cacheKey, response.getItems());
    }

    @Override
    protected void updateKey(String cacheKey, String value) {
        listener.onKeyChanged(cacheKey, describeSymbol(value));
    }

    @Override
    protected void setLoading(boolean value) {
        listener.onLoadingChanged(value);
    }

    @Override
    protected void reportError(String message) {
        listener.onError(message);
    }

    /**
     * Rebuilds the detail of the current contract and hands it to the listener as a child screen.
     */
    @Override
    protected void refreshSelection() {
        ContractDescription description = getContractDescription();
        ContractDetails details = getContractDetails();
        listener.addChild(buildDetail(description, details));
    }

    /**
     * Passes the one quote for the loaded details to the listener, then clears the right, expiry,
     * strike and trading class filters and the session so the next search starts unfiltered.
     */
    @Override
    protected void applyContractDetails(ContractDetails details) {
        ContractSelection contractSelection = buildDetail(getContractDescription(), details);
        List<QuotePersistentItem> quotesForStore = new ArrayList<>();
        quotesForStore.add(contractSelection.getQuoteItem());
        listener.onQuotesLoaded(quotesForStore);
        setRightFilter(null);
        setExpiryFilter(null);
        setStrikeFilter(null);
        setTradingClassFilter(null);
        setSession(null);
    }

    /**
     * Prefers the description's exchange, text and symbol and falls back to the details when no
     * description exists; details must not be null, since its underlying and company name are
     * always read.
     */
    private ContractSelection buildDetail(ContractDescription description, ContractDetails details) {
        String exchange = description == null ? details.getListingExchange() : description.getListingExchange();
        String symbol = details.getUnderlying();
        String companyName = details.getCompanyName();
        String securityType = getSecurityGroup().getLabel();
        String description1 = description == null ? details.getDescription() : description.getDescription();
        String description2 = description == null ? null : description.getDescription2();
        String chartPeriods = details.getAvailableChartPeriods();
        String derivativeSymbol = description == null ? symbol : description.getSymbol();
        QuotePersistentItem quoteItem = getCurrentQuoteItem();
        return new ContractSelection(quoteItem, symbol, companyName, securityType, chartPeriods, derivativeSymbol, description1, description2, exchange);
    }

    /**
     * Also reports pending work while any trading class, expiry or strike list is loaded and
     * non-empty.
     */
    @Override
    protected boolean hasPendingRequests() {
        return super.hasPendingRequests()
                || tradingClasses != null && !LogUtils.isEmpty(tradingClasses.getValues())
                || expiries != null && !LogUtils.isEmpty(expiries.getValues())
                || strikes != null && !LogUtils.isEmpty(strikes.getValues());
    }

    /**
     * Clears the filter lists, defaults and bond data but leaves the loading flags, strike,
     * selection and status message as they are; resetAll clears those too.
     */
    @Override
    public void resetValues() {
        super.resetValues();
        tradingClasses = null;
        expiries = null;
        strikes = null;
        defaultExpiry = null;
        defaultRight = null;
        defaultSymbol = null;
        selectedExpiry = null;
        jsonData = null;
        snapshot = false;
        contracts.clear();
    }

    @Override
    public void setVisible(boolean value) {
        // The listener's onShow call is made only when the state is hidden, and before the base
        // class sees the change.
        if (!value) {
            listener.onShow();
        }
        super.setVisible(value);
    }

    /**
     * Prefixes the message with the quotes error text, reports it through the listener, then asks
     * the listener for the price ladder.
     */
    @Override
    protected void showQuoteError(String message) {
        reportError(StringUtils.concat(ResourceLookup.getString(AppResources.StringRes.QUOTES_MSG_5), message));
        listener.getPriceLadder();
    }

    /**
     * Drops the picked contract and session, then reloads strikes when the security type has them,
     * or the quote list directly otherwise.
     */
    public void resetSelection() {
        selected = null;
        selectedContract = null;
        setSession(null);
        if (canLoadStrikes()) {
            loadStrikes(getSymbol(), getExpiry());
        } else {
            loadQuotes();
        }
    }

    /**
     * A cached strike list is applied at once; otherwise the loading flag and status are set and
     * the listener is told before the base class sends the request, so the screen shows the
     * loading state first.
     */
    @Override
    public void loadStrikes(final String symbol, final String expiry) {
        strikesEmpty = false;
        quotesEmpty = false;
        ContractRequest2 request = new ContractRequest2().symbol(symbol).expiry(expiry).secType(getSecurityType());
        CacheEntry entry = getEntry(request);
        if (entry != null) {
            updateQuotes(symbol, expiry, entry.getSecondary(), entry.getPrimary());
        } else {
            startTimeout();
            loadingStrikes = true;
            statusMessage = ResourceLookup.getString(AppResources.StringRes.LOADING_STRIKES);
            listener.onDisconnected();
            super.loadStrikes(symbol, expiry);
        }
    }

    /**
     * Makes room before storing a new entry; the entry holds puts as primary and calls as
     * secondary, the order getQuotes and loadStrikes read them back in.
     */
    @Override
    protected void refreshQuotes(final String symbol, final String expiry, ObjectVector calls, ObjectVector puts) {
        trimIfFull();
        ContractRequest2 request = new ContractRequest2().symbol(symbol).expiry(expiry);
        CacheEntry entry = new CacheEntry(puts, calls);
        putEntry(request, entry);
        updateQuotes(symbol, expiry, calls, puts);
    }

    /**
     * True only when a symbol is set and either an expiry filter is selected or the symbol has no
     * name yet.
     */
    @Override
    protected boolean needsStrikeReload() {
        boolean result = false;
        if (hasSymbol()) {
            boolean hasName = !LogUtils.isEmpty(getSymbolName());
            if (!LogUtils.isNullOrEmpty(selectedExpiry) || !hasName) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Besides the base handling, takes the first issuer pair of the group as the selected expiry;
     * an empty pair list leaves the previous expiry and list in place.
     */
    @Override
    protected void onSecurityTypes(SecurityTypeGroupList groups, SecurityTypeGroup group, boolean persist, boolean symbolFlag) {
        super.onSecurityTypes(groups, group, persist, symbolFlag);
        List<FilterValue<String>> pairs = group.getIssuerPairs();
        if (!LogUtils.isEmpty(pairs)) {
            selectedExpiry = pairs.get(0);
            expiryList = new TypeGroupSection.ValueGroup<>(pairs, selectedExpiry);
        }
    }

    /**
     * Ignored unless symbol and expiry still match the current ones, so a late reply for an
     * earlier choice changes nothing on screen.
     */
    private void updateQuotes(final String symbol, final String expiry, ObjectVector calls, ObjectVector puts) {
        if (LogUtils.equalsIgnoreEmpty(symbol, getSymbol()) && LogUtils.equalsIgnoreEmpty(expiry, getExpiry())) {
            cancelTimeout();
            loadingStrikes = false;
            strikesEmpty = false;
            ObjectVector quotes = LogUtils.equalsIgnoreEmpty(getRight(), "Call") ? calls : puts;
            int index = -1;
            // Fall back to the middle strike when the current one is not listed
            if (quotes == null || !quotes.contains(strike)) {
                if (quotes != null && !quotes.isEmpty()) {
                    // Middle of the list, rounding down: five strikes give index (5-1)/2 = 2, the
                    // third; four give (4-1)/2 = 1, the second.
                    index = (quotes.size() - 1) / 2;
                }
                // Index stays -1 only for a null or empty list, which marks the strikes empty and
                // shows the empty-list message.
                if (index >= 0) {
                    strike = (String) quotes.get(index);
                    statusMessage = null;
                } else {
                    strikesEmpty = true;
                    strike = null;
                    statusMessage = ResourceLookup.getString(AppResources.StringRes.STRIKE_LIST_EMPTY);
                }
            }
            listener.onDisconnected();
        }
    }

    /**
     * Strike load failure: stops the timeout, marks strikes empty with no strike, and shows and
     * reports the message.
     */
    @Override
    protected void showStatusError(String message) {
        cancelTimeout();
        strikesEmpty = true;
        strike = null;
        loadingStrikes = false;
        statusMessage = message;
        reportError(message);
        listener.onDisconnected();
    }

    public void loadContracts() {
        // Does nothing while a filter request is already pending; with no selected expiry it
        // reports a load failure instead.
        if (!loadingDetails) {
            final FilterValue<String> selected = selectedExpiry;
            if (selected != null) {
                quotesEmpty = false;
                jsonData = null;
                this.selected = null;
                // Reset before the request so isContractSelectable stays false for bonds until a
                // reply or error arrives.
                dataLoaded.set(false);
                startTimeout();
                loadingDetails = true;
                statusMessage = ResourceLookup.getString(AppResources.StringRes.LOADING_CONTRACTS);
                listener.onDisconnected();
                TradingControl.getInstance().requestFilters(selected.getValue(), new BondFilteringCommand.Listener() {
                    @Override
                    public void onFilters(final List<FilterGroup> groups, final boolean complete) {
                        // The timeout is cancelled on the callback's thread; every field change is
                        // posted to the platform thread.
                        cancelTimeout();
                        BaseTwsPlatform.post(new Runnable() {
                            @Override
                            public void run() {
                                dataLoaded.set(true);
                                loadingDetails = false;
                                OptionChainState.this.complete = complete;
                                // Since snapshot is reset just above, a complete result passes
                                // false as the first argument; an incomplete one passes null.
                                snapshot = false;
                                jsonData = null;
                                List<FilterValue<String>> currency = BondFilteringCommand.findCurrencyFilter(groups);
                                // JSON is built when the result is complete or a currency filter
                                // exists; the currency list is included only when all strikes are
                                // wanted.
                                if (isComplete() || !LogUtils.isEmpty(currency)) {
                                    jsonData = BondFilteringCommand.createFilterJson(isComplete() ? isSnapshot() : null, isAllStrikes() ? currency : null);
                                }
                                contracts.clear();
                                contracts.addAll(groups);
                                listener.onDisconnected();
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        cancelTimeout();
                        BaseTwsPlatform.post(new Runnable() {
                            @Override
                            public void run() {
                                // An error still counts as loaded, so the loading flag is cleared
                                // and the screen can leave its waiting state.
                                dataLoaded.set(true);
                                loadingDetails = false;
                                showQuoteError(message);
                            }
                        });
                    }
                });
            } else {
                showQuoteError(ResourceLookup.getString(AppResources.StringRes.LOADING_DATA_FAILED));
            }
        }
    }

    /**
     * Only when some filter list is loaded, drops the cached entry of the current symbol and
     * expiry and the lists and values that came from it.
     */
    public void clearCachedData() {
        if (expiries != null || strikes != null || tradingClasses != null) {
            removeEntry(getSymbol(), getExpiry());
            expiries = null;
            strikes = null;
            tradingClasses = null;
            tradingClass2 = null;
            dividendProtection = null;
            multiplier = null;
        }
    }

    /**
     * Dividend protection is cleared with the trading classes because it is chosen within them.
     */
    public void clearTradingClasses() {
        tradingClasses = null;
        dividendProtection = null;
    }

    /**
     * Multiplier is cleared with the strikes because it is chosen within them.
     */
    public void clearStrikes() {
        strikes = null;
        multiplier = null;
    }

    /**
     * For futures, removes only the cached group keyed by the current trading class, so the next
     * quote request for that class goes to the server; the other groups of the entry stay.
     */
    public void clearQuoteCache() {
        if (LogUtils.equalsIgnoreCase(getSecurityGroup().getLabel(), SecType.FUTURE.getCode())) {
            ContractRequest2 request = new ContractRequest2().symbol(getSymbol()).expiry(getExpiry()).secType(getSecurityType());
            CacheEntry entry = getEntry(request);
            if (entry != null) {
                String tradingClass1 = getTradingClass();
                entry.removeGroup(joinKey(null, null, tradingClass1, null, null));
            }
        }
        strikes = null;
        multiplier = null;
        tradingClasses = null;
        dividendProtection = null;
    }

    /**
     * Clears the pick and session first; when the base class does not allow a quote load, nothing
     * is requested and the selection stays empty.
     */
    public void loadQuotes() {
        selected = null;
        setSession(null);
        if (canLoadQuotes()) {
            ContractRequest2 request = new ContractRequest2().secType(getSecurityType());
            request.symbol(getSymbol()).expiry(getExpiry()).right(getRight()).strike(getStrike()).tradingClass(tradingClass2).multiplier(multiplier).dividendProtection(dividendProtection).expiryFilter(selectedExpiry != null ? selectedExpiry.getValue() : null);
            // Same condition as getQuotesTable so the stored group can be found again under the
            // same request.
            if (complete || allStrikes) {
                request.jsonData(jsonData);
            }
            requestQuotes(request);
        }
    }

    /**
     * A cache hit restores the stored active key and applies the group without a server call; a
     * miss, or a missing group for this filter code, starts the timeout and forwards the request.
     */
    @Override
    public void requestQuotes(ContractRequest2 request) {
        quotesEmpty = false;
        CacheEntry entry = getEntry(request);
        Hashtable<String, ObjectVector> data = null;
        String code = null;
        if (entry != null) {
            code = joinKey(request.getRight(), request.getStrike(), request.getTradingClass(), request.getMultiplier(), request.getDividendProtection());
            if (LogUtils.isEmpty(code)) {
                code = emptyMarker;
            }
            data = entry.getGroup(code);
        }
        if (data == null) {
            startTimeout();
            loadingContracts = true;
            statusMessage = ResourceLookup.getString(AppResources.StringRes.LOADING_CONTRACTS);
            listener.onDisconnected();
            super.requestQuotes(request);
        } else {
            activeKey = entry.getValue(code);
            applyQuotes(request, data);
        }
    }

    /**
     * Non-empty lists replace the loaded expiries, strikes and trading classes; empty or missing
     * ones keep the previous lists so a narrower reply does not wipe filter choices.
     */
    @Override
    protected void applyResponse(ContractRequest2 request, TypeGroupSection response) {
        if (response != null) {
            TypeGroupSection.ValueGroup<String> group = response.getPrimaryValues();
            if (group != null && !LogUtils.isEmpty(group.getValues())) {
                expiries = response.getPrimaryValues();
            }
            group = response.getSecondaryValues();
            if (group != null && !LogUtils.isEmpty(group.getValues())) {
                strikes = group;
            }
            group = response.getTertiaryValues();
            if (group != null && !LogUtils.isEmpty(group.getValues())) {
                tradingClasses = group;
            }
            refreshFilters();
        }
        // The description becomes the active key and is stored under the filter code, so a later
        // cache hit in requestQuotes shows the same key.
        activeKey = response != null ? response.getDescription() : null;
        trimIfFull();
        CacheEntry entry = getEntry(request);
        String code = joinKey(request.getRight(), request.getStrike(), request.getTradingClass(), request.getMultiplier(), request.getDividendProtection());
        if (LogUtils.isEmpty(code)) {
            code = emptyMarker;
        }
        // Items are grouped by symbol and stored under the filter code, in the existing entry or a
        // new one, before being applied.
        Hashtable<String, ObjectVector> map = response != null ? groupBySymbol(response.getItems()) : null;
        if (entry != null) {
            entry.putGroup(code, map);
        } else {
            entry = new CacheEntry(null, null);
            entry.putGroup(code, map);
            putEntry(request, entry);
        }
        entry.putValue(code, activeKey);
        applyQuotes(request, map);
    }

    /**
     * Applied only when symbol, expiry, right and strike all match the current selection; a reply
     * for an older choice stays cached but leaves the screen untouched.
     */
    protected void applyQuotes(ContractRequest2 request, Hashtable<String, ObjectVector> map) {
        if (LogUtils.equalsIgnoreEmpty(getSymbol(), request.getSymbol())
                && LogUtils.equalsIgnoreEmpty(getExpiry(), request.getExpiry())
                && LogUtils.equalsIgnoreEmpty(getRight(), request.getRight())
                && LogUtils.equalsIgnoreEmpty(request.getStrike(), getStrike())) {
            cancelTimeout();
            loadingContracts = false;
            quotesEmpty = false;
            statusMessage = null;
            if (map == null || map.isEmpty()) {
                quotesEmpty = true;
                selectedContract = null;
                selected = null;
            } else {
                // With no contract picked, takes the first key the table's enumeration yields; a
                // kept key missing from the new table leaves the selection unchanged.
                if (selectedContract == null) {
                    selectedContract = map.keys().nextElement();
                }
                ObjectVector vector = map.get(selectedContract);
                if (selected == null && vector != null) {
                    selected = (QuoteLabel) vector.get(0);
                }
            }
            listener.onDisconnected();
        }
    }

    /**
     * Quote load failure: stops the timeout, clears the pick and shows the message, or the generic
     * quotes message when it is empty.
     */
    @Override
    protected void onQuotesError(String message) {
        cancelTimeout();
        quotesEmpty = true;
        selectedContract = null;
        selected = null;
        loadingContracts = false;
        statusMessage = LogUtils.isEmpty(message) ? ResourceLookup.getString(AppResources.StringRes.QUOTES_MSG_3) : message;
        reportError(statusMessage);
        listener.onDisconnected();
    }

    /** Looks up contracts for the text typed; the security type narrows the search. */
    public void startSearch(String query, SymbolSearchRequest.SearchPattern pattern, String secType) {
        fetchContract(query, pattern, secType);
    }

    /** The security type groups the last search found. */
    public SecurityTypeGroupList getGroupList() {
        return getSecTypeInfo();
    }

    public String getSelectedSymbol() {
        return getSymbol();
    }

    public boolean isBondType() {
        return isBond();
    }

    /** Rows of the contract list shown before the "more" row; bonds list every contract. */
    private static final int DISPLAY_ROWS = 5;

    /** The leg picked on the search results, and the contracts checked on the select screen. */
    private SecurityTypeGroup selectedLeg;
    /**
     * Contracts checked on the select screen; commit prefers them over the single selected
     * contract.
     */
    private final List<QuoteLabel> selections = new ArrayList<>();

    /**
     * Applies the leg the user picked on a search result. The group is applied for real, so it
     * either prompts for the missing fields or requests the details; quickAdd is passed on as the
     * price-ladder/no-prompt flag.
     */
    public void selectLeg(SecurityTypeGroupList groups, SecurityTypeGroup leg, boolean quickAdd) {
        selectedLeg = leg;
        selections.clear();
        onSecurityTypes(groups, leg, true, quickAdd);
    }

    /** Where the picked leg stands: ready means a chain, spread or combo screen picks the contract. */
    public SelectionState getSelectionState() {
        // Built from the current security type on each call, so it reflects the latest applied
        // group.
        return new SelectionState(getSecTypeEnum());
    }

    /** A spread template leg (see ContractResultsAdapter.withSpreadTemplates) opens the combo screen. */
    public boolean isComboMode() {
        return selectedLeg != null && LogUtils.isNotEmpty(selectedLeg.getExtraInfo())
                && selectedLeg.getExtraInfo().startsWith("SPREAD_TEMPLATE");
    }

    /**
     * Zero for bonds, otherwise the fixed row count.
     */
    public int getDisplayRows() {
        return isBond() ? 0 : DISPLAY_ROWS;
    }

    /** Contracts can be listed once a group is applied; bonds also need their filters loaded. */
    public boolean isContractSelectable() {
        // For non-bonds only the base class check counts; for bonds, the filter reply (or error)
        // must also have arrived.
        return canLoadQuotes() && (!isBond() || isDataLoaded());
    }

    public CompanyHeader getCompanyHeader() {
        return new CompanyHeader(getSecTypeInfo(), selectedLeg);
    }

    /**
     * Replaces the checked contracts with a copy of the given list.
     */
    public void setSelections(List<QuoteLabel> labels) {
        selections.clear();
        selections.addAll(labels);
    }

    /**
     * Hands the checked contracts (or the single selected one) on: a quick add offers them for a
     * watchlist, otherwise they are returned as the chosen contracts.
     */
    public void commit(boolean quickAdd) {
        // Copy so later changes to selections do not affect this commit; a label without a quote
        // is skipped, and nothing reaches the listener when no contract remains.
        List<QuoteLabel> labels = new ArrayList<>(selections);
        if (labels.isEmpty() && selected != null) {
            labels.add(selected);
        }
        List<ContractSelection> chosen = new ArrayList<>();
        for (QuoteLabel label : labels) {
            if (label != null && label.getQuote() != null) {
                chosen.add(buildSelection(label.getQuote()));
            }
        }
        if (!chosen.isEmpty()) {
            if (quickAdd) {
                List<QuotePersistentItem> items = new ArrayList<>();
                for (ContractSelection selection : chosen) {
                    items.add(selection.getQuoteItem());
                }
                listener.onQuotesLoaded(items);
            } else {
                listener.onContractsSelected(chosen.toArray(new ContractSelection[chosen.size()]));
            }
        }
    }

    /**
     * Builds a selection for one picked contract; the underlying falls back to the current symbol
     * and company name to null when no search result exists, and chart periods come from the
     * loaded details if any.
     */
    private ContractSelection buildSelection(ContractDescription description) {
        SecurityTypeGroupList groups = getSecTypeInfo();
        ContractDetails details = getContractDetails();
        QuotePersistentItem quoteItem = new QuotePersistentItem(description.getConId(), description.getListingExchange());
        String underlying = groups != null ? groups.getSymbol() : getSymbol();
        String companyName = groups != null ? groups.getCompanyName() : null;
        String securityType = getSecurityGroup() != null ? getSecurityGroup().getLabel() : null;
        String chartPeriods = details != null ? details.getAvailableChartPeriods() : null;
        return new ContractSelection(quoteItem, underlying, companyName, securityType, chartPeriods, description.getSymbol(),
                description.getDescription(), description.getDescription2(), description.getListingExchange());
    }

    /** Whether the applied group still needs the select screen. */
    public static class SelectionState {
        /**
         * Security type of the applied group at the moment the state was built.
         */
        private final SecType secType;

        SelectionState(SecType secType) {
            this.secType = secType;
        }

        /** Bag entries (chain, spread, combo builder) pick their contract on their own screen. */
        public boolean isReady() {
            return SecType.BAG.equals(secType);
        }
    }

    /** The header of the select screen: the company and exchange of the result and the leg picked. */
    public static class CompanyHeader {
        /**
         * Search result and picked leg; either may be null, and each getter then returns null.
         */
        private final SecurityTypeGroupList groups;
        private final SecurityTypeGroup leg;

        CompanyHeader(SecurityTypeGroupList groups, SecurityTypeGroup leg) {
            this.groups = groups;
            this.leg = leg;
        }

        public String getCompanyName() {
            return groups == null ? null : groups.getCompanyName();
        }

        public String getExchangeName() {
            return groups == null ? null : groups.getExchange();
        }

        public String getDerivativeText() {
            if (leg == null) {
                return null;
            }
            // Named as on the result card: a bag by its contract type (or its own label when
            // enabled), any other type by its display name.
            SecType type = SecType.fromCode(leg.getType());
            if (type.isBag()) {
                return leg.isEnabled() ? leg.getLabel() : ContractType.fromCode(leg.getMarketRule()).getDescription();
            }
            return type.getDisplayName();
        }

        /** Shown when company or exchange is missing: the result's description, else its symbol. */
        public String getFallbackName() {
            if (groups == null) {
                return null;
            }
            return LogUtils.isNotEmpty(groups.getName4()) ? groups.getName4() : groups.getSymbol();
        }
    }

    /**
     * True only when contract info exists with a non-empty exchange list.
     */
    public boolean hasExchanges() {
        ContractInfo info = getContractInfo();
        return info != null && info.getExchanges() != null && !LogUtils.isEmpty(info.getExchanges().getValues());
    }

    /**
     * True only when contract info exists with a non-empty expiry collection.
     */
    public boolean hasExpiries() {
        ContractInfo info = getContractInfo();
        return info != null && info.getExpiries() != null && !info.getExpiries().isEmpty();
    }

    /** Options and futures options are picked by put or call. */
    public boolean hasPutCall() {
        // Reads the current security type; any other type, or none, gives false.
        SecType type = getSecurityType();
        return type == SecType.OPTION || type == SecType.FUTURE_OPTION;
    }

    /**
     * The saved-value setters store defaults only; no load is started, unlike setDefaultContract.
     */
    public void setSavedSymbol(String symbol) {
        setDefaultSymbol(symbol);
    }

    public void setSavedExpiry(String expiry) {
        setDefaultExpiry(expiry);
    }

    public void setSavedRight(String right) {
        setDefaultRight(right);
    }

    public void setSavedStrike(String value) {
        setStrike(value);
    }

    /** No strike chosen yet: the strikes of the symbol and expiry are loaded to pick one. */
    public void setDefaultContract(String symbol, String expiry) {
        loadStrikes(symbol, expiry);
    }

    /** The request the screen's own filters start from: the security type searched for. */
    public ContractRequest2 getRequest() {
        return new ContractRequest2().secType(getSecurityType());
    }

    /**
     * Goes through requestQuotes, so a cached group for the request is applied without a server
     * call.
     */
    public void submitRequest(ContractRequest2 request) {
        requestQuotes(request);
    }

    /**
     * Clears every cache, then recomputes the defaults from the current security group: its
     * default symbol, else the first listed value, and its first item as expiry.
     */
    public void resetAll() {
        clearAllCaches();
        if (hasDefaultSymbol()) {
            TypeGroupSection.ValueGroup<String> root = getSecurityGroup().getValueGroup();
            String symbol = root.getDefaultValue();
            if (!LogUtils.isNotEmpty(symbol)) {
                symbol = root.getValues().get(0);
            }
            defaultSymbol = symbol;
        }
        defaultExpiry = null;
        if (hasDefaultExpiry()) {
            defaultExpiry = (String) getSecurityGroup().getItems().get(0);
        }
        quotesEmpty = false;
        loadingDetails = false;
        loadingContracts = false;
        loadingStrikes = false;
        strikesEmpty = false;
        statusMessage = null;
        strike = null;
        selectedContract = null;
        selected = null;
        // Defaults the right to Call for types that have strikes, and to none otherwise; this
        // reads the state after the caches are cleared.
        defaultRight = canLoadStrikes() ? "Call" : null;
        tradingClass2 = null;
        multiplier = null;
        dividendProtection = null;
        expiries = null;
        strikes = null;
        tradingClasses = null;
        activeKey = null;
        contracts.clear();
        complete = false;
        snapshot = false;
        jsonData = null;
        dataLoaded.set(false);
    }

    /**
     * Under lock so the timer callback either sees the handle before it is cleared or finds null
     * and does not set timeout state.
     */
    private void cancelTimeout() {
        synchronized (lock) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }
    }

    // Flags the pending load as failed if no answer arrives within 10 seconds
    private void startTimeout() {
        // Cancels any earlier timer first, so only the newest load can time out.
        cancelTimeout();
        timeoutTimer = new TimerThread("TIMEOUT", 10000L, 0L, new Runnable() {
            @Override
            public void run() {
                // The state changes are posted to the platform thread, where the rest of this
                // class runs.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // A null handle means the load finished or was cancelled, so only the
                            // listener is notified and no flag changes.
                            if (timeoutTimer != null) {
                                statusMessage = ResourceLookup.getString(AppResources.StringRes.TIMEOUT);
                                if (loadingContracts) {
                                    quotesEmpty = true;
                                }
                                if (loadingStrikes) {
                                    strikesEmpty = true;
                                }
                            }
                            listener.onDisconnected();
                        }
                    }
                });
            }
        });
        timeoutTimer.start();
    }

    /**
     * The clone shares the listener; copyTo fills it from this state.
     */
    public OptionChainState copy() {
        OptionChainState clone = new OptionChainState(listener);
        copyTo(clone);
        return clone;
    }

    /**
     * Copies field references, so value groups and the selection are shared with the clone; the
     * contract list gets its own copy of the same groups. jsonData, allStrikes, expiryList,
     * dataLoaded and the timer are not copied and keep the clone's defaults.
     */
    protected void copyTo(OptionChainState opt) {
        super.copyTo(opt);
        opt.loadingStrikes = loadingStrikes;
        opt.loadingContracts = loadingContracts;
        opt.loadingDetails = loadingDetails;
        opt.strikesEmpty = strikesEmpty;
        opt.quotesEmpty = quotesEmpty;
        opt.statusMessage = statusMessage;
        opt.defaultSymbol = defaultSymbol;
        opt.defaultExpiry = defaultExpiry;
        opt.defaultRight = defaultRight;
        opt.strike = strike;
        opt.selectedContract = selectedContract;
        opt.tradingClass2 = tradingClass2;
        opt.multiplier = multiplier;
        opt.dividendProtection = dividendProtection;
        opt.expiries = expiries;
        opt.strikes = strikes;
        opt.tradingClasses = tradingClasses;
        opt.activeKey = activeKey;
        opt.selected = selected;
        opt.enabled = enabled;
        opt.snapshot = snapshot;
        opt.complete = complete;
        opt.selectedExpiry = selectedExpiry;
        opt.contracts.clear();
        opt.contracts.addAll(contracts);
    }
}
