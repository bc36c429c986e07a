/*
 * Parses one response into item groups and symbol filters. The constructor splits the normalized
 * tokens into sections using a stateful tag predicate. It then passes each section to parseGroup
 * or parseFilter according to the section's first tag. parseGroup builds an ItemGroup whose child
 * entries take the text, delivery or filter-list tags that follow them. parseFilter gathers the
 * fields of one filter.
 */
package app.store;

import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResponseData {
    private List<SymbolFilter> filters;
    private List<ItemGroup> groups;

    public List<ItemGroup> getGroups() {
        return groups;
    }

    public List<SymbolFilter> getFilters() {
        return filters;
    }

    public ResponseData(MessageProxy data) {
        List<List<FixToken>> messages = MessageParser.groupByMessage(new MessageParser.TagPredicate() {
            @Override
            public boolean matches(int tag) {
                // The predicate changes mode mid-stream. Until a predefinedScanners tag appears,
                // only instrumentType tags match. From that tag on, only predefinedScanners and
                // text tags match, so later instrumentType tags stay inside a filter's section.
                boolean result = true;
                if (tag == FixTags.predefinedScanners.getTag()) {
                    // Creating the list switches the predicate's mode and gives parseFilter a list
                    // to add to; with no such tag, filters stays null.
                    filters = new CopyOnWriteArrayList<>();
                }
                if (filters == null) {
                    result = (tag == FixTags.instrumentType.getTag());
                } else if (tag != FixTags.predefinedScanners.getTag() && tag != FixTags.text.getTag()) {
                    result = false;
                }
                return result;
            }
        }, data.getNormalized(), false);
        // groups is always non-null, while filters is null when the response has no
        // predefinedScanners tag.
        groups = new CopyOnWriteArrayList();
        for (List<FixToken> message : messages) {
            // Sections whose first tag is neither instrumentType nor text are ignored.
            int firstTag = message.get(0).getTag();
            if (firstTag == FixTags.instrumentType.getTag()) {
                groups.add(parseGroup(message));
            } else if (firstTag == FixTags.text.getTag()) {
                // Text can open a section only in filter mode, so filters exists by the time a
                // section starting with text arrives.
                filters.add(parseFilter(message));
            }
        }
    }

    /**
     * Maps tags to constructor arguments: text becomes the group, instrumentType the symbol,
     * scanType the exchange and exchangeType the filter. filterType values are parsed into list
     * items. Missing tags leave empty strings, and a repeated tag keeps its last value.
     */
    private SymbolFilter parseFilter(List<FixToken> message) {
        String group = "";
        String next = "";
        String symbol = "";
        String type = "";
        CopyOnWriteArrayList<ListItem> filter = new CopyOnWriteArrayList<>();
        for (FixToken token : message) {
            String value = token.getValue();
            int tag = token.getTag();
            if (tag == FixTags.text.getTag()) {
                group = value;
            } else {
                if (tag == FixTags.instrumentType.getTag()) {
                    next = value;
                } else if (tag == FixTags.scanType.getTag()) {
                    symbol = value;
                } else if (tag == FixTags.exchangeType.getTag()) {
                    type = value;
                } else if (tag == FixTags.filterType.getTag()) {
                    ParamUtils.parseQuery(filter, value);
                }
            }
        }
        return new SymbolFilter(group, next, symbol, type, filter);
    }

    private static ItemGroup parseGroup(List<FixToken> item) {
        // The group starts with the id, then an optional text label.
        FixToken next = item.get(0);
        ItemGroup result = new ItemGroup(next.getValue());
        // Child entries begin at index 1, or at index 2 when a text label follows the id.
        int start = 1;
        if (item.size() > 1) {
            next = item.get(1);
            if (next.getTag() == FixTags.text.getTag()) {
                result.setLabel(next.getValue());
                start = 2;
            }
        }
        List<ListItem> basic = new CopyOnWriteArrayList<>();
        List<ComboItem> combo = new CopyOnWriteArrayList<>();
        List<TypedItem> typed = new CopyOnWriteArrayList<>();
        // Each scanType, filterType or exchangeType tag opens a new entry in its list; later text,
        // delivery and filterList tags modify the latest entry, and such tags before any entry are
        // ignored.
        ListItem current = null;
        for (int i = start; i < item.size(); ++i) {
            next = item.get(i);
            if (next.getTag() == FixTags.scanType.getTag()) {
                current = new ListItem(next.getValue());
                basic.add(current);
            } else if (next.getTag() == FixTags.filterType.getTag()) {
                current = new ComboItem(next.getValue());
                combo.add((ComboItem) current);
            } else if (next.getTag() == FixTags.exchangeType.getTag()) {
                current = new TypedItem(next.getValue());
                typed.add((TypedItem) current);
            } else if (current != null) {
                // Delivery applies to typed and combo entries alike, because ComboItem extends
                // TypedItem; filter lists apply only to combo entries. For example, filterType
                // "c", text "Combo" and filterList "a|b" give a ComboItem labelled Combo with legs
                // a and b.
                if (next.getTag() == FixTags.text.getTag()) {
                    current.setLabel(next.getValue());
                } else if (next.getTag() == FixTags.delivery.getTag() && current instanceof TypedItem) {
                    ((TypedItem) current).setType(MarketDataType.fromString(next.getValue()));
                } else if (next.getTag() == FixTags.filterList.getTag() && current instanceof ComboItem) {
                    ((ComboItem) current).parseLegs(next.getValue());
                }
            }
        }
        // All three lists are set even when they are empty.
        result.setItems(basic, combo, typed);
        return result;
    }
}
