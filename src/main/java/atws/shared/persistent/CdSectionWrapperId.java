/*
 * Enumerates the sections that can be shown, each with a persisted name, a string resource for its
 * title, an optional flag and a default checked flag. fromName maps a persisted name back to a
 * constant. isAvailable gates four of the constants on trading-control or feature flags.
 * getAvailableSections collects the available constants with their default flags, in declaration
 * order, for CdSectionIdsStorage.
 */
package atws.shared.persistent;

import app.LogUtils;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;
import pricing.AllowedFeatures;
import pricing.TradingControl;

import java.util.LinkedHashMap;
import java.util.Map;

public enum CdSectionWrapperId {
    LEG("legs", StringRes.LEGS_HEADER),
    PERFORMANCE_DETAILS("performance_details", StringRes.PERFORMANCE_DETAILS, true),
    MKT_DATA("mkt_data", StringRes.MARKET_DATA, true),
    POSITION("position", StringRes.POSITION),
    RELATED_POS("related_positions", StringRes.RELATED_POSITIONS, true),
    UNDERLYING("underlying", StringRes.UNDERLYING, true),
    BOND("bond", StringRes.BOND_DETAILS),
    FUND("fund", StringRes.FUND_DESCRIPTION),
    CALENDAR("calendar", StringRes.CALENDAR, true),
    IBOT("ibot", StringRes.ASK_IBOT_TXT, true);

    /**
     * Persisted identifier matched by fromName; it differs from the constant's own name (LEG is
     * stored as "legs").
     */
    private final String name;
    private final int titleId;
    private final boolean optional;
    private final boolean checkedByDefault;

    public String getName() {
        return name;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle() {
        return ResourceLookup.getString(titleId);
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isCheckedByDefault() {
        return checkedByDefault;
    }

    /**
     * The two-argument form makes a section not optional and checked by default. Neither shorter
     * constructor passes false for checkedByDefault, and no constant uses the four-argument form,
     * so every constant is checked by default.
     */
    CdSectionWrapperId(String name, int titleId) {
        this(name, titleId, false, true);
    }

    CdSectionWrapperId(String name, int titleId, boolean optional) {
        this(name, titleId, optional, true);
    }

    CdSectionWrapperId(String name, int titleId, boolean optional, boolean checkedByDefault) {
        this.name = name;
        this.titleId = titleId;
        this.optional = optional;
        this.checkedByDefault = checkedByDefault;
    }

    /**
     * Linear scan over values(). An unmatched or null name logs a failure and returns null, so
     * callers must check the result for null.
     */
    public static CdSectionWrapperId fromName(String name) {
        for (CdSectionWrapperId section : values()) {
            if (section.getName().equals(name)) {
                return section;
            }
        }

        LogUtils.logFailure("Unknown CdSectionWrapperId:" + name + " !");
        return null;
    }

    /**
     * @return true if section is available according to TC and user restrictions and false otherwise
     */
    public boolean isAvailable() {
        // Only IBOT, PERFORMANCE_DETAILS, BOND and CALENDAR depend on runtime flags, and every
        // other constant returns true. The flags are read on each call, so the result follows
        // their current state.
        if (LogUtils.equalsNullSafe(this, IBOT)) {
            return TradingControl.getInstance().getReadOnlyState().isIbotShortcuts();
        } else if (LogUtils.equalsNullSafe(this, PERFORMANCE_DETAILS)) {
            return AllowedFeatures.isPerformanceDetails();
        } else if (LogUtils.equalsNullSafe(this, BOND)) {
            return TradingControl.getInstance().getReadOnlyState().isBondTrading();
        } else if (LogUtils.equalsNullSafe(this, CALENDAR)) {
            return TradingControl.getInstance().getReadOnlyState().isContractDetailsCalendar();
        } else {
            return true;
        }
    }

    /**
     * Returns a new insertion-ordered map holding only the available constants, in declaration
     * order, each mapped to its default checked flag.
     */
    public static Map<CdSectionWrapperId, Boolean> getAvailableSections() {
        Map<CdSectionWrapperId, Boolean> result = new LinkedHashMap<>();
        for (CdSectionWrapperId section : values()) {
            if(section.isAvailable()) {
                result.put(section, section.isCheckedByDefault());
            }
        }

        return result;
    }
}
