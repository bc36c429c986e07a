/*
 * Parses a JSON column description into field and column descriptors and indexes them for lookup
 * by column ID, field fix tag, legacy key and table name. The constructor reads all fields first
 * into fieldsById, then builds each column, resolving its field and sorting-field IDs against that
 * map, so fields must be parsed before columns. It also collects server-sortable columns as
 * SortOrder entries and the fix tags of one-time-session columns, then reads legacy keys and
 * default column lists. initialize stores one shared instance that getInstance returns.
 */
package app.columns;

import app.JsonHelper;
import app.LogUtils;
import app.portfolio.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnsDescriptor {

    /**
     * Stays null until initialize succeeds; a failed initialize leaves any earlier instance in
     * place.
     */
    private static ColumnsDescriptor _instance = null;

    public static List<String> specialOptionKeys = new ArrayList<>(Arrays.asList(
            "OPTION_EXERCISE_ZIG_ZAG", "LAST_PRICE_TICK"));

    /**
     * Catches every Throwable, including JSON errors, and only logs it, so callers must expect
     * getInstance to return null or an earlier instance after a failure.
     */
    public static void initialize(String json_src) {
        try {
            _instance = new ColumnsDescriptor(json_src);
        } catch (Throwable t) {
            LogUtils.logError("WebAppColumnsDescriptorWrapper.initialize failed", t);
        }
    }

    public static ColumnsDescriptor getInstance() {
        return _instance;
    }

    /**
     * Display rule as specified by API
     */
    public enum DisplayRule {
        LEFT("LEFT"), RIGHT("RIGHT"), CENTER("CENTER"), NEG_POS("NEG_POS"), PRICE("PRICE"),
        MARKET_DATA_TYPE("MARKET_DATA_TYPE"), HALTED("HALTED"), ZIG_ZAG("ZIG_ZAG"),
        PRICE_TICK("PRICE_TICK"), TIME("TIME"), FX_CHANGE("FX_CHANGE"),
        COMBINE_ROWS("COMBINE_ROWS"), COMBINE_SLASH("COMBINE_SLASH"), COMBINE_X("COMBINE_X"),
        COMBINE("COMBINE"), IN_THE_MONEY("IN_THE_MONEY"), APPLY_ITALICS("APPLY_ITALICS");

        private final String ruleName;

        /**
         * Each constant registers itself under its name in displayRulesByName as the enum is
         * initialized, which is the map findRule reads.
         */
        DisplayRule(String name) {
            ruleName = name;
            displayRulesByName.put(ruleName, this);
        }

        private static DisplayRule findRule(String name) {
            return displayRulesByName.get(name);
        }

        /**
         * Returns an empty list for a null array; names with no matching rule are logged as
         * failures and dropped, so the result keeps only known rules in input order.
         */
        public static List<DisplayRule> parseRules(JSONArray jsonArray) throws JSONException {
            List<DisplayRule> result = new ArrayList<>(1);
            if (jsonArray != null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    String descr = jsonArray.getString(j);
                    DisplayRule dr = DisplayRule.findRule(descr);
                    if (dr != null) result.add(dr);
                    else
                        LogUtils.logFailure(String.format("WebAppColumnsDescriptorWrapper.DisplayRules.parse: unhandled rule \"%s\"", descr));
                }
            }
            return result;
        }

        /**
         * returns Android alignment flag computed from a given set of rules
         *
         * @return Integer.MAX_VALUE if no alignment flag found or return value from android.view.Gravity
         */
        private static int getAlignment(List<DisplayRule> rules) {
            // The first CENTER, LEFT or RIGHT in list order decides; for [NEG_POS, RIGHT, CENTER]
            // the result is Gravity.RIGHT, and a list with none of the three gives the sentinel.
            for (DisplayRule r : rules) {
                if (r == CENTER)
                    return android.view.Gravity.CENTER;
                else if (r == LEFT)
                    return android.view.Gravity.LEFT;
                else if (r == RIGHT)
                    return android.view.Gravity.RIGHT;
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * mapping "rule name" => DisplayRule enum
     */
    private static Map<String, DisplayRule> displayRulesByName = new HashMap<>();


    /**
     * Describes one data field: its string ID, numeric fix tag, mask ID and the options and
     * display rules parsed for it.
     */
    public static class FieldDescriptor {

        private final int fixTag;
        private final String id;
        private final int maskId;
        private final List<ColumnOption> options;
        private final List<DisplayRule> displayRules;

        public int getFixTag() {
            return fixTag;
        }
        public String getId() {
            return id;
        }
        public int getMaskId() {
            return maskId;
        }
        public List<ColumnOption> getOptions() {
            return options;
        }
        public List<DisplayRule> getDisplayRules() {
            return displayRules;
        }

        private FieldDescriptor(String id, int fix_tag, int mask_id, List<DisplayRule> rules,
                                List<ColumnOption> options) {
            this.fixTag = fix_tag;
            this.id = id;
            this.maskId = mask_id;
            this.displayRules = rules;
            this.options = options;
        }

        @Override
        public String toString() {
            // Empty or null option and rule lists print as a dash.
            return String.format("[id=%s, fixTag=%s, maskId=%s, options=%s, rules=%s]",
                    id, fixTag, maskId,
                    LogUtils.isEmpty(options) ? "-" : options,
                    LogUtils.isEmpty(displayRules) ? "-" : displayRules);
        }
    }

    /**
     * Describes one table column and the fields behind it. Scalar attributes, alignment and sort
     * options are fixed at construction, while the field lists start empty and are filled by
     * assignFields after the parent has resolved field IDs.
     */
    public static class ColumnDescriptor {

        private final List<FieldDescriptor> sortingFields = new ArrayList<>(1);
        private final List<FieldDescriptor> fields = new ArrayList<>(1);

        /**
         * Together these split the regular fields: a field with an ORDER_MASK option goes to
         * orderMaskFields, every other field to otherFields.
         */
        private final List<FieldDescriptor> otherFields = new ArrayList<>();
        private final List<FieldDescriptor> orderMaskFields = new ArrayList<>();

        private final String id;
        private final String description;
        private final String displayName;
        private final List<String> shortNames;
        private final List<ColumnOption> options;
        private final List<DisplayRule> displayRules;
        /**
         * Holds an android.view.Gravity value, or Integer.MAX_VALUE when the display rules name no
         * alignment.
         */
        private final int alignment;
        /**
         * Subset of options whose type names contain SORT, including SERVER_SORTING.
         */
        private final List<ColumnOption> sortOptions;
        private final String serverSortKey;
        private final String sso;
        private final boolean oneTimeSession;
        private final String version;

        public String getId() {
            return id;
        }
        public String getDisplayName() {
            return displayName;
        }
        public List<String> getShortNames() {
            return shortNames;
        }
        public String getServerSortKey() {
            return serverSortKey;
        }
        public List<ColumnOption> getOptions() {
            return options;
        }
        public List<DisplayRule> getDisplayRules() {
            return displayRules;
        }
        public List<FieldDescriptor> getSortingFields() {
            return sortingFields;
        }
        public List<FieldDescriptor> getFields() {
            return fields;
        }
        public boolean isOneTimeSession() {
            return oneTimeSession;
        }
        public List<ColumnOption> getSortOptions() {
            return sortOptions;
        }


        public int getAlignment() {
            return alignment;
        }

        public List<FieldDescriptor> getOtherFields() {
            return otherFields;
        }
        public List<FieldDescriptor> getOrderMaskFields() {
            return orderMaskFields;
        }

        private ColumnDescriptor(String id, String description, String display_name,
                                 Object short_name_list, List<DisplayRule> rules,
                                 List<ColumnOption> options, String server_sort_key, String sso,
                                 boolean oneTimeSession, String version) {
            this.id = id;
            this.description = description;
            this.displayName = display_name;
            this.shortNames = parseShortNames(short_name_list);
            this.displayRules = rules;
            this.options = options;
            // Reads this.displayRules, so the assignment above must stay before this line.
            this.alignment = DisplayRule.getAlignment(this.displayRules);
            this.sortOptions = ColumnOption.filterSortOptions(options);
            this.serverSortKey = server_sort_key;
            this.sso = sso;
            this.oneTimeSession = oneTimeSession;
            this.version = version;
        }

        /**
         * Appends rather than replaces, so it is meant to run once per column. Sorting fields are
         * kept as given and are not split by ORDER_MASK.
         */
        private void assignFields(List<FieldDescriptor> fields,
                                  List<FieldDescriptor> sortingFields) {
            this.fields.addAll(fields);
            this.sortingFields.addAll(sortingFields);

            for(FieldDescriptor d: fields) {
                if( ColumnOption.hasOption(d.getOptions(), ColumnOption.OptionType.ORDER_MASK)) {
                    orderMaskFields.add(d);
                }
                else {
                    otherFields.add(d);
                }
            }
        }
    }

    /**
     * Column descriptors keyed by column ID; a later column with the same ID replaces the earlier
     * one.
     */
    private final Map<String, ColumnDescriptor> columns = new HashMap<>();
    private final Map<String, FieldDescriptor> fieldsById = new HashMap<>();
    /**
     * Holds fix tags, not string IDs, of fields used by one-time-session columns.
     */
    private final Set<Integer> oneTimeFieldIds = new HashSet<>();
    /**
     * Maps fix tag to field ID; when several fields share a fix tag, the last one parsed wins.
     */
    private final Map<Integer, String> idsByFixTag = new HashMap<>();
    private final Map<String, String> legacyKeys = new HashMap<>();
    private final List<SortOrder> serverSortings = new ArrayList<>();
    private final Map<String, List<String>> defaultColumns = new HashMap<>();

    public Map<String, ColumnDescriptor> getColumns() {
        return columns;
    }

    /**
     * The argument is compared against fix tags collected from one-time-session columns, so
     * callers pass a fix tag.
     */
    public boolean isOneTimeFieldId(Integer fieldId) {
        return oneTimeFieldIds.contains(fieldId);
    }

    public boolean hasFixTag(Integer fixTag) {
        return idsByFixTag.containsKey(fixTag);
    }

    public String getIdForFixTag(Integer fixTag) {
        return idsByFixTag.get(fixTag);
    }

    public String getLegacyKey(String legacy_key) {
        return legacyKeys.get(legacy_key);
    }

    public List<SortOrder> getServerSortings() {
        return serverSortings;
    }

    /**
     * Returns null when no default_columns entry names this table.
     */
    public List<String> getDefaultColumns(String tab) {
        return defaultColumns.get(tab);
    }

    public ColumnsDescriptor(String json_src) throws JSONException {

        JSONObject root_obj = new JSONObject(json_src);

        JSONArray fields_array = JsonHelper.getArrayOrNull(root_obj, "fields");
        for(int i = 0; i < fields_array.length(); i++) {

            JSONObject json_field = fields_array.getJSONObject(i);

            FieldDescriptor fd = new FieldDescriptor(
                    JsonHelper.getStringOrNull(json_field, "id"),
                    JsonHelper.getIntOrZero(json_field, "fix_tag"),
                    JsonHelper.getIntOrZero(json_field, "mask_id"),
                    DisplayRule.parseRules(JsonHelper.getArrayOrNull(json_field, "display_rules")),
                    ColumnOption.parseOptions(JsonHelper.getArrayOrNull(json_field, "options")));

            // A later field with a duplicate ID or fix tag overwrites the earlier entry in the
            // matching map.
            fieldsById.put(fd.getId(), fd);
            idsByFixTag.put(fd.getFixTag(), fd.getId());
        }

        JSONArray columns_array = JsonHelper.getArrayOrNull(root_obj, "columns");
        for(int i = 0; i < columns_array.length(); i++) {
            JSONObject json_column = columns_array.getJSONObject(i);

            // display_name_short may be an array or a semicolon-separated string, so the raw value
            // is passed on and parseShortNames decides.
            Object short_names = null;
            if( json_column.has("display_name_short")) {
                short_names = json_column.get("display_name_short");
            }

            ColumnDescriptor rec = new ColumnDescriptor(
                    JsonHelper.getStringOrNull(json_column, "id"),
                    JsonHelper.getStringOrNull(json_column, "description"),
                    JsonHelper.getStringOrNull(json_column, "display_name"),
                    short_names,
                    DisplayRule.parseRules(JsonHelper.getArrayOrNull(json_column, "display_rules")),
                    ColumnOption.parseOptions(JsonHelper.getArrayOrNull(json_column, "options")),
                    JsonHelper.getStringOrNull(json_column, "server_sort_key"),
                    JsonHelper.getStringOrNull(json_column, "SSO"),
                    JsonHelper.getBooleanOrFalse(json_column, "one_time_session"),
                    JsonHelper.getStringOrNull(json_column, "version")
            );

            columns.put(rec.getId(), rec);

            // This works because filterSortOptions keeps SERVER_SORTING, its name containing SORT.
            // Server sortings are added in column order, built from the column's server sort key
            // and display name.
            if( ColumnOption.hasOption(rec.getSortOptions(),
                    ColumnOption.OptionType.SERVER_SORTING) ) {

                serverSortings.add(SortOrder.fromCode(rec.getServerSortKey(), rec.getDisplayName()));
            }

            // Sorting fields are optional; unknown IDs are logged and skipped, so the resolved
            // list can be shorter than the JSON array.
            JSONArray sortingFieldsArray = JsonHelper.getArrayOrNull(json_column, "sorting_fields");
            List<FieldDescriptor> sortingFields = new ArrayList<>();
            if(sortingFieldsArray != null) {
                for (int j = 0; j < sortingFieldsArray.length(); j++) {

                    String fid = sortingFieldsArray.getString(j);

                    FieldDescriptor fd = fieldsById.get(fid);
                    if (fd != null) {
                        sortingFields.add(fd);
                    } else {

                        LogUtils.logFailure(String.format(
                                "WebAppColumnsDescriptorWrapper: not found sorting field ID=\"%s\" defined in column description\"%s\"",
                                fid, json_column));
                    }
                }
            }

            // Resolved against fieldsById, which already holds every entry of the fields array;
            // unknown IDs are logged and dropped.
            JSONArray fields_defined_array = JsonHelper.getArrayOrNull(json_column, "fields");
            List<FieldDescriptor> fields = new ArrayList<>();
            for(int j = 0; j < fields_defined_array.length(); j++) {

                String fid = fields_defined_array.getString(j);

                FieldDescriptor fd = fieldsById.get(fid);
                if( fd != null) {
                    fields.add(fd);
                }
                else {

                    LogUtils.logFailure(String.format(
                            "WebAppColumnsDescriptorWrapper: not found field ID=\"%s\" defined in column description\"%s\"",
                            fid, json_column));
                }
            }

            // Field lists are attached only after resolution, since the ColumnDescriptor
            // constructor takes no field data.
            rec.assignFields(fields, sortingFields);

            if( rec.isOneTimeSession() ) {

                // Only the column's regular fields are marked, not its sorting fields.
                for(FieldDescriptor fd: fields) {
                    oneTimeFieldIds.add(fd.getFixTag());
                }
            }
        }

        // These read separate top-level keys and do not depend on the columns parsed above.
        parseLegacyKeys(root_obj);
        parseDefaultColumns(root_obj);
    }

    /**
     * Each entry maps its table name to the column IDs listed under it, each converted with
     * toString; a repeated table name replaces the earlier list.
     */
    private void parseDefaultColumns(JSONObject root_obj) throws JSONException {

        JSONArray default_columns_array = JsonHelper.getArrayOrNull(root_obj, "default_columns");
        if( default_columns_array != null) {

            for(int i = 0; i < default_columns_array.length(); i++) {

                JSONObject jsonColumn = (JSONObject) default_columns_array.get(i);

                JSONArray columns_array = JsonHelper.getArrayOrNull(jsonColumn, "columns");

                List<String> column_list = new ArrayList<>();
                for(int j = 0; j < columns_array.length(); j++) {
                    Object col_id = columns_array.get(j);
                    if( col_id != null) {
                        column_list.add(col_id.toString());
                    }
                }

                String table = JsonHelper.getStringOrNull(jsonColumn, "table");

                defaultColumns.put(table, column_list);
            }
        }
    }

    /**
     * Copies every key of the legacy_keys object into legacyKeys with its string value; names()
     * returns null for an empty object, which the loop condition covers.
     */
    private void parseLegacyKeys(JSONObject json_obj) throws JSONException {

        JSONObject legacy_keys_obj = JsonHelper.getObjectOrNull(json_obj, "legacy_keys");
        if( legacy_keys_obj != null) {

            JSONArray names = legacy_keys_obj.names();
            for(int i = 0; names != null && i < names.length(); i++) {

                String key = names.getString(i);
                String value = JsonHelper.getStringOrNull(legacy_keys_obj, key);

                legacyKeys.put(key, value);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the value is absent. An array keeps only non-empty
     * strings; if reading it fails, the error is logged and the names read so far are kept. Any
     * other value is split on semicolons, so "Chg;Chg %" gives ["Chg", "Chg %"]; only the whole
     * string is trimmed, not each part.
     */
    private static List<String> parseShortNames(Object short_names_obj) {
        List<String> result_list = (short_names_obj == null) ? null : new ArrayList<String>();

        if (result_list != null) {
            if (short_names_obj instanceof JSONArray) {
                try {
                    JSONArray array = (JSONArray) short_names_obj;
                    for (int i = 0; i < array.length(); i++) {

                        String name = array.getString(i);
                        if (LogUtils.isNotEmpty(name))
                            result_list.add(name);
                    }
                } catch (Exception e) {
                    LogUtils.logError("findShortestName failed", e);
                }
            } else {
                // not a JSON array, interpret as string with semicolons in
                result_list.addAll(Arrays.asList(short_names_obj.toString().trim().split(";")));
            }
        }
        return result_list;
    }
}
