/*
 * Provides string helpers for the record storage format plus positional lookups. parseQuery and
 * appendQuery convert between a list of id/label pairs and "id=label;id=label" text, and
 * appendPart writes one field with an optional separator. The lookup methods wrap a Filter in
 * indexOfMatch, which returns the iteration position of the first accepted element, or -1 when
 * none is accepted.
 */
package app.store;

import app.Filter;
import app.LogUtils;
import com.connection.util.FieldTokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ParamUtils {

    // Parses "key=value;key=value" pairs into the given list
    public static List<ListItem> parseQuery(List<ListItem> result, String q) {
        // An empty query leaves result untouched and returns it as given.
        if (LogUtils.isNotEmpty(q)) {
            FieldTokenizer tokenizer = new FieldTokenizer(q, ";");
            while (tokenizer.hasMoreTokens()) {
                String next = tokenizer.nextToken();
                // Splits at the first '=' only, so a value may contain '='. Tokens without '=' are
                // dropped, e.g. "a=1;b=x=y;c" adds (a,1) and (b,x=y).
                int sep = next.indexOf('=');
                if (sep >= 0) {
                    ListItem item = new ListItem(next.substring(0, sep), next.substring(sep + 1));
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Writes each pair as id=label, with ";" between pairs, e.g. (a,1),(b,2) gives "a=1;b=2".
     * Items with an empty label are skipped entirely.
     */
    public static StringBuffer appendQuery(List<ListItem> items, StringBuffer buffer) {
        int i = 0;
        int size = items.size();
        int last = size - 1;
        while (i <= last) {
            ListItem next = items.get(i);
            if (LogUtils.isNotEmpty(next.getLabel())) {
                appendPart(buffer, next.getId(), "=");
                appendPart(buffer, next.getLabel(), i < last ? ";" : "");
            }
            i++;
        }
        return buffer;
    }

    /**
     * A null part is written as an empty string, so field positions are kept; an empty separator
     * writes nothing.
     */
    public static void appendPart(StringBuffer buffer, String part, String separator) {
        String safeString = part == null ? "" : part;
        buffer.append(safeString);
        if (LogUtils.isNotEmpty(separator)) {
            buffer.append(separator);
        }
    }

    /**
     * Matching depends on element type. LabeledPair and SymbolFilter must match both exchange
     * (against the group) and symbol; NamedItem matches exchange against its key alone; anything
     * else is rejected.
     */
    public static <T> int indexOfEntry(List<T> records, final String exchange, final String symbol) {
        return indexOfMatch(records, new Filter() {
            @Override
            public boolean accept(Object next) {
                boolean accept = true;
                if (next instanceof LabeledPair) {
                    SymbolFilter record = ((LabeledPair) next).getFirst();
                    if (!LogUtils.equalsSafe(exchange, record.getGroup()) || !LogUtils.equalsSafe(symbol, record.getSymbol())) {
                        accept = false;
                    }
                } else if (next instanceof NamedItem) {
                    NamedItem option = (NamedItem) next;
                    accept = LogUtils.equalsSafe(exchange, option.getKey());
                } else if (next instanceof SymbolFilter) {
                    SymbolFilter item2 = (SymbolFilter) next;
                    if (!LogUtils.equalsSafe(exchange, item2.getGroup()) || !LogUtils.equalsSafe(symbol, item2.getSymbol())) {
                        accept = false;
                    }
                } else {
                    accept = false;
                }
                return accept;
            }
        });
    }

    /**
     * Every element is cast to ListItem and matched by id against category.
     */
    public static <T extends ListItem> int indexOfName(Collection<T> collection, final String category) {
        return indexOfMatch(collection, new Filter() {
            @Override
            public boolean accept(Object next) {
                return LogUtils.equalsSafe(((ListItem) next).getId(), category);
            }
        });
    }

    /**
     * Stops at the first accepted element, so with duplicates the earliest position wins.
     */
    private static <T> int indexOfMatch(Collection<T> collection, Filter filter) {
        int i = 0;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (filter.accept(next)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
