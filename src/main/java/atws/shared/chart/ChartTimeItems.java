package atws.shared.chart;

import java.util.HashMap;
import java.util.Map;

/**
 * Bar sizes and chart periods as the chart settings and tab bar show them. A key is a count and a
 * unit, as the chart server uses it: "5min", "1h", "1d" for bar sizes and "1d", "2w", "3m", "1y"
 * for periods.
 */
public final class ChartTimeItems {

    private ChartTimeItems() {
    }

    /** Splits a key into its count and unit; a key without a count has count 1. */
    static String[] split(String key) {
        int i = 0;
        while (i < key.length() && Character.isDigit(key.charAt(i))) {
            i++;
        }
        String count = i == 0 ? "1" : key.substring(0, i);
        return new String[]{count, key.substring(i)};
    }

    private abstract static class TimeItem implements ChartSettingsAdapter.Item {
        private final String key;
        private final String displayText;

        TimeItem(String key, String displayText) {
            this.key = key;
            this.displayText = displayText;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public CharSequence getLabel() {
            return displayText;
        }

        public String getDisplayText() {
            return displayText;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** A bar size: "5min" shows as "5 min", "1h" as "1 hour", "1d" as "1 day". */
    public static final class BarSizeItem extends TimeItem {
        private static final Map<String, BarSizeItem> ITEMS = new HashMap<String, BarSizeItem>();

        private BarSizeItem(String key) {
            super(key, format(key));
        }

        public static synchronized BarSizeItem findOrCreate(String key) {
            BarSizeItem item = ITEMS.get(key);
            if (item == null) {
                item = new BarSizeItem(key);
                ITEMS.put(key, item);
            }
            return item;
        }

        private static String format(String key) {
            String[] parts = split(key);
            boolean one = "1".equals(parts[0]);
            String unit;
            if ("s".equals(parts[1])) {
                unit = "sec";
            } else if ("min".equals(parts[1])) {
                unit = "min";
            } else if ("h".equals(parts[1])) {
                unit = one ? "hour" : "hours";
            } else if ("d".equals(parts[1])) {
                unit = one ? "day" : "days";
            } else if ("w".equals(parts[1])) {
                unit = one ? "week" : "weeks";
            } else if ("m".equals(parts[1])) {
                unit = one ? "month" : "months";
            } else {
                return key;
            }
            return parts[0] + " " + unit;
        }
    }

    /** A chart period: the count and the upper case unit letter, "2w" shows as "2W". */
    public static final class ChartPeriodItem extends TimeItem {
        private static final Map<String, ChartPeriodItem> ITEMS = new HashMap<String, ChartPeriodItem>();

        private ChartPeriodItem(String key) {
            super(key, format(key));
        }

        public static synchronized ChartPeriodItem findOrCreate(String key) {
            ChartPeriodItem item = ITEMS.get(key);
            if (item == null) {
                item = new ChartPeriodItem(key);
                ITEMS.put(key, item);
            }
            return item;
        }

        private static String format(String key) {
            String[] parts = split(key);
            if ("min".equals(parts[1])) {
                return parts[0] + "min";
            }
            return parts[0] + parts[1].toUpperCase();
        }
    }
}
