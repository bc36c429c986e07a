/*
 * Turns a JSON array of option strings into typed column options, each an enum type plus an
 * optional value taken after a colon, and offers lookups over such lists. parseOptions resolves
 * names through parseType, while filterSortOptions, hasOption and findOption scan a parsed list in
 * order; the column and field descriptors hold these lists and query them.
 */
package app.columns;

import app.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ColumnOption {
    /**
     * Option type as specified by API
     */
    public static enum OptionType {
        SORT_PRICE_CAST("SORT_PRICE_CAST"), SORT_EXT_FIELDS("SORT_EXT_FIELDS"),
        SORT_DOUBLE("SORT_DOUBLE"), SORT_PCT("SORT_PCT"), SORT_LEX("SORT_LEX"),
        SORT_DATE("SORT_DATE"), SORT_VOLUME("SORT_VOLUME"),
        SERVER_SORTING("SERVER_SORTING"),
        NARROW("NARROW"), NORMAL("NORMAL"), WIDE("WIDE"), ORDER_MASK("ORDER_MASK"),
        WIDTH("WIDTH");

        private final String optionName;

        OptionType(String optionName) {
            this.optionName = optionName;
        }
    }

    private final OptionType type;
    private String value;

    public OptionType getType() {
        return type;
    }
    public String getValue() {
        return value;
    }

    ColumnOption(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Returns an empty list, never null, when the array is null; unknown names are logged and
     * skipped. For example "WIDTH:120" yields type WIDTH with value "120", and "NARROW" yields
     * NARROW with a null value.
     */
    public static List<ColumnOption> parseOptions(JSONArray jsonArray) throws JSONException {
        List<ColumnOption> result = new ArrayList<>(1);
        if (jsonArray != null) {
            for (int j = 0; j < jsonArray.length(); j++) {
                String descr = jsonArray.getString(j);

                String value = null;
                OptionType ot;
                if( descr.contains(":") ) {

                    // The text before the first colon is the name and only the next segment
                    // becomes the value, so "A:b:c" gives value "b".
                    String parts[] = descr.split(":");

                    descr = parts[0];
                    value = parts[1];

                    ot = parseType(descr);
                }
                else {
                    ot = parseType(descr);
                }

                if (ot != null) result.add( new ColumnOption(ot, value));
                else
                    LogUtils.logVerbose(String.format("WebAppColumnsDescriptorWrapper.Options.parse: unhandled option \"%s\"", descr));
            }
        }
        return result;
    }

    /**
     * Matches the enum constant name exactly and case-sensitively, returning null instead of
     * throwing when no constant matches.
     */
    private static OptionType parseType(String name) {
        try {
            return OptionType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Keeps every option whose type name contains SORT, which includes SERVER_SORTING as well as
     * the SORT_ types, in input order.
     */
    public static List<ColumnOption> filterSortOptions(List<ColumnOption> options) {
        List<ColumnOption> result = new ArrayList<>();
        for(ColumnOption o: options) {
            if( o.getType().name().contains("SORT") ) {
                result.add(o);
            }
        }
        return result;
    }

    public static boolean hasOption(List<ColumnOption> options, OptionType optionType) {
        return findOption(options, optionType) != null;
    }

    /**
     * Returns the first match in list order, or null when none matches or the list is empty.
     */
    public static ColumnOption findOption(List<ColumnOption> options, OptionType optionType) {
        ColumnOption result = null;
        for(ColumnOption o: options) {
            if( o.getType() == optionType) {
                result = o;
                break;
            }
        }
        return result;
    }
}
