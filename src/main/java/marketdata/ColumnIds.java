/*
 * Declares column ids as public static final Integer constants. At class load, reflection maps
 * each constant's value to its field name. The class also keeps one registered ColumnIds instance
 * per id: forId returns that instance or creates and registers one, and each new instance takes
 * the next value of a counter shared by the whole class. nameOf reads only the reflected names, so
 * ids created through forId have no name there. collectionsDiffer and flagsDiffer compare id
 * collections without regard to order.
 */
package marketdata;

import app.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A market data column id with a name. Instances are registered by id and each
 * gets an index from a counter shared by all instances. The names of the public
 * static final Integer constants are collected for lookup by value.
 */
public class ColumnIds extends IntegerTaggedValue
{
    /**
     * Each FIELD_n constant holds the number n. Ids with no constant, such as 21, 22 and 24 to 27,
     * have no name, and nameOf returns null for them.
     */
    public static final Integer FIELD_0 = 0;
    public static final Integer FIELD_1 = 1;
    public static final Integer FIELD_2 = 2;
    public static final Integer FIELD_3 = 3;
    public static final Integer FIELD_4 = 4;
    public static final Integer FIELD_5 = 5;
    public static final Integer FIELD_6 = 6;
    public static final Integer FIELD_7 = 7;
    public static final Integer FIELD_8 = 8;
    public static final Integer FIELD_9 = 9;
    public static final Integer FIELD_10 = 10;
    public static final Integer FIELD_11 = 11;
    public static final Integer FIELD_12 = 12;
    public static final Integer FIELD_13 = 13;
    /**
     * Holds ids 0 to 13 in a modifiable ArrayList. Because it is a List rather than an Integer,
     * the static scan leaves it out of NAMES_BY_ID.
     */
    public final static List<Integer> BASE_FIELDS = new ArrayList(Arrays.asList(
            FIELD_0, FIELD_1, FIELD_2, FIELD_3, FIELD_4, FIELD_5, FIELD_6,
            FIELD_7, FIELD_8, FIELD_9, FIELD_10, FIELD_11, FIELD_12, FIELD_13));
    public static final Integer FIELD_14 = 14;
    public static final Integer FIELD_15 = 15;
    public static final Integer FIELD_16 = 16;
    public static final Integer FIELD_17 = 17;
    public static final Integer FIELD_18 = 18;
    public static final Integer FIELD_19 = 19;
    public static final Integer FIELD_20 = 20;
    /**
     * Repeats the value 0, so NAMES_BY_ID keeps only one of FIELD_0 and FIELD_0_ALT for id 0.
     */
    public static final Integer FIELD_0_ALT = 0;
    public static final Integer FIELD_23 = 23;
    public static final Integer FIELD_28 = 28;
    public static final Integer FIELD_29 = 29;
    public static final Integer FIELD_30 = 30;
    public static final Integer FIELD_31 = 31;
    public static final Integer FIELD_32 = 32;
    public static final Integer FIELD_33 = 33;
    public static final Integer FIELD_34 = 34;
    public static final Integer FIELD_35 = 35;
    public static final Integer FIELD_36 = 36;
    public static final Integer FIELD_37 = 37;
    public static final Integer FIELD_38 = 38;
    public static final Integer FIELD_39 = 39;
    public static final Integer FIELD_40 = 40;
    public static final Integer FIELD_41 = 41;
    public static final Integer FIELD_42 = 42;
    public static final Integer FIELD_43 = 43;
    public static final Integer FIELD_44 = 44;
    public static final Integer FIELD_45 = 45;
    public static final Integer FIELD_46 = 46;
    public static final Integer FIELD_47 = 47;
    public static final Integer FIELD_48 = 48;
    public static final Integer FIELD_49 = 49;
    public static final Integer FIELD_50 = 50;
    public static final Integer FIELD_51 = 51;
    public static final Integer FIELD_52 = 52;
    public static final Integer FIELD_53 = 53;
    public static final Integer FIELD_54 = 54;
    public static final Integer FIELD_55 = 55;
    public static final Integer FIELD_56 = 56;
    public static final Integer FIELD_57 = 57;
    public static final Integer FIELD_58 = 58;
    public static final Integer FIELD_59 = 59;
    public static final Integer FIELD_60 = 60;
    public static final Integer FIELD_64 = 64;
    public static final Integer FIELD_65 = 65;
    public static final Integer FIELD_66 = 66;
    public static final Integer FIELD_67 = 67;
    public static final Integer FIELD_68 = 68;
    public static final Integer FIELD_69 = 69;
    public static final Integer FIELD_70 = 70;
    public static final Integer FIELD_71 = 71;
    public static final Integer FIELD_72 = 72;
    public static final Integer FIELD_73 = 73;
    public static final Integer FIELD_74 = 74;
    public static final Integer FIELD_75 = 75;
    public static final Integer FIELD_76 = 76;
    public static final Integer FIELD_77 = 77;
    public static final Integer FIELD_78 = 78;
    public static final Integer FIELD_79 = 79;
    public static final Integer FIELD_80 = 80;
    public static final Integer FIELD_81 = 81;
    public static final Integer FIELD_82 = 82;
    public static final Integer FIELD_83 = 83;
    public static final Integer FIELD_84 = 84;
    public static final Integer FIELD_85 = 85;
    public static final Integer FIELD_86 = 86;
    public static final Integer FIELD_87 = 87;
    public static final Integer FIELD_88 = 88;
    public static final Integer FIELD_89 = 89;
    public static final Integer FIELD_90 = 90;
    public static final Integer FIELD_91 = 91;
    public static final Integer FIELD_92 = 92;
    public static final Integer FIELD_93 = 93;
    public static final Integer FIELD_94 = 94;
    public static final Integer FIELD_95 = 95;
    public static final Integer FIELD_96 = 96;
    public static final Integer FIELD_100 = 100;
    public static final Integer FIELD_135 = 135;
    public static final Integer FIELD_160 = 160;
    public static final Integer FIELD_161 = 161;
    public static final Integer FIELD_163 = 163;
    public static final Integer FIELD_164 = 164;
    public static final Integer FIELD_162 = 162;
    public static final Integer FIELD_165 = 165;
    public static final Integer FIELD_166 = 166;
    public static final Integer FIELD_167 = 167;
    public static final Integer FIELD_168 = 168;
    public static final Integer FIELD_169 = 169;
    public static final Integer FIELD_170 = 170;
    public static final Integer FIELD_171 = 171;
    public static final Integer FIELD_172 = 172;
    public static final Integer FIELD_173 = 173;
    public static final Integer FIELD_183 = 183;
    public static final Integer FIELD_184 = 184;
    public static final Integer FIELD_185 = 185;

    public static final Integer FIELD_180 = 180;
    public static final Integer FIELD_186 = 186;
    public static final Integer FIELD_224 = 224;
    public static final Integer FIELD_228 = 228;

    /*
     * Named columns. Those carried by a known quote tag share the tag's number (last 31, bid 84,
     * ask 86, ...); the others take free ids from 230 on, so every named column has its own bit.
     */
    public static final Integer LAST = FIELD_31;
    /**
     * The named columns reuse FIELD_n values. nameOf for such an id may therefore return either
     * the FIELD_n name or the column name, whichever the reflection scan stores last.
     */
    public static final Integer PRICE = FIELD_44;
    public static final Integer HIGH = FIELD_70;
    public static final Integer LOW = FIELD_71;
    public static final Integer POSITION = FIELD_72;
    public static final Integer MARKET_VALUE = FIELD_73;
    public static final Integer AVG_PRICE = FIELD_74;
    public static final Integer UNREALIZED_PNL = FIELD_75;
    public static final Integer UNREALIZED_PNL_PERCENT = FIELD_76;
    public static final Integer COST_BASIS = FIELD_77;
    public static final Integer DAILY_PNL_INCL_OPEN = FIELD_78;
    public static final Integer REALIZED_PNL = FIELD_79;
    public static final Integer DAILY_PNL_EXCL_OPEN = FIELD_80;
    /**
     * CHANGE and CHANGE_PRICE both hold 82, so they denote one column and one bitmask bit.
     */
    public static final Integer CHANGE = FIELD_82;
    public static final Integer CHANGE_PRICE = FIELD_82;
    public static final Integer CHANGE_PERCENT = FIELD_83;
    public static final Integer BID = FIELD_84;
    public static final Integer ASK_SIZE = FIELD_85;
    public static final Integer ASK = FIELD_86;
    public static final Integer VOLUME = FIELD_87;
    public static final Integer BID_SIZE = FIELD_88;
    public static final Integer SECURITY_TYPE = FIELD_18;
    public static final Integer LISTING_EXCHANGE = FIELD_19;
    public static final Integer COMPANY_NAME = FIELD_17;
    /**
     * SYMBOL and COL_TICKER_ID both hold 14 and so share one bit.
     */
    public static final Integer SYMBOL = FIELD_14;
    public static final Integer COL_DESCRIPTION = FIELD_15;
    public static final Integer COL_TICKER_ID = FIELD_14;
    public static final Integer F4 = FIELD_4;
    public static final Integer F6 = FIELD_6;
    public static final Integer F93 = FIELD_93;
    public static final Integer FLD_35 = FIELD_35;
    public static final Integer FLD_50 = FIELD_50;
    public static final Integer FIELD_116 = 116;
    public static final Integer FIELD_LAST = FIELD_31;
    /**
     * FIELD_OPEN and OPEN both hold 230, and FIELD_CLOSE and CLOSE both hold 231. From here the
     * ids rise by one up to 300 with no gaps.
     */
    public static final Integer FIELD_OPEN = 230;
    public static final Integer FIELD_CLOSE = 231;
    public static final Integer OPEN = 230;
    public static final Integer CLOSE = 231;
    public static final Integer LOW_52_WEEK = 232;
    public static final Integer HIGH_52_WEEK = 233;
    public static final Integer AVG_VOLUME = 234;
    public static final Integer DELTA = 235;
    public static final Integer GAMMA = 236;
    public static final Integer THETA = 237;
    public static final Integer VEGA = 238;
    public static final Integer PE = 239;
    public static final Integer EPS = 240;
    public static final Integer EX_DATE = 241;
    public static final Integer DIVIDEND_AMOUNT = 242;
    public static final Integer DIVIDEND_DATE = 243;
    public static final Integer DIVIDEND_YIELD = 244;
    public static final Integer HISTORIC_VOL = 245;
    public static final Integer IV_LAST = 246;
    public static final Integer OPT_IMPLIED_VOL = 247;
    public static final Integer CURRENCY = 248;
    public static final Integer ISIN = 249;
    public static final Integer ISSUE_DATE = 250;
    public static final Integer DEBT_CLASS = 251;
    public static final Integer BOND_TYPE = 252;
    public static final Integer STATE_CODE = 253;
    public static final Integer ORGANIZATION_TYPE = 254;
    public static final Integer LAST_TRADING_DATE = 255;
    public static final Integer BOND_DETAILS = 256;
    public static final Integer ASK_EXCHANGE = 257;
    public static final Integer ASK_NBBO = 258;
    public static final Integer BID_EXCHANGE = 259;
    public static final Integer BID_NBBO_EXCHANGES = 260;
    public static final Integer BID_TICK = 261;
    public static final Integer LAST_EXCHANGE_CODE = 262;
    public static final Integer LAST_NBBO = 263;
    public static final Integer LAST_NBBO_EXCHANGES = 264;
    public static final Integer NBBO_EXCHANGE_CODE = 265;
    public static final Integer LAST_SIZE = 266;
    public static final Integer LAST_DECORATION = 267;
    public static final Integer DATA_TIME = 268;
    public static final Integer COLOR = 269;
    public static final Integer CHANGE_COLOR = 270;
    public static final Integer LABEL = 271;
    public static final Integer EXTRA_FIELD = 272;
    public static final Integer ORDER_SIZE = 273;
    public static final Integer SIZE = 274;
    public static final Integer FILL_SIZE = 275;
    public static final Integer LAST_FILL_PRC = 276;
    public static final Integer LAST_FILL_SIZE = 277;
    public static final Integer IN_THE_MONEY = 278;
    public static final Integer TIME_VALUE = 279;
    public static final Integer TIME_VALUE_PCT = 280;
    public static final Integer CALENDAR_DAYS_TO_LTD = 281;
    public static final Integer TOTAL_BENEFITS = 282;
    public static final Integer OPTIMAL_ACTION = 283;
    public static final Integer POSITION_DETAIL = 284;
    public static final Integer PARTITION_FIELD = 285;
    public static final Integer CHAIN = 286;
    public static final Integer LEG_PRICES = 287;
    public static final Integer OPTION_CHAIN_FIELDS = 288;
    public static final Integer PRIMARY_FIELD = 289;
    public static final Integer SECONDARY_FIELD = 290;
    public static final Integer FIELD_ALT_1 = 291;
    public static final Integer FIELD_ALT_2 = 292;
    public static final Integer FIELD_ALT_3 = 293;
    public static final Integer FIELD_ALT_4 = 294;
    public static final Integer FIELD_LIVE_ORDERS_OPEN_ORDER_TIF = 295;
    public static final Integer FIELD_LIVE_ORDERS_ORDER_TYPE = 296;
    public static final Integer FIELD_LIVE_ORDERS_PRIMARY_PRICE_PERCENT = 297;
    public static final Integer FIELD_LIVE_ORDERS_PRIMARY_PRICE_VALUE = 298;
    public static final Integer FIELD_LIVE_ORDERS_QUANTITY = 299;
    /**
     * 300 is the highest id declared here. Bitmask.fromIndices builds a 39-byte array for it:
     * 300/8 rounded up is 38, plus one leading byte.
     */
    public static final Integer FIELD_LIVE_ORDERS_STATUS_WITH_FILL = 300;
    /**
     * Alias of TIME_VALUE_PCT, id 280, so nameOf(280) gives one of the two names.
     */
    public static final Integer TIME_VALUE_PERCENT = TIME_VALUE_PCT;

    /**
     * Set once in the constructor from the shared counter. A later instance for the same id gets a
     * new index and does not inherit the old one's.
     */
    private int index;

    /**
     * One instance per id. The constructor puts itself here and replaces any earlier instance with
     * the same id.
     */
    private static final HashMap<Integer, ColumnIds> INSTANCES_BY_ID = new HashMap();
    /**
     * Filled only by the static scan below. Names passed to the constructor, including the dynamic
     * ones from forId, never reach this map.
     */
    private static final HashMap<Integer, String> NAMES_BY_ID = new HashMap();

    /**
     * Initializes the NAMES_BY_ID map with the values of the member public static final Integer fields
     */
    static
    {
        Class me = ColumnIds.class;
        for (Field field : me.getDeclaredFields())
        {
            Class<?> type = field.getType();
            // Checks the declared type, so fields typed int or List, such as index, nextIndex and
            // BASE_FIELDS, are skipped.
            if (type.equals(Integer.class))
            {
                int modifier = field.getModifiers();
                if (Modifier.isPublic(modifier) && Modifier.isStatic(modifier) && Modifier.isFinal(modifier))
                {
                    try
                    {
                        // Static initializers run in textual order, so the constants above already
                        // hold their values here. An Integer constant declared after this block is
                        // not a compile-time constant and would still read as null.
                        Integer id = (Integer) field.get(null);
                        String name = field.getName();
                        // Ids shared by several constants (0, 14, 31, 82, 230, 231, 280 and
                        // others) keep only the name put last. getDeclaredFields promises no
                        // order, so which alias wins is not fixed.
                        NAMES_BY_ID.put(id, name);
                    }
                    catch (IllegalAccessException ex)
                    {
                        // A field that cannot be read is logged and left out, and the scan goes on
                        // to the next field.
                        app.LogUtils.logRecord("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
                }
            }
        }
    }

    /**
     * Registers the value (id) in the INSTANCES_BY_ID map and allocates a new index.
     * @param id The id of the column.
     * @param name A comment describing the column.
     */
    public ColumnIds(Integer id, String name)
    {
        // super stores id as the value and name as the tag.
        super(id, name);
        // Registration happens on every construction. Calling the constructor directly for an id
        // already in the map therefore replaces the instance that forId would have returned.
        INSTANCES_BY_ID.put(id, this);
        // allocateIndex is overridable and runs from the constructor, so a subclass override
        // executes before that subclass's own fields are initialized.
        this.index = allocateIndex();
    }

    /**
     * Finds an existing, or creates a new ColumnIds with the given id.
     * @param id The id to search.
     * @return The unique instance previously registered with the id, or a new one
     * in case the id isn't associated with a previously registered instance.
     */
    public static ColumnIds forId(Integer id)
    {
        // Example: the first forId(500) misses and builds ColumnIds(500, "dynamic_field_500").
        // That instance registers itself, so later calls with 500 return it, and getValue() on the
        // result always equals the id asked for.
        ColumnIds column = INSTANCES_BY_ID.get(id);
        if (column == null)
        {
            column = new ColumnIds(id, "dynamic_field_" + id);
        }
        return column;
    }

    /**
     * Compares two Flag objects.
     * @param flags1 Flags to compare
     * @param flags2 Flags to compare
     * @return true if they differ, false if they have identical values
     */
    public static boolean flagsDiffer(Flags flags1, Flags flags2)
    {
        // Order is ignored: Flags(1, 2) and Flags(2, 1) do not differ.
        return collectionsDiffer(flags1.getValues(), flags2.getValues());
    }

    /**
     * Compares two non-sorted collections.
     * @param values1 first to compare
     * @param values2 second to compare
     * @return true if they differ, false their values are identical
     */
    public static boolean collectionsDiffer(Collection<Integer> values1, Collection<Integer> values2)
    {
        boolean out = false;
        // Two empty collections, as judged by LogUtils.isEmptyCollection, count as equal. Of the
        // mixed cases, only values1 empty with values2 non-empty is caught by the next check.
        if (!(LogUtils.isEmptyCollection(values1) && LogUtils.isEmptyCollection(values2)))
        {
            if (LogUtils.isEmptyCollection(values1))
            {
                out = true;
            }
            else if (values1.size() != values2.size() || !values1.containsAll(values2))
            {
                out = true;
            }
        }
        return out;
    }

    /** The same static index is used by all instances of this class.
     * Each allocateIndex() call increments the static variable.
     */
    private static int nextIndex = 0;
    /**
     * Indices follow creation order across the whole class, including instances made by forId. The
     * counter is never reset, so an index is not handed out twice while it stays in int range.
     */
    protected int allocateIndex()
    {
        return nextIndex++;
    }

    /**
     * Looks only at names gathered from the constants. For example, nameOf(21) is null, and
     * nameOf(500) stays null even after forId(500).
     */
    public static String nameOf(int fieldId)
    {
        return NAMES_BY_ID.get(fieldId);
    }
}
