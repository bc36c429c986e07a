package atws.shared.activity.options;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import java.util.Hashtable;
import app.quote.QuotePersistentItem;
import contract.ComboContract;
import contract.ContractController;
import contract.ContractDescription;
import contract.ContractDetails;
import contract.ContractRequest2;
import contract.ContractResponse;
import contract.SecType;
import contract.SecurityTypeGroup;
import contract.SecurityTypeGroupList;
import contract.TypeGroupSection;

public abstract class AbstractQuoteCache extends ContractController {

    private Hashtable<String, CacheEntry> m_entries = new Hashtable<String, CacheEntry>();

    /** The group last handed to onSecurityTypes; its label names the security type. */
    private SecurityTypeGroup m_typeGroup;
    private String m_rightFilter;
    private String m_expiryFilter;
    private String m_strikeFilter;
    private String m_tradingClassFilter;
    private String m_session;
    /** The symbol of the strikes request in flight, given back with its answer. */
    private String m_strikesSymbol;
    private int m_requestState;
    private boolean m_visible;

    protected void onRequest(int reqId) {
    }

    /** When true the cache is keyed by conid and conid exchange instead of symbol and exchange. */
    protected boolean useConidKey() {
        return false;
    }

    //
    // Hooks the option chain overrides. The ContractController callbacks below are routed to them.
    //

    /** A symbol search answered with a list of matches. */
    protected void updateList(String cacheKey, ContractResponse response) {
    }

    /** A symbol search failed; the value is the server message. */
    protected void updateKey(String cacheKey, String value) {
    }

    protected void setLoading(boolean value) {
    }

    protected void reportError(String message) {
    }

    /** The underlying details arrived and were stored; the selection can be rebuilt. */
    protected void refreshSelection() {
    }

    /** The details of the chosen contract arrived. */
    protected void applyContractDetails(ContractDetails details) {
    }

    protected void showQuoteError(String message) {
        reportError(message);
    }

    protected void showStatusError(String message) {
        reportError(message);
    }

    protected void onQuotesError(String message) {
        showQuoteError(message);
    }

    /** Strikes for the symbol and expiry arrived. */
    protected void refreshQuotes(String symbol, String expiry, ObjectVector calls, ObjectVector puts) {
    }

    /** The contracts matching the request arrived. */
    protected void applyResponse(ContractRequest2 request, TypeGroupSection response) {
    }

    /** Re-reads the filter lists after new values arrived; the base class keeps no lists. */
    protected void refreshFilters() {
    }

    protected boolean needsStrikeReload() {
        return false;
    }

    protected boolean hasPendingRequests() {
        return isPending() || m_requestState != 0;
    }

    /**
     * Takes the security types the server offers for the symbol and applies the chosen group. With
     * persist false the state is updated quietly, without prompting or requesting.
     */
    protected void onSecurityTypes(SecurityTypeGroupList groups, SecurityTypeGroup group, boolean persist, boolean symbolFlag) {
        m_typeGroup = group;
        applyGroup(groups, group, !persist, symbolFlag);
    }

    public void loadStrikes(String symbol, String expiry) {
        m_strikesSymbol = symbol;
        fetchStrikes(expiry, currentRight());
    }

    public void requestQuotes(ContractRequest2 request) {
        resolveMassContracts(request);
    }

    /** Clears the choices and the filters; the cache itself is kept. */
    public void resetValues() {
        reset();
        m_rightFilter = null;
        m_expiryFilter = null;
        m_strikeFilter = null;
        m_tradingClassFilter = null;
        m_session = null;
        m_requestState = 0;
    }

    public void setVisible(boolean value) {
        m_visible = value;
    }

    public boolean isVisible() {
        return m_visible;
    }

    //
    // ContractController callbacks
    //

    @Override
    protected boolean isResolvable() {
        return needsStrikeReload();
    }

    @Override
    protected void setRequestState(int state) {
        m_requestState = state;
    }

    @Override
    protected void onDetailsFail(String msg) {
        setRequestState(0);
        reportError(msg);
    }

    @Override
    protected void onDetails(ContractDetails details) {
        setRequestState(0);
        applyContractDetails(details);
    }

    @Override
    protected void onDetailsLoaded() {
        setRequestState(0);
        refreshSelection();
    }

    @Override
    protected void onMassFail(String msg) {
        onQuotesError(msg);
    }

    @Override
    protected void onMassContractsLoaded(ContractRequest2 request, TypeGroupSection response) {
        applyResponse(request, response);
    }

    @Override
    protected void onContractFail(String key, String message) {
        setRequestState(0);
        updateKey(key, message);
    }

    @Override
    protected void onContractFound(String searchText, ContractResponse message) {
        setRequestState(0);
        updateList(searchText, message);
    }

    @Override
    protected void onGeneralFail(String message) {
        setRequestState(0);
        reportError(message);
    }

    @Override
    protected void onStrikesFail(String msg) {
        showStatusError(msg);
    }

    @Override
    protected void onStrikesLoaded(String month, String right, ObjectVector calls, ObjectVector puts) {
        refreshQuotes(m_strikesSymbol, month, calls, puts);
    }

    /**
     * The group still needs choices from the user; the wait for the server is over and the loading
     * ends with the quick-add flag (selectLeg's noPrompt) the listener goes on with.
     */
    @Override
    protected void promptUser(boolean repeat) {
        setRequestState(0);
        setLoading(repeat);
    }

    //
    // Current selection
    //

    public String currentSymbol() {
        return getSymbolName();
    }

    /** The expiry filter when one is set, otherwise the chosen local symbol. */
    public String currentExpiry() {
        return m_expiryFilter != null ? m_expiryFilter : getLocalSymbol();
    }

    public String currentRight() {
        return m_rightFilter;
    }

    public String currentStrike() {
        return m_strikeFilter;
    }

    public String currentTradingClass() {
        return m_tradingClassFilter;
    }

    public String getSession() {
        return m_session;
    }

    public void setRightFilter(String value) {
        m_rightFilter = value;
    }

    public void setExpiryFilter(String value) {
        m_expiryFilter = value;
    }

    public void setStrikeFilter(String value) {
        m_strikeFilter = value;
    }

    public void setTradingClassFilter(String value) {
        m_tradingClassFilter = value;
    }

    public void setSession(String value) {
        m_session = value;
    }

    public SecType getSecurityType() {
        return getSecTypeEnum();
    }

    public ContractDescription getContractDescription() {
        return getComboInfo();
    }

    public ContractDetails getContractDetails() {
        return getUnderlyingInfo();
    }

    /** The applied security group, or null before onSecurityTypes. */
    public SecurityGroup getSecurityGroup() {
        return getContractInfo() == null ? null : new SecurityGroup(m_typeGroup, getContractInfo());
    }

    /** Symbols are on offer for the applied group. */
    public boolean hasSymbol() {
        ContractInfo info = getContractInfo();
        return info != null && info.getValueGroup() != null && !LogUtils.isEmpty(info.getValueGroup().getValues());
    }

    public boolean hasDefaultSymbol() {
        return hasSymbol();
    }

    /** Expiries are listed for the applied group, so the first one can be the default. */
    public boolean hasDefaultExpiry() {
        ContractInfo info = getContractInfo();
        return info != null && !LogUtils.isNullOrEmpty(info.getFieldList());
    }

    /** Only types with strikes load a strike list. */
    public boolean canLoadStrikes() {
        SecType type = getSecTypeEnum();
        return SecType.OPTION.equals(type) || SecType.FUTURE_OPTION.equals(type) || SecType.WARRANT.equals(type);
    }

    public boolean canLoadQuotes() {
        return getContractInfo() != null;
    }

    public void clearAllCaches() {
        clear();
    }

    /** The quote item of the chosen contract, from the combo description or the group's conid. */
    public QuotePersistentItem getCurrentQuoteItem() {
        ContractDescription description = getComboInfo();
        if (description != null) {
            return new QuotePersistentItem(description.getConId(), description.getListingExchange());
        }
        SecurityTypeGroupList groups = getSecTypeInfo();
        ContractDetails details = getUnderlyingInfo();
        if (groups == null || details == null) {
            return groups == null ? null : new QuotePersistentItem(groups.getConId(), null);
        }
        // the group's conid carries the symbol, type and description the details reply named, so
        // the screen opened with this item can show the contract
        SecType type = getSecTypeEnum();
        return new QuotePersistentItem(new ComboContract(groups.getConId(), null), details.getUnderlying(), null,
                type == null ? null : type.getCode(), null, null, details.getDescription(), null, null, null, null, null);
    }

    /** A read-only view of the applied security type group. */
    public static class SecurityGroup {
        private final SecurityTypeGroup m_group;
        private final ContractInfo m_info;

        SecurityGroup(SecurityTypeGroup group, ContractInfo info) {
            m_group = group;
            m_info = info;
        }

        /** The group label, or the type code when the group carries none. */
        public String getLabel() {
            String label = m_group != null ? m_group.getLabel() : null;
            return LogUtils.isNotEmpty(label) ? label : m_info.getType();
        }

        public TypeGroupSection.ValueGroup<String> getValueGroup() {
            return m_info.getValueGroup();
        }

        public ObjectVector getItems() {
            return m_info.getFieldList();
        }
    }

    protected CacheEntry getEntry(ContractRequest2 request) {
        String key = buildKey(request);
        return m_entries.get(key);
    }

    private String buildKey(ContractRequest2 request) {
        // Key is the conid and conid exchange when useConidKey() is true, otherwise symbol and
        // exchange; a null conid becomes "" so the exchange alone still forms a key.
        return useConidKey() ? joinKey(request.getConid() != null ? request.getConid().toString() : "", request.getConidExchange()) : joinKey(request.getSymbol(), request.getExchange());
    }

    protected void putEntry(ContractRequest2 request, CacheEntry entry) {
        String key = buildKey(request);
        m_entries.put(key, entry);
    }

    protected void removeEntry(String symbol, String exchange) {
        // Always builds a symbol/exchange key, so under conid keying it matches only if the caller
        // passes the conid string as the symbol.
        m_entries.remove(joinKey(symbol, exchange));
    }

    protected void trimIfFull() {
        // Past 100 entries the whole cache is dropped rather than evicting single entries, so the
        // next lookups all miss.
        if (m_entries.size() > 100) {
            clear();
        }
    }

    protected void clear() {
        m_entries.clear();
    }

    protected static String describeSymbol(String symbol) {
        // These two literal symbols get a fixed message; any other symbol is formatted into the
        // second message.
        return "No symbol found".equals(symbol) || "No Contracts found".equals(symbol) ? ResourceLookup.getString(AppResources.StringRes.QUOTES_MSG_1) : ResourceLookup.getFormattedString(AppResources.StringRes.QUOTES_MSG_2, symbol);
    }

    protected static Hashtable<String, ObjectVector> groupBySymbol(ObjectVector list) {

        Hashtable<String, ObjectVector> groups = new Hashtable<String, ObjectVector>();
        for (int i = 0; i < list.size(); i++) {

            ContractDescription quote = (ContractDescription) list.get(i);
            String key = quote.getListingExchange();

            SecType secType = quote.getSecType();
            // Bonds, bills and entries with no listing exchange all share the "" group, so each of
            // those yields one group whatever its exchange.
            if (key == null || LogUtils.areEqual(SecType.BOND, secType) || LogUtils.areEqual(SecType.BILL, secType)) {

                // treat as one
                key = "";
            }

            ObjectVector group = groups.get(key);
            if (group == null) {
                group = new ObjectVector();
                groups.put(key, group);
            }

            // Groups hold QuoteLabel wrappers, not the raw ContractDescription items from the
            // input list.
            group.add(new QuoteLabel(quote));
        }

        return groups;
    }

    /**
     * Null parts are skipped and "_" goes only between parts that were added, so ("AAPL", null,
     * "SMART") gives "AAPL_SMART". An empty first part adds no separator before the next one.
     */
    protected static String joinKey(String... strings) {
        String key = "";
        for (String s : strings) {
            if (s != null) {
                if (!LogUtils.isEmpty(key)) {
                    key += "_";
                }
                key += s;
            }
        }
        return key;
    }
    //
    // CLONE
    //

    protected void copyTo(AbstractQuoteCache base) {
        super.copyTo(base);
        // The entry table is shared by reference, not copied, so later puts or clears on either
        // instance show in both.
        base.m_entries = m_entries;
    }

    //
    // CacheEntry
    //

    protected static class CacheEntry {

        private ObjectVector m_primary, m_secondary;
        /**
         * Values map a sec type to a string; empty keys or values are never stored.
         */
        private Hashtable<String, String> m_values = new Hashtable<String, String>();
        private Hashtable<String, Hashtable<String, ObjectVector>> m_groups;

        public CacheEntry(ObjectVector primary, ObjectVector secondary) {
            m_primary = primary;
            m_secondary = secondary;
        }

        public void putValue(String secType, String value) {
            if (LogUtils.isNotEmpty(secType) && LogUtils.isNotEmpty(value)) {
                m_values.put(secType, value);
            }
        }

        public String getValue(String secType) {
            return LogUtils.isNotEmpty(secType) ? m_values.get(secType) : null;
        }

        public ObjectVector getPrimary() {
            return m_primary;
        }

        public ObjectVector getSecondary() {
            return m_secondary;
        }

        public Hashtable<String, ObjectVector> getGroup(String symbol) {
            // Group tables are created lazily on the first putGroup, so lookups before that return
            // null.
            return m_groups == null ? null : m_groups.get(symbol);
        }

        public Object removeGroup(String symbol) {
            return m_groups == null ? null : m_groups.remove(symbol);
        }


        public void putGroup(String symbol, Hashtable<String, ObjectVector> group) {
            if (m_groups == null) {
                m_groups = new Hashtable<String, Hashtable<String, ObjectVector>>();
            }
            m_groups.put(symbol, group);
        }
    }

    //
    // QuoteLabel
    //

    public static class QuoteLabel {

        private ContractDescription quote;

        public ContractDescription getQuote() {
            return quote;
        }

        public ContractDescription getContractDescription() {
            return quote;
        }


        public QuoteLabel(ContractDescription quote) {
            this.quote = quote;
        }

        @Override
        public String toString() {
            String label;
            // A null description shows the NO_DATA text instead of throwing.
            if (quote == null) {
                label = ResourceLookup.getString(AppResources.StringRes.NO_DATA);
            } else {
                String first = quote.getDescription();
                String second = quote.getDescription2();
                if (!LogUtils.isEmpty(first)) {
                    if (LogUtils.isEmpty(second)) {
                        label = first;
                    } else {
                        label = StringUtils.concat(first, " ", second);
                    }
                } else {
                    // With no first description the label is the second one, which may itself be
                    // null or empty.
                    label = second;
                }
                if (LogUtils.isNotEmpty(quote.getPrimaryExchange())) {
                    // The separator is rewritten only when a primary exchange is set.
                    label = StringUtils.replaceSeparator(label);
                }
            }
            return label;
        }
    }
}
