/*
 * Describes a symbol filter: a fixed symbol plus a changeable group, exchange, filter text and
 * item list.
 */
package app.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SymbolFilter {
    private final String symbol;
    private String group;
    /**
     * LabeledPair falls back to this when the group is empty.
     */
    private String exchange;
    /**
     * ResponseData fills this from the exchangeType tag.
     */
    private String filter;
    private List<ListItem> items;

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public String getGroup() {
        return group;
    }

    public String getFilter() {
        return filter;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setItems(List<ListItem> items) {
        this.items = items;
    }

    /**
     * Shorthand with no group or exchange, filter "All" and a new empty item list.
     */
    public SymbolFilter(String symbol) {
        this(null, symbol, null, "All", new CopyOnWriteArrayList());
    }

    /**
     * The item list is stored as passed, not copied.
     */
    public SymbolFilter(String group, String symbol, String exchange, String filter, List<ListItem> items) {
        this.group = group;
        this.symbol = symbol;
        this.exchange = exchange;
        this.filter = filter;
        this.items = items;
    }
}
