/*
 * Holds a read-only description of a contract and answers type tests and display texts from its
 * fields. The description string is computed once in the constructor by buildDescription, which
 * picks fields by security type. The static helpers build the same kind of text for a
 * MarketRecord. Several accessors, such as symbol and getSymbol or description and getLabel,
 * return the same field.
 */
package contract;

import app.LogUtils;
import pricing.MarketRecord;
import pricing.TradingControl;

public class ContractDescription2 {

	private final String secType;

	/**
	 * When this combo has legs, the contract counts as a combo whatever its security type code
	 * says.
	 */
	private final ComboContract conidEx;

	private final String description;

	private final String exchange;

	/**
	 * Only tested for emptiness, by supportsSpreads.
	 */
	private final String availComboTypes;

	private final String primaryExchange;

	private final String symbol;

	private final String currency;

	private final String listingExchange;

	private final String category;


	public String getDescription() {

		return description;
	}


	public String getSymbol() {

		return symbol;
	}


	public String getExchange() {

		return exchange;
	}


	public String getSecType() {

		return secType;
	}


	/**
	 * && binds tighter than ||, so this is true for a bag type, or for a non-null combo that has
	 * legs.
	 */
	public boolean isCombo() {

		return SecType.BAG.equals(SecType.fromCode(secType)) || conidEx != null && conidEx.hasLegs();
	}


	public boolean isFuture() {

		return SecType.FUTURE.equals(SecType.fromCode(secType));
	}


	public boolean isForex() {

		return SecType.FOREX.equals(SecType.fromCode(secType));
	}


	public boolean isFund() {

		return SecType.FUND.equals(SecType.fromCode(secType));
	}


	public boolean isBondOrBill() {

		return SecType.isBondOrBill(SecType.fromCode(secType));
	}


	public String getPrimaryExchange() {

		return primaryExchange;
	}


	public ComboContract getConidEx() {

		return conidEx;
	}


	public String getCurrency() {

		return currency;
	}


	public String getListingExchange() {

		return listingExchange;
	}


	public String getCategory() {

		return category;
	}


	public String symbol() {

		return symbol;
	}


	public String secType() {

		return secType;
	}


	public String exchange() {

		return exchange;
	}


	public String listingExchange() {

		return listingExchange;
	}


	public String description() {

		return description;
	}


	public ComboContract combo() {

		return conidEx;
	}


	public String getLabel() {

		return description;
	}


	/**
	 * The title a screen showing the contract suggests: its description, or its symbol when there
	 * is none.
	 */
	public String suggestedTitle() {

		return LogUtils.isNotEmpty(description) ? description : symbol;
	}


	/**
	 * The symbol followed by the description, for the header of a quote.
	 */
	public String getLongNameForQuoteHeader() {

		return longName(symbol, description);
	}

	/**
	 * The quote header name of a market record: its symbol followed by its description.
	 */
	public static String getLongNameForQuoteHeader(MarketRecord record) {
		return longName(record.getSymbol(), record.getDescription());
	}

	/**
	 * Gives the symbol alone when the description is empty or equal to it. For example, ("ABC",
	 * "ABC Corp") gives "ABC ABC Corp", while ("ABC", "ABC") gives "ABC".
	 */
	private static String longName(String symbol, String description) {
		return LogUtils.isEmpty(description) || LogUtils.areEqual(symbol, description) ? symbol : symbol + " " + description;
	}


	/**
	 * The legs of a combo as rows of words "Buy|Sell ratio conid" joined by "<br>", as LegsSection.parseLegs splits them, or null for a single contract.
	 */
	public String getLegsText() {

		if (conidEx == null || !conidEx.hasLegs()) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (ComboContract.ComboLeg leg : conidEx.getLegs()) {
			if (out.length() > 0) {
				out.append("<br>");
			}
			// A negative ratio is shown as the translated sell word with its absolute value. For
			// example, ratio -2 gives that word, then 2, then the leg's full name.
			out.append(app.i18n.AppStrings.translate(leg.getRatio() < 0 ? app.i18n.AppStrings.SELL : app.i18n.AppStrings.BUY))
					.append(' ').append(Math.abs(leg.getRatio())).append(' ').append(leg.getLeg().getFullName());
		}
		return out.toString();
	}


	public boolean isBond() {

		return SecType.BOND.equals(SecType.fromCode(secType));
	}


	public boolean isMutualFund() {

		return isFund();
	}


	public boolean isOption() {

		return SecType.fromCode(secType).isOptionLike();
	}


	/**
	 * Spreads can be built when the server lists combo types for the contract.
	 */
	public boolean supportsSpreads() {

		return LogUtils.isNotEmpty(availComboTypes);
	}


	/**
	 * conidEx must be assigned before the description is built, because buildDescriptionWithCombo
	 * reads that field rather than a parameter.
	 */
	public ContractDescription2(String symbol, String currency, String listingExchange, String exchange, String secType,
			String primaryExchange, String category, String availComboTypes, ComboContract conidEx) {

		this.secType = secType;
		this.conidEx = conidEx;
		description = buildDescriptionWithCombo(symbol, currency, listingExchange, exchange, secType, category);
		this.exchange = exchange;
		this.availComboTypes = availComboTypes;
		this.primaryExchange = primaryExchange;
		this.symbol = symbol;
		this.currency = currency;
		this.listingExchange = listingExchange;
		this.category = category;
	}


	private String buildDescriptionWithCombo(String symbol, String currency, String listingExchange, String exchange,
			String secType, String category) {

		return buildDescription(symbol, currency, listingExchange, secType, category, conidEx);
	}


	/**
	 * Combos give currency and category. Stock, SBL and index give the currency, or the symbol
	 * when the currency is empty. Futures give the listing exchange (or symbol), currency and
	 * category when extended future descriptions are on, else only the currency. Every other type
	 * gives currency, listing exchange and category.
	 */
	public static String buildDescription(String symbol, String currency, String listingExchange, String secType,
			String category, ComboContract conidEx) {

		SecType st = SecType.fromCode(secType);
		if (st == SecType.BAG || conidEx != null && conidEx.hasLegs()) {
			return joinNonEmpty(currency, null, category);
		}
		if (st == SecType.STOCK || st == SecType.SBL || st == SecType.INDEX) {
			return LogUtils.nullToEmpty(!LogUtils.isNotEmpty(currency) ? symbol : currency);
		}
		if (st == SecType.FUTURE) {
			if (TradingControl.getInstance().getReadOnlyState().isExtendedFutureDescription()) {
				return joinNonEmpty(!LogUtils.isNotEmpty(listingExchange) ? symbol : listingExchange, currency,
						category);
			} else {
				return LogUtils.nullToEmpty(currency);
			}
		}
		if (st == SecType.OPTION || st == SecType.FUTURE_OPTION || st == SecType.WARRANT || st == SecType.FOREX) {
			return joinNonEmpty(currency, listingExchange, category);
		}
		return joinNonEmpty(currency, listingExchange, category);
	}


	/**
	 * Appends the first part as it is, and each later non-empty part after a space. For example,
	 * ("USD", null, "X") gives "USD X".
	 */
	public static String joinNonEmpty(String p1, String p2, String p3) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(!LogUtils.isNotEmpty(p1) ? "" : p1);
		if (LogUtils.isNotEmpty(p2)) {
			buffer.append(" ").append(p2);
		}
		if (LogUtils.isNotEmpty(p3)) {
			buffer.append(" ").append(p3);
		}
		return buffer.toString();
	}


	/**
	 * Uses the underlying from the record's contract details as the symbol, falling back to the
	 * currency when there are no details.
	 */
	public static String fromContract(MarketRecord rec) {

		ContractDetails cd = rec.getContractDetails();
		String currency = rec.getCurrency();
		return buildDescription(cd != null ? cd.getUnderlying() : currency, currency, rec.getListingExchange(),
				rec.getSecType(), rec.getCategory(), rec.getComboContract());
	}


	@Override
	public String toString() {

		return "Symbol: " + symbol + " ConidEx: " + conidEx + " Exchange: " + exchange + " SecType: " + secType
				+ " Description: " + description + ", " + currency + ", " + listingExchange + ", " + primaryExchange
				+ ", " + category + " Avail combo types: " + availComboTypes;
	}

}
