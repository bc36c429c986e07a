/*
 * Fixed set of security types, each with a code, a name and a display name, looked up by code and
 * grouped into shared lists. Every constructor call registers the instance in byCode, so fromCode
 * turns wire codes back into these instances and maps empty or unregistered codes to NONE. The
 * predicates classify a type by its membership in constant sets. parseList and joinCodes convert
 * between type lists and ";"-separated code strings, while isAvailableFor and canTrade combine the
 * classification with the trading mode and the quote's delayed flag.
 */
package contract;

import app.LogUtils;
import app.i18n.AppStrings;
import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Instrument type discriminator.
 */
public class SecType {

	/**
	 * Declared before the constants because each constant's constructor writes to it during static
	 * initialization; placed after them it would still be null and the first constructor would
	 * throw. A later type with an already registered code would replace the earlier entry.
	 */
	private static final Hashtable byCode = new Hashtable();

	public static final SecType NONE = new SecType("", "");
	public static final SecType STOCK = new SecType("STK", "Stock", AppStrings.translate(AppStrings.STOCK));
	public static final SecType FUTURE = new SecType("FUT", "Futures", AppStrings.translate(AppStrings.FUTURES));
	public static final SecType OPTION = new SecType("OPT", "Options", AppStrings.translate(AppStrings.OPTIONS));
	public static final SecType INDEX = new SecType("IND", "Index", AppStrings.translate(AppStrings.INDEX));
	public static final SecType FUTURE_OPTION = new SecType("FOP", "Futures Options", AppStrings.translate(AppStrings.FUTURES_OPTIONS));
	public static final SecType WARRANT = new SecType("WAR", "Warrant", AppStrings.translate(AppStrings.WARRANT));
	public static final SecType FOREX = new SecType("CASH", "Forex", AppStrings.translate(AppStrings.FOREX));
	public static final SecType BAG = new SecType("BAG", "BAG", AppStrings.translate(AppStrings.OPTION_CHAIN_COMBO_BUILDER));
	public static final SecType IOPTION = new SecType("IOPT", AppStrings.translate(AppStrings.STRUCTURED_PRODUCT));
	public static final SecType CFD = new SecType("CFD", "CFD");
	public static final SecType COMMODITY = new SecType("CMDTY", "Commodity");
	public static final SecType BOND = new SecType("BOND", "Bond");
	public static final SecType BILL = new SecType("BILL", "Bill");
	public static final SecType FIXED = new SecType("FIXED", "Fixed");
	public static final SecType FUND = new SecType("FUND", "Fund");
	public static final SecType FORWARD = new SecType("FWD", "Forward");
	public static final SecType INT_BAG = new SecType("Int BAG", "Int Comb");
	public static final SecType SBL = new SecType("SLB", "SBL");
	public static final SecType MUNI = new SecType("MUNI", "Municipal Bond");

	/*
	 * The same types under their codes' names.
	 */
	public static final SecType STK = STOCK;
	public static final SecType FUT = FUTURE;
	public static final SecType OPT = OPTION;
	public static final SecType IND = INDEX;
	public static final SecType FOP = FUTURE_OPTION;
	public static final SecType WAR = WARRANT;
	public static final SecType IOPT = IOPTION;
	public static final SecType COMBO = BAG;

	/**
	 * isKnown tests this list, which leaves out INT_BAG, FORWARD, SBL and MUNI, so isKnown is
	 * false for them. These Arrays.asList lists are fixed-size, and the getters return them as
	 * they are, so every caller shares the same instances.
	 */
	private static final List<SecType> ALL_TYPES = Arrays.asList(new SecType[]{STOCK, FUTURE, OPTION, INDEX, FUTURE_OPTION, WARRANT,
			FOREX, COMMODITY, CFD, BAG, IOPTION, BOND, BILL, FIXED, FUND}
	);
	private static final List<SecType> PRIMARY_TYPES = Arrays.asList(new SecType[]{STOCK, INDEX, OPTION, FUTURE, FUTURE_OPTION,
			COMMODITY, CFD, WARRANT, BOND, FUND}
	);
	private static final List<SecType> ORDER_TYPES = Arrays.asList(new SecType[]{STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND});
	private static final List<SecType> SIMPLE_TYPES = Arrays.asList(new SecType[]{STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT});
	private static final List<SecType> OPTION_LIKE_TYPES = Arrays.asList(new SecType[]{OPTION, WARRANT, IOPTION, FUTURE_OPTION});

	private final String code;
	private final String name;
	private final String displayName;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The name also serves as the display name here, untranslated.
	 */
	private SecType(String code, String name) {
		this(code, name, name);
	}

	private SecType(String code, String name, String displayName) {
		this.code = code;
		this.name = name;
		this.displayName = displayName;
		byCode.put(code, this);
	}

	/**
	 * Never returns null: "STK" gives STOCK, while empty text or an unregistered code such as
	 * "XYZ" gives NONE. The lookup is case-sensitive, so "stk" gives NONE too.
	 */
	public static SecType fromCode(String code) {
		SecType result;
		if (LogUtils.isEmptyText(code)) {
			result = NONE;
		} else {
			result = (SecType) byCode.get(code);
			if (result == null) {
				result = NONE;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return code;
	}

	/**
	 * In read-only mode a type is available only for a quote marked delayed, and only if the type
	 * is in ALL_TYPES; a null quote gives false. Otherwise every type except INDEX is available.
	 * For example, in read-only mode a delayed STOCK quote gives true and a delayed FORWARD quote
	 * gives false.
	 */
	public boolean isAvailableFor(MarketRecord quote) {
		boolean result = true;
		if (TradingControl.getInstance().getReadOnlyState().isReadOnly()) {
			boolean delayed = quote != null && LogUtils.orDefault(quote.getDelayed(), false);
			result = delayed && isKnown(this);
		} else if (this == INDEX) {
			result = false;
		}
		return result;
	}

	public boolean isBag() {
		return BAG.equals(this);
	}

	public boolean isMultiLeg() {
		// True for OPTION, WARRANT, IOPTION and FUTURE_OPTION, which is one type more than
		// isOptionLike, since isOptionLike leaves out IOPTION.
		return OPTION_LIKE_TYPES.contains(this);
	}

	public boolean isOptionOrWarrant() {
		return (OPTION.equals(this) || WARRANT.equals(this) || FUTURE_OPTION.equals(this));
	}

	public boolean isOptionLike() {
		return (OPTION.equals(this) || FUTURE_OPTION.equals(this) || WARRANT.equals(this));
	}

	public boolean matchesCode(String code) {
		return this.code.equals(code);
	}

	public boolean matches(String code) {
		return matchesCode(code);
	}

	public boolean matches(SecType other) {
		return equals(other);
	}

	public static SecType byCode(String code) {
		return fromCode(code);
	}

	/**
	 * Whether the quote's contract can be traded: never for non-tradable types, and in read-only
	 * mode only where the quote is available.
	 */
	public boolean canTrade(MarketRecord quote) {
		return !isNonTradable() && isAvailableFor(quote);
	}

	public String code() {
		return code;
	}

	/**
	 * Null and NONE (an empty or unknown code) are unknown.
	 */
	public static boolean isUnknown(SecType type) {
		return type == null || type == NONE;
	}

	/**
	 * Derivatives, whose price follows an underlying contract.
	 */
	public boolean hasUnderlying() {
		return isOptionLike() || IOPTION.equals(this) || FUTURE.equals(this);
	}

	/**
	 * Indices are quoted but cannot be traded.
	 */
	public boolean isNonTradable() {
		return INDEX.equals(this);
	}

	/**
	 * Combinations built from legs rather than listed contracts.
	 */
	public boolean isSynthetic() {
		return BAG.equals(this) || INT_BAG.equals(this);
	}

	/**
	 * Underlyings, for which positions in their derivatives are shown too.
	 */
	public boolean supportsRelatedPositions() {
		return STOCK.equals(this) || INDEX.equals(this) || FUTURE.equals(this);
	}

	public static boolean isKnown(SecType type) {
		return ALL_TYPES.contains(type);
	}

	/**
	 * Returns static non-null list of all known types.
	 */
	public static List<SecType> getAllTypes() {
		return ALL_TYPES;
	}

	public static List<SecType> getPrimaryTypes() {
		return PRIMARY_TYPES;
	}

	public static List<SecType> getOrderTypes() {
		return ORDER_TYPES;
	}

	/**
	 * @return static non-null list of the most common types.
	 */
	public static List<SecType> getSimpleTypes() {
		return SIMPLE_TYPES;
	}

	/**
	 * Each piece goes through fromCode, so unknown or empty pieces become NONE entries instead of
	 * being dropped. "STK;XYZ" gives [STOCK, NONE], "" gives [NONE] because splitting empty text
	 * yields one empty piece, and null gives an empty list.
	 */
	public static List<SecType> parseList(String fixVal) {
		List<SecType> result = new ArrayList<SecType>();
		if (null != fixVal) {
			String[] splittedVals = fixVal.split(";");
			for (String val : splittedVals) {
				SecType type = fromCode(val);
				if (null != type) {
					result.add(type);
				}
			}
		}
		return result;
	}

	/**
	 * Inverse of parseList for known types: [STOCK, OPTION] gives "STK;OPT", and an empty list
	 * gives "".
	 */
	public static String joinCodes(List<SecType> list) {
		String codestr = new String();
		for (int i = 0; i < list.size(); ++i) {
			if (i > 0) {
				codestr += ";";
			}
			codestr += list.get(i).getCode();
		}
		return codestr;
	}

	/**
	 * Returns copy of {@link #getAllTypes} except for values corresponding to given string values.
	 */
	public static String[] excludeTypes(String[] exclude) {
		// Works on a copy so the shared ALL_TYPES list stays unchanged. Each exclusion removes the
		// first type that equals fromCode's result, so {"OPT", "BOND"} leaves 13 codes, starting
		// "STK", "FUT", "IND".
		ArrayList list = new ArrayList(getAllTypes());
		for (int i = 0; i < exclude.length; i++) {
			list.remove(fromCode(exclude[i]));
		}

		String[] out = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// toString returns the code, so the output holds codes such as "STK", not names.
			out[i] = list.get(i).toString();
		}

		return out;
	}

	/**
	 * Equality is by code through equalsIgnoreEmpty, not by identity; isFixedIncome, isFund and
	 * isEmpty compare with == instead.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && getClass() == obj.getClass()) {
			SecType that = (SecType) obj;
			result = LogUtils.equalsIgnoreEmpty(this.code, that.code);
		}
		return result;
	}

	public static boolean isBondOrBill(SecType secType) {
		return SecType.BOND.equals(secType) || SecType.BILL.equals(secType);
	}

	/**
	 * "Fixed" refers to "Fixed Income" which is currently a mix of Bond, Bill, Fund instruments
	 */
	public boolean isFixedIncome() {
		return SecType.BOND == this || SecType.BILL == this || SecType.FUND == this;
	}

	public static boolean isMunicipal(MarketRecord quote) {
		// The quote must be non-null. The type comes from the quote's formatted fixed data, not
		// from a SecType, so the MUNI constant plays no part.
		return "MUNI".equals(quote.formatWith("fixed_data", "issuer_type"));
	}

	public boolean isFundType() {
		return isFund(this);
	}

	public static boolean isFund(SecType secType) {
		return SecType.FUND == secType;
	}

	public static boolean isEmpty(SecType secType) {
		return null == secType || SecType.NONE == secType;
	}
}
