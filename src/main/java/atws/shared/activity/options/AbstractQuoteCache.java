package atws.shared.activity.options;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import java.util.Hashtable;
import contract.ContractController;
import contract.ContractDescription;
import contract.ContractRequest2;
import contract.SecType;

public abstract class AbstractQuoteCache extends ContractController {

    private Hashtable<String, CacheEntry> m_entries = new Hashtable<String, CacheEntry>();

    @Override
    protected void onRequest(int reqId) {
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
