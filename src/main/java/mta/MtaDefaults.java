/*
 * Turns one defaults string of the form "type:settings|type:settings" into five typed settings
 * objects. The constructor parses the string once into a table keyed by numeric type. Each
 * settings object then takes its own entry by an MtaReportType id and splits it on commas into
 * NAME=VALUE pairs. A chain of readState overrides fills the fields: STATE, then MIN/MAX/STEP,
 * then DEF_MIN/DEF_MAX or DEF_VAL. Any missing or non-numeric value falls back to a per-class
 * default.
 */
package mta;

import alerts.MtaReportType;
import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;
import com.connection.util.FieldTokenizer;

import java.util.Hashtable;

public class MtaDefaults {

    private final PositionSettings sizeDefaults;
    private final TimeZoneSettings valueDefaults;

    private final PnlSettings priceDefaults;

    private final MarketSettings contractDefaults;
    private final TradeSettings extraDefaults;

    public PositionSettings getSizeDefaults() {
        return sizeDefaults;
    }

    public TimeZoneSettings getValueDefaults() {
        return valueDefaults;
    }

    public PnlSettings getPriceDefaults() {
        return priceDefaults;
    }

    public MarketSettings getContractDefaults() {
        return contractDefaults;
    }

    public TradeSettings getExtraDefaults() {
        return extraDefaults;
    }

    /**
     * Every settings object reads the same parsed table independently, so the construction order
     * does not matter. A type with no entry gets the class fallbacks and is left disabled.
     */
    public MtaDefaults(String defStr) {
        Hashtable conditions = parse(defStr);
        sizeDefaults = new PositionSettings(conditions);
        valueDefaults = new TimeZoneSettings(conditions);
        priceDefaults = new PnlSettings(conditions);
        contractDefaults = new MarketSettings(conditions);
        extraDefaults = new TradeSettings(conditions);

    }

    // Splits "type:settings|type:settings" into a table keyed by the numeric condition type
    private static Hashtable parse(String defStr) {
        Hashtable res = new Hashtable();
        if (LogUtils.isNotEmpty(defStr)) {
            FieldTokenizer conditions = new FieldTokenizer(defStr, "|");
            while (conditions.hasMoreTokens()) {
                String condition = conditions.nextToken();
                // Only the first colon splits the condition, so "12:A=1:2" stores key 12 with the
                // value "A=1:2".
                int ind = condition.indexOf(':');
                if (ind != -1) {
                    // A non-numeric prefix is logged and skipped; a
                    // repeated type keeps only the last entry.
                    try {
                        Integer key = Integer.valueOf(condition.substring(0, ind));
                        res.put(key, condition.substring(ind + 1));
                    } catch (NumberFormatException e) {
                        LogUtils.logFailure("invalid mta default: '" + condition + "' - numeric condition type expected");
                    }
                } else {
                    LogUtils.logFailure("invalid mta default: '" + condition + "' - condition type expected");
                }
            }
        } else {
            // The table comes back empty, so every settings object below finds no entry for its
            // type.
            LogUtils.logFailure("empty MTA defaults");
        }
        return res;
    }

    /**
     * ValueSettings fills these from MIN, MAX and STEP.
     */
    public interface Range {

        float getStep();

        float getMax();

        float getMin();
    }

    /**
     * Only STATE is read for this type, so isEnabled is the only value it carries.
     */
    public static class TradeSettings extends ParsedDefaults {

        public TradeSettings(Hashtable ht) {
            super(ht, MtaReportType.PRICE);
        }
    }

    /**
     * Falls back to the same values as PositionSettings. It also gathers the repeatable CONID_EX
     * and DESCR entries into lists.
     */
    public static class MarketSettings extends CountedSettings implements Range {
        /**
         * Both lists are filled by putEntry while the superclass constructor is still running.
         * They therefore must not get initializers, because those would run afterwards and wipe
         * the collected values.
         */
        private ObjectVector descriptions;
        private ObjectVector conIds;

        public ObjectVector getDescriptions() {
            return descriptions;
        }

        public ObjectVector getConIds() {
            return conIds;
        }

        /**
         * Returns the same list as getConIds.
         */
        public ObjectVector getConids() {
            return conIds;
        }


        @Override
        protected float defaultStep() {
            return 0.5f;
        }

        @Override
        protected float defaultMax() {
            return 5f;
        }

        @Override
        protected float defaultMin() {
            return -5f;
        }

        @Override
        protected int defaultMaxCount() {
            return 2;
        }

        @Override
        protected int defaultMinCount() {
            return -2;
        }


        private MarketSettings(Hashtable ht) {
            super(ht, MtaReportType.VOLUME);
        }

        // CONID_EX and DESCR may repeat, so they are collected into lists
        @Override
        protected void putEntry(Hashtable hash, String name, String value) {
            if ("CONID_EX".equals(name)) {
                // The lists are created on first use, so a getter returns null when its key never
                // appeared. Values keep their input order and never reach the hash that readState
                // reads.
                if (conIds == null) {
                    conIds = new ObjectVector();
                }
                conIds.add(value);
            } else if ("DESCR".equals(name)) {
                if (descriptions == null) {
                    descriptions = new ObjectVector();
                }
                descriptions.add(value);
            } else {
                super.putEntry(hash, name, value);
            }
        }
    }

    /**
     * Has wide fallbacks: a range of -100000 to 100000 in steps of 500, and defaults of -500 and
     * 500.
     */
    public static class PnlSettings extends CountedSettings {


        @Override
        protected float defaultStep() {
            return 500f;
        }

        @Override
        protected float defaultMax() {
            return 100000f;
        }

        @Override
        protected float defaultMin() {
            return -100000f;
        }

        @Override
        protected int defaultMaxCount() {
            return 500;
        }

        @Override
        protected int defaultMinCount() {
            return -500;
        }

        private PnlSettings(Hashtable ht) {
            super(ht, MtaReportType.ACCOUNT_LABEL);
        }
    }

    public static class TimeZoneSettings extends ValueSettings {

        /**
         * Set in readState during the superclass constructor, so it must stay without an
         * initializer. It falls back to 10 when DEF_VAL is missing or not a number.
         */
        private float defaultValue;

        public float getDefaultValue() {
            return defaultValue;
        }


        @Override
        protected float defaultStep() {
            return 1f;
        }

        @Override
        protected float defaultMax() {
            return 99f;
        }

        @Override
        protected float defaultMin() {
            return 1f;
        }

        private TimeZoneSettings(Hashtable ht) {
            super(ht, MtaReportType.EXPIRY);
        }

        @Override
        protected void readState(Hashtable hash) {
            super.readState(hash);
            this.defaultValue = readFloat(hash, "DEF_VAL", 10);
        }
    }

    public static class PositionSettings extends CountedSettings {


        @Override
        protected float defaultStep() {
            return 0.5f;
        }

        @Override
        protected float defaultMax() {
            return 5f;
        }

        @Override
        protected float defaultMin() {
            return -5f;
        }

        @Override
        protected int defaultMaxCount() {
            return 2;
        }

        @Override
        protected int defaultMinCount() {
            return -2;
        }


        private PositionSettings(Hashtable ht) {
            super(ht, MtaReportType.POSITION_LABEL);
        }
    }

    /**
     * Adds the default bounds DEF_MIN and DEF_MAX, which are separate from the MIN/MAX range of
     * ValueSettings. Both getter pairs return the same two values.
     */
    private static abstract class CountedSettings extends ValueSettings {

        private float min;
        private float max;

        public float getDefaultMin() {
            return min;
        }

        public float getDefaultMax() {
            return max;
        }

        /** The default lower bound of the alert (DEF_MIN). */
        public float getLowerValue() {
            return min;
        }

        /** The default upper bound of the alert (DEF_MAX). */
        public float getUpperValue() {
            return max;
        }

        private CountedSettings(Hashtable ht, MtaReportType mtaReportType) {
            super(ht, mtaReportType);
        }

        @Override
        protected void readState(Hashtable hash) {
            super.readState(hash);
            // The int fallbacks widen to float. For example, "STATE=1,MIN=2,DEF_MAX=4" on
            // PositionSettings gives the range 2 to 5 in steps of 0.5, with defaults -2 and 4.
            this.min = readFloat(hash, "DEF_MIN", defaultMinCount());
            this.max = readFloat(hash, "DEF_MAX", defaultMaxCount());
        }

        protected abstract int defaultMaxCount();

        protected abstract int defaultMinCount();
    }

    /**
     * Each override of readState must call super first, so that STATE and the range are read
     * before the subclass keys.
     */
    private static abstract class ValueSettings extends ParsedDefaults implements Range {

        private float min;
        private float max;
        private float step;

        @Override
        public float getMin() {
            return min;
        }

        @Override
        public float getMax() {
            return max;
        }

        @Override
        public float getStep() {
            return step;
        }

        public ValueSettings(Hashtable ht, MtaReportType mtaReportType) {
            super(ht, mtaReportType);
        }

        @Override
        protected void readState(Hashtable hash) {
            super.readState(hash);
            this.min = readFloat(hash, "MIN", defaultMin());
            this.max = readFloat(hash, "MAX", defaultMax());
            this.step = readFloat(hash, "STEP", defaultStep());
        }

        // Falls back to the given default when the key is missing or not a number
        public static float readFloat(Hashtable hash, String key, float def) {
            String val = (String) hash.get(key);
            float res = def;
            try {
                // A missing key gives null, and the NullPointerException from parseFloat(null) is
                // caught like a bad number. So "MAX=abc" and no MAX at all both yield the default.
                res = Float.parseFloat(val);
            } catch (Exception ignore) {
            }
            return res;
        }

        protected abstract float defaultStep();

        protected abstract float defaultMax();

        protected abstract float defaultMin();
    }

    /**
     * readState runs from the constructor, before subclass fields are initialized. Overrides may
     * only assign fields, never rely on them already holding values.
     */
    public static abstract class ParsedDefaults {

        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        private ParsedDefaults(String defStr) {
            final Hashtable parsedEntries = parseEntries(StringUtils.splitToStrings(LogUtils.orEmpty(defStr), ","));
            readState(parsedEntries);
        }

        private ParsedDefaults(Hashtable ht, MtaReportType type) {
            // The table keys are Integer objects, and lookups match them by value, so a fresh
            // Integer finds the entry stored by parse.
            this((String) ht.get(new Integer(type.getId())));
        }

        private Hashtable parseEntries(StringVector entries) {
            Hashtable hash = new Hashtable();
            for (int i = 0, size = entries.size(); i < size; i++) {
                String token = entries.getString(i);
                if (LogUtils.isNotEmpty(token)) {
                    StringVector vec = StringUtils.splitToStrings(token, "=");
                    String name = vec.size() > 0 ? vec.getString(0) : null;
                    String value = vec.size() > 1 ? vec.getString(1) : null;
                    // Tokens without a name or a value, such as "MIN" or "MIN=", are logged and
                    // dropped. Empty tokens from ",," are skipped without a log.
                    if (!LogUtils.isEmpty(name) && !LogUtils.isEmpty(value)) {
                        putEntry(hash, name, value);
                    } else {
                        LogUtils.logFailure("MTA defaults has wrong token [" + token + "]");
                    }
                }
            }
            return hash;
        }

        /**
         * Hook for MarketSettings. Here a repeated name keeps its last value.
         */
        protected void putEntry(Hashtable hash, String name, String value) {
            hash.put(name, value);
        }

        protected void readState(Hashtable hash) {
            String state = (String) hash.get("STATE");
            // Only the exact text "1" enables the settings; "0", "true" or a missing STATE leave
            // it disabled.
            this.enabled = LogUtils.isNotEmpty(state) ? "1".equals(state) : false;
        }
    }
}
