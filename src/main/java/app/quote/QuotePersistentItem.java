/*
 * Holds one watchlist row's contract and descriptive text, and converts it to and from keyed
 * property-map text through serialize and the string constructor. The contract is fixed at
 * construction. The row JSON, its row type and its hash key are derived once, from a stored item
 * text or from the contract, and never change afterwards. Descriptions, symbol, exchange and row
 * index stay settable. Display and exchange names are computed on demand from the security type,
 * the descriptions and the trading read-only state.
 */
package app.quote;

import app.LogUtils;
import app.StringUtils;

import com.connection.util.BaseUtils;

import contract.ComboContract;
import contract.SecType;

import pricing.MarketRecord;
import pricing.TradingControl;

import properties.PropertyMap;
import properties.TextSerializable;

import watchlist.WatchlistRequest;
import watchlist.WatchlistRequest.RowType;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotePersistentItem implements TextSerializable {
	/**
	 * Process-wide counter behind uniqueId, shared by all instances and starting at 1.
	 */
	private static int nextId = 1;
	/**
	 * Numeric property keys, one per stored field. serialize and the string constructor must use
	 * the same number for a field, so renumbering one makes previously stored text read back into
	 * the wrong field.
	 */
	private static final Integer conIdKey = new Integer(1);
	private static final Integer exchangeKey = new Integer(2);
	private static final Integer underlyingKey = new Integer(3);
	private static final Integer localSymbolKey = new Integer(4);
	private static final Integer secTypeKey = new Integer(5);
	private static final Integer currencyKey = new Integer(6);
	private static final Integer tradingClassKey = new Integer(7);
	private static final Integer description1Key = new Integer(8);
	private static final Integer description2Key = new Integer(9);
	private static final Integer displayKey = new Integer(10);
	private static final Integer description3Key = new Integer(11);
	private static final Integer description4Key = new Integer(12);
	private static final Integer extraKey = new Integer(13);
	private static final Integer jsonKey = new Integer(14);
	private static final Integer expiryKey = new Integer(15);
	private static final Integer itemKey = new Integer(16);
	/**
	 * Set lazily by uniqueId and never serialized.
	 */
	private String cachedId;
	/**
	 * Short description filled by updateDisplayName. Once it is non-empty it is kept, even if the
	 * type or first description changes later.
	 */
	private String displayName;
	/**
	 * Stays -1 until setRowIndex is called.
	 */
	private int rowIndex = -1;
	/**
	 * Map read by the string constructor and reused by serialize. It is null for items built from
	 * a contract until their first serialize.
	 */
	private PropertyMap store;
	private final ComboContract conIdEx;
	private String underlying;
	private String localSymbol;
	private String secType;
	private String currency;
	private String tradingClass;
	private String description1;
	private String description2;
	private String displayText;
	private String description3;
	private String description4;
	private String extra;
	private int expiryType;
	/**
	 * Row JSON. For contract-built items it is a one-key object holding the contract text under
	 * the CONIDEX row key.
	 */
	private final String json;
	private final RowType persistType;
	/**
	 * Row field picked by WatchlistRequest for the row type. id() returns it.
	 */
	private final String hashKey;
	private String symbol;
	private String exchange;
	private String primaryExchange;
	private String companyName;

	/**
	 * Rebuilds an item from text produced by serialize. The full contract text under jsonKey is
	 * preferred, and the numeric id plus exchange are only a fallback.
	 */
	public QuotePersistentItem(String jsonStr) {
		store = newStore(jsonStr);
		String jsonTxt = store.getString(jsonKey);
		if (LogUtils.isNotEmpty(jsonTxt)) {
			conIdEx = new ComboContract(jsonTxt);
		} else {
			// Used as the contract id when getInt throws NumberFormatException on a missing or
			// malformed stored id.
			int id = Integer.MAX_VALUE;
			try {
				id = store.getInt(conIdKey);
			} catch (NumberFormatException e) {
				// stored id missing or malformed: keep the fallback id
			}
			conIdEx = new ComboContract(id, store.getString(exchangeKey));
		}
		underlying = store.getString(underlyingKey);
		localSymbol = store.getString(localSymbolKey);
		secType = store.getString(secTypeKey);
		currency = store.getString(currencyKey);
		tradingClass = store.getString(tradingClassKey);
		description1 = store.getString(description1Key);
		description2 = store.getString(description2Key);
		displayText = store.getString(displayKey);
		description3 = store.getString(description3Key);
		description4 = store.getString(description4Key);
		extra = store.getString(extraKey);
		expiryType = store.getInt(expiryKey);
		// The stored item text is used as is. Only when it is empty is it replaced by an object
		// wrapping the contract.
		json = wrapConIdEx(store.getString(itemKey), conIdEx);
		// Row type and key are parsed from json, so both must follow its assignment.
		persistType = WatchlistRequest.parseRowType(json);
		hashKey = WatchlistRequest.getRowField(persistType, json);
		// Fills the display name from the type and first description just read.
		updateDisplayName();
	}

	/**
	 * Descriptive fields stay null and no store exists yet. The display name is not computed here;
	 * the twelve-argument constructor gets it later through setDescription1.
	 */
	public QuotePersistentItem(ComboContract conIdEx2) {
		conIdEx = conIdEx2;
		json = wrapConIdEx(null, conIdEx);
		persistType = WatchlistRequest.parseRowType(json);
		hashKey = WatchlistRequest.getRowField(persistType, json);
	}

	/**
	 * Used by fromJson. json is taken verbatim rather than wrapped, and all descriptive fields
	 * stay null.
	 */
	private QuotePersistentItem(ComboContract conIdEx2, String json2, RowType type) {
		conIdEx = conIdEx2;
		json = json2;
		persistType = type;
		hashKey = WatchlistRequest.getRowField(persistType, json);
	}

	public String getLocalSymbol() {
		return localSymbol;
	}

	public String getUnderlying() {
		return underlying;
	}

	public String getSecType() {
		return secType;
	}

	public String getTradingClass() {
		return tradingClass;
	}

	public String getDescription1() {
		return description1;
	}

	public String getDescription2() {
		return description2;
	}

	public String getDescription3() {
		return description3;
	}

	public String getDescription4() {
		return description4;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getConIdExSymbol() {
		return conIdEx.getFullName();
	}

	public String getExtra() {
		return extra;
	}

	public ComboContract getConIdEx() {
		return conIdEx;
	}

	public int getExpiryType() {
		return expiryType;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getJson() {
		return json;
	}

	public RowType getPersistType() {
		return persistType;
	}

	public String getCachedId() {
		return cachedId;
	}

	/**
	 * Identifies the item: its row key.
	 */
	public String id() {
		return getHashKey();
	}

	public String getHashKey() {
		return hashKey;
	}

	public void setTradingClass(String tradingClass2) {
		tradingClass = tradingClass2;
	}

	public void setUnderlying(String underlying2) {
		underlying = underlying2;
	}

	public void setLocalSymbol(String symbol) {
		localSymbol = symbol;
	}

	public void setDisplayText(String text) {
		displayText = text;
	}

	public void setCurrency(String currency2) {
		currency = currency2;
	}

	public void setDescription2(String desc2) {
		description2 = desc2;
	}

	public void setDescription3(String desc3) {
		description3 = desc3;
	}

	public void setDescription4(String desc4) {
		description4 = desc4;
	}

	public void setSecType(String securityType) {
		secType = securityType;
		// updateDisplayName only fills an empty name, so a later type change does not replace a
		// name already computed.
		updateDisplayName();
	}

	public void setExtra(String extra2) {
		extra = extra2;
	}

	public void setExpiryType(int extraInt) {
		expiryType = extraInt;
	}

	public void setRowIndex(int value) {
		rowIndex = value;
	}

	public QuotePersistentItem(int conId, String exchange) {
		this(new ComboContract(conId, exchange));
	}

	public QuotePersistentItem(String conIdExText, boolean flag) {
		this(new ComboContract(conIdExText, flag));
	}

	/**
	 * Parses conIdExText into a contract, then sets the same fields as the contract-based
	 * overload.
	 */
	public QuotePersistentItem(String conIdExText, String underlying2, String localSymbol2, String secType2,
			String currency2, String tradingClass2, String desc1, String desc2, String desc3, String desc4,
			String displayText2, String extra2) {
		this(new ComboContract(conIdExText), underlying2, localSymbol2, secType2, currency2, tradingClass2, desc1,
				desc2, desc3, desc4, displayText2, extra2);
	}

	public QuotePersistentItem(ComboContract conIdEx2, String underlying2, String localSymbol2, String secType2,
			String currency2, String tradingClass2, String desc1, String desc2, String desc3, String desc4,
			String displayText2, String extra2) {
		this(conIdEx2);
		underlying = underlying2;
		localSymbol = localSymbol2;
		// secType must be set before setDescription1 below, because that call computes the display
		// name from both values.
		secType = secType2;
		currency = currency2;
		tradingClass = tradingClass2;
		setDescription1(desc1);
		description2 = desc2;
		description3 = desc3;
		description4 = desc4;
		displayText = displayText2;
		extra = extra2;
	}

	public void setDescription1(String desc1) {
		// When a contract with a trading class is present, separators in desc1 are rewritten by
		// StringUtils.replaceSeparator. Otherwise desc1 is stored unchanged.
		description1 = (conIdEx != null) && conIdEx.hasTradingClass() ? StringUtils.replaceSeparator(desc1) : desc1;
		updateDisplayName();
	}

	/**
	 * The symbol set for the item, else its display name (see resolveDisplayName).
	 */
	public String symbol(boolean failOnEmpty) {
		return LogUtils.isNotEmpty(symbol) ? symbol : resolveDisplayName(failOnEmpty);
	}

	public String getSymbol() {
		return symbol(true);
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * The exchange set for the item, else the contract's exchange or the display text, or "".
	 */
	public String exchange() {
		// Passes false, so when nothing is found the result is "" and never "SMART".
		return LogUtils.isNotEmpty(exchange) ? exchange : resolveExchangeName(false);
	}

	public String getExchange() {
		return exchange();
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String primaryExchange() {
		return primaryExchange;
	}

	public void setPrimaryExchange(String primaryExchange) {
		this.primaryExchange = primaryExchange;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * The security type code.
	 */
	public String getCode() {
		return secType;
	}

	/**
	 * The text shown after the symbol (the second description line).
	 */
	public String getSuffix() {
		return description2;
	}

	/**
	 * The text a cell width is measured on.
	 */
	public String getWidthSource() {
		return getDisplayName();
	}

	public boolean hasSecType() {
		return LogUtils.isNotEmpty(secType);
	}

	public String getLabel() {
		// Only null falls back to the underlying. An empty first description is returned as is.
		return (description1 == null) ? underlying : description1;
	}

	public String getDisplayName() {
		return resolveDisplayName(true);
	}

	public String getExchangeName() {
		return resolveExchangeName(true);
	}

	/**
	 * Chooses the name by security type. A stock gives getLabel. A future gives the cached display
	 * name, or the first description when that name is empty, but only while trading is not
	 * read-only; otherwise it falls through to the later cases. Forex and CFD give the first
	 * description. An index option with failOnEmpty joins the underlying and second description,
	 * so "XYZ" and "C 50" become "XYZ C 50". Every other case gives the underlying.
	 */
	public String resolveDisplayName(boolean failOnEmpty) {
		String cause = secType;
		return SecType.STOCK.matchesCode(cause) ? getLabel()
				: SecType.FUTURE.matchesCode(cause) && !TradingControl.getInstance().getReadOnlyState().isReadOnly() ? LogUtils.isNotEmpty(displayName) ? displayName
						: description1
						: SecType.FOREX.matchesCode(cause) || SecType.CFD.matchesCode(cause) ? description1
								: SecType.IOPTION.matchesCode(cause) && failOnEmpty ? underlying + " " + description2
										: underlying;
	}

	/**
	 * Static counterpart of resolveDisplayName for a MarketRecord, returning null for a null
	 * record. It starts from the contract details' underlying. A stock replaces it only with a
	 * non-null first description, a future or forex always takes the first description, and an
	 * index option appends a space and the second description.
	 */
	public static String underlyingFor(MarketRecord record) {
		String label = null;
		if (record != null) {
			if (record.getContractDetails() != null) {
				label = record.getContractDetails().getUnderlying();
			}
			String cause = record.getSecType();
			if (SecType.STOCK.matchesCode(cause)) {
				if (record.getDescription1() != null) {
					label = record.getDescription1();
				}
			} else if (SecType.FUTURE.matchesCode(cause) || SecType.FOREX.matchesCode(cause)) {
				label = record.getDescription1();
			} else if (SecType.IOPTION.matchesCode(cause)) {
				label = label + " " + record.getDescription2();
			}
		}
		return label;
	}

	/**
	 * The contract's symbol wins when non-empty, then the display text. When both are empty,
	 * failOnEmpty chooses between "SMART" and "".
	 */
	public String resolveExchangeName(boolean failOnEmpty) {
		return (conIdEx != null) && LogUtils.isNotEmpty(conIdEx.getSymbol()) ? conIdEx.getSymbol()
				: LogUtils.isNotEmpty(displayText) ? displayText : failOnEmpty ? "SMART" : "";
	}

	@Override
	public String serialize() {
		// The map is cleared before refilling, so a field emptied since the last call does not
		// survive into the new text.
		if (store == null) {
			store = newStore(null);
		} else {
			store.clear();
		}
		// Written first because the string constructor prefers this full contract text.
		store.put(jsonKey, conIdEx.toString());
		// Empty text fields are left out of the map entirely.
		putIfNotEmpty(tradingClassKey, tradingClass);
		putIfNotEmpty(underlyingKey, underlying);
		putIfNotEmpty(localSymbolKey, localSymbol);
		putIfNotEmpty(displayKey, displayText);
		putIfNotEmpty(currencyKey, currency);
		putIfNotEmpty(description1Key, description1);
		putIfNotEmpty(description2Key, description2);
		putIfNotEmpty(secTypeKey, secType);
		putIfNotEmpty(description3Key, description3);
		putIfNotEmpty(description4Key, description4);
		putIfNotEmpty(extraKey, extra);
		// Always written, unlike the text fields, because the string constructor reads it with no
		// fallback.
		store.setObject(expiryKey, expiryType);
		// Stores the row JSON so that the row type and hash key come back unchanged.
		store.put(itemKey, json);
		// The numeric id and exchange feed the constructor's fallback path when the contract text
		// is absent.
		store.setObject(conIdKey, conIdEx.getConId());
		store.put(exchangeKey, LogUtils.orEmpty(conIdEx.getSymbol()));
		return store.serialize();
	}

	private void putIfNotEmpty(Object key, String value) {
		if (LogUtils.isNotEmpty(value)) {
			store.put(key, value);
		}
	}

	private void updateDisplayName() {
		// Runs only while the name is empty and trading is not read-only, so the first non-empty
		// result sticks.
		if (LogUtils.isEmpty(displayName) && !TradingControl.getInstance().getReadOnlyState().isReadOnly()) {
			displayName = StringUtils.extractShortDescription(secType, description1);
		}
	}

	/**
	 * Only CONIDEX rows get a parsed contract; other row types share ComboContract.EMPTY. The
	 * whole object's text becomes the row JSON.
	 */
	public static QuotePersistentItem fromJson(JSONObject object) {
		RowType type = WatchlistRequest.rowTypeOf(object);
		ComboContract conIdEx2 = type == RowType.CONIDEX ? new ComboContract(object.optString(type.getJsonKey())) : ComboContract.EMPTY;
		return new QuotePersistentItem(conIdEx2, object.toString(), type);
	}

	/**
	 * Empty text is replaced by an object mapping the CONIDEX key to the contract text, or to ""
	 * when there is no contract. A JSONException is logged and the object built so far is still
	 * used.
	 */
	private static String wrapConIdEx(String json2, ComboContract conIdEx2) {
		if (BaseUtils.isEmptyText(json2)) {
			JSONObject cachedJson = new JSONObject();
			try {
				cachedJson.put(RowType.CONIDEX.getJsonKey(), conIdEx2 != null ? conIdEx2.toString() : "");
			} catch (JSONException e) {
				LogUtils.logException(e);
			}
			json2 = cachedJson.toString();
		}
		return json2;
	}

	/**
	 * Numbered on first call: the first item asked gets "1", the next "2". The number is unrelated
	 * to the hash key.
	 */
	public String uniqueId() {
		if (BaseUtils.isEmptyText(cachedId)) {
			cachedId = "" + nextId++;
		}
		return cachedId;
	}

	@Override
	public String toString() {
		// Null fields are omitted; the expiry type is always printed.
		return "QuotePersistentItem ["
				+ (conIdEx != null ? "m_conIdEx=" + conIdEx + ", " : "")
				+ (underlying != null ? "m_underlying=" + underlying + ", " : "")
				+ (secType != null ? "m_secType=" + secType + ", " : "")
				+ (description1 != null ? "m_desc1=" + description1 + ", " : "")
				+ (description2 != null ? "m_desc2=" + description2 + ", " : "")
				+ (description3 != null ? "m_desc3=" + description3 + ", " : "")
				+ (description4 != null ? "m_desc4=" + description4 + ", " : "") + "m_expiryType=" + expiryType + "]";
	}

	/**
	 * Parses the given text into a property map. serialize passes null to get a fresh one.
	 */
	private PropertyMap newStore(String jsonStr) {
		return new PropertyMap(jsonStr);
	}
}
