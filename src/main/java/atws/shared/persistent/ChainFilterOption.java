/*
 * Defines option chain filter choices, each with a stored value, a lookup key, a display label and
 * a description. The choices are grouped under the names STRIKES, TIME_PERIOD and TRADING_CLASS.
 * findOption turns a group name and a stored value back into a constant. ChainSettingsStorage uses
 * the values of some constants as its initial settings.
 */
package atws.shared.persistent;

import app.LogUtils;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

public enum ChainFilterOption {
    /**
     * Labels and descriptions are looked up through ResourceLookup once, when the enum class is
     * initialized, and keep those strings afterwards.
     */
    STRIKES_4("4", ResourceLookup.getString(StringRes.STRIKES_4)),
    STRIKES_8("8", ResourceLookup.getString(StringRes.STRIKES_8)),
    STRIKES_12("12", ResourceLookup.getString(StringRes.STRIKES_12)),
    STRIKES_20("20", ResourceLookup.getString(StringRes.STRIKES_20)),
    /**
     * Unlike the two-argument constants, STRIKES_ALL has a null key and a description that differs
     * from its label.
     */
    STRIKES_ALL("All", null, ResourceLookup.getString(StringRes.ALL), ResourceLookup.getString(StringRes.STRIKES_ALL)),
    MONTH_1("1M", ResourceLookup.getString(StringRes.MONTH_1)),
    MONTHS_3("3M", ResourceLookup.getString(StringRes.MONTHS_3)),
    MONTHS_6("6M", ResourceLookup.getString(StringRes.MONTHS_6)),
    YEAR_1("1Y", ResourceLookup.getString(StringRes.YEAR_1)),
    YEARS_2("2Y", ResourceLookup.getString(StringRes.YEARS_2)),
    MAX("MAX", "MAX", ResourceLookup.getString(StringRes.MAX), ResourceLookup.getString(StringRes.TIME_PERIOD_MAX)),
    ALL_CLASSES("All Classes", "All Classes", ResourceLookup.getString(StringRes.ALL_CLASSES), ResourceLookup.getString(StringRes.ALL_TRADING_CLASSES)),
    HIDE_WEEKLIES("Hide Weeklies", ResourceLookup.getString(StringRes.HIDE_WEEKLIES));

    private String value;
    private String label;
    private String description;
    private String key;

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    /**
     * Uses the value as the key and the label as the description.
     */
    ChainFilterOption(String value, String label) {
        this(value, value, label, label);
    }

    ChainFilterOption(String value, String key, String label, String description) {
        this.value = value;
        this.label = label;
        this.description = description;
        this.key = key;
    }

    /**
     * Returns the option in the named group whose value matches, compared null-safely. An unknown
     * group or value gives null: findOption("TIME_PERIOD", "3M") gives MONTHS_3, while
     * findOption("STRIKES", "3M") gives null.
     */
    public static ChainFilterOption findOption(String group, String value) {
        ChainFilterOption[] options = OPTION_GROUPS.get(group);
        if (options != null) {
            for (final ChainFilterOption o : options) {
                if (LogUtils.equalsNullSafe(o.value, value)) {
                    return o;
                }
            }
        }

        return null;
    }

    /**
     * Filled by the static block below, which runs after the enum constants exist, so the arrays
     * can reference them.
     */
    private static Map<String, ChainFilterOption[]> OPTION_GROUPS = new HashMap<>();

    static {
        OPTION_GROUPS.put("STRIKES", new ChainFilterOption[]{STRIKES_4, STRIKES_8, STRIKES_12, STRIKES_20, STRIKES_ALL});
        OPTION_GROUPS.put("TIME_PERIOD", new ChainFilterOption[]{MONTH_1, MONTHS_3, MONTHS_6, YEAR_1, YEARS_2, MAX});
        OPTION_GROUPS.put("TRADING_CLASS", new ChainFilterOption[]{ALL_CLASSES, HIDE_WEEKLIES});
    }
}
