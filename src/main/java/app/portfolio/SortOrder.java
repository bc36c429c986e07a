/*
 * Sort orders identified by one character, kept in a shared registry that each constructor adds to
 * unless an equal code is already present. Lookups by string or char fall back to SORT_SERVER when
 * the code is absent, malformed or unknown. fromCode can register a new server-defined order at
 * runtime. getAvailableSortOrders prefers the server sortings from the columns descriptor when
 * server sorting is enabled.
 */
package app.portfolio;

import app.CodedValue;
import app.LogUtils;
import app.columns.ColumnsDescriptor;
import app.i18n.AppStrings;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortOrder extends CodedValue {
    // Must be initialized before the constants below, whose constructors register into it.
    private static final List<SortOrder> values = new ArrayList();
    public static final SortOrder SORT_SERVER = new SortOrder('S', AppStrings.translate(AppStrings.INSTRUMENT));
    public static final SortOrder SORT_ALPHA = new SortOrder('A', AppStrings.translate(AppStrings.ASSET_CLASS));
    public static final SortOrder SORT_PRIORITY = new SortOrder('P', AppStrings.translate(AppStrings.UNREALIZED_P_L));

    /**
     * Because equals compares codes only, a duplicate code is not added again, and the first
     * registered display name stays in the list.
     */
    private SortOrder(char code, String displayName) {
        super(code, displayName);
        if (!values.contains(this)) {
            values.add(this);
        }
    }

    /**
     * Returns the registry itself, so callers also see orders added later by fromCode.
     */
    public static List<SortOrder> values() {
        return values;
    }

    public static List<SortOrder> getAll() {
        return getAvailableSortOrders();
    }

    /**
     * A null sort order is sent as SORT_SERVER's code.
     */
    public static char toCode(SortOrder sorting) {
        return sorting == null ? SORT_SERVER.getCode() : sorting.getCode();
    }

    /**
     * Example: for an unregistered "Q", fromString returns SORT_SERVER, whose code is not 'Q', so
     * a new order 'Q' is created and registered, and a later call finds it. "S", an empty string
     * or a longer string returns SORT_SERVER unchanged.
     */
    public static SortOrder fromCode(String code, String displayName) {
        SortOrder result = fromString(code);
        if (LogUtils.isNotEmpty(code) && code.length() == 1 && result.getCode() != code.charAt(0)) {
            result = new SortOrder(code.charAt(0), displayName);
            LogUtils.logValue(String.format("WebAppColumns-UPortfolioSorting created new server sorting =\"%s\", displayName=\"%s\"", new Object[]{Character.valueOf(result.getCode()), result.getName()}), true);
        }
        return result;
    }

    /**
     * Strings longer than one character are treated like empty ones and give SORT_SERVER.
     */
    public static SortOrder fromString(String code) {
        return (LogUtils.isNotEmpty(code) && code.length() == 1) ? fromChar(code.charAt(0)) : SORT_SERVER;
    }

    /**
     * Linear scan of the registry, comparing the int argument with each char code.
     */
    public static SortOrder fromChar(int code) {
        SortOrder result = SORT_SERVER;
        Iterator it = values.iterator();
        while (it.hasNext()) {
            SortOrder sorting = (SortOrder) it.next();
            if (sorting.getCode() == code) {
                return sorting;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            result = LogUtils.equalsNullSafe(Character.valueOf(getCode()), Character.valueOf(((SortOrder) obj).getCode()));
        }
        return result;
    }

    /**
     * Falls back to the registry when server sorting is off, there is no descriptor, or the
     * descriptor has no sortings.
     */
    public static List<SortOrder> getAvailableSortOrders() {
        List<SortOrder> result = null;
        if (TradingControl.getInstance().getReadOnlyState().isServerSortingEnabled()) {
            ColumnsDescriptor desc = ColumnsDescriptor.getInstance();
            if (desc != null) {
                result = desc.getServerSortings();
            }
        }
        return LogUtils.isNullOrEmpty(result) ? values : result;
    }
}
