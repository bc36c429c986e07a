/*
 * A mutable contract query whose fluent setters, in three naming styles, all write to the same
 * fields. writeTo serializes it as FIX tags: security type and conidex every time, and the other
 * fields only when non-empty. The conid and exchange are parsed from conidex on demand, and
 * fromRequest copies one request into another.
 */
package contract;

import app.LogUtils;
import messages.core.FixTags;
import org.json.JSONObject;

public class ContractRequest2 {

	private String requestId;

	private String conidex;

	private SecType secType;

	/**
	 * Also holds the expiry: expiry, withExpiry and getExpiry all read or write this field.
	 */
	private String months;

	private String right;

	private String strike;

	private String dividendProtected;

	private String tradingClass;

	private String multiplier;

	private String bondIssuer;

	private JSONObject json;
	private String symbol;
	/**
	 * Sent as the expiration date tag, to narrow the answer to one expiry.
	 */
	private String expiryFilter;


	public String getRequestId() {

		return requestId;
	}


	public String getMonths() {

		return months;
	}


	public String getRight() {

		return right;
	}


	public String getStrike() {

		return strike;
	}


	public String getDividendProtected() {

		return dividendProtected;
	}


	public String getTradingClass() {

		return tradingClass;
	}


	public String getMultiplier() {

		return multiplier;
	}


	public JSONObject getJson() {

		return json;
	}


	public String getBondIssuer() {

		return bondIssuer;
	}


	public ContractRequest2 setRequestId(String requestId) {

		this.requestId = requestId;
		return this;
	}


	public ContractRequest2 setConidex(String conidex) {

		this.conidex = conidex;
		return this;
	}


	public ContractRequest2 setSecType(SecType secType) {

		this.secType = secType;
		return this;
	}


	public ContractRequest2 setMonths(String months) {

		this.months = months;
		return this;
	}


	public ContractRequest2 setRight(String right) {

		this.right = right;
		return this;
	}


	public ContractRequest2 setStrike(String strike) {

		this.strike = strike;
		return this;
	}


	public ContractRequest2 setDividendProtected(String dividendProteced) {

		this.dividendProtected = dividendProteced;
		return this;
	}


	public ContractRequest2 setTradingClass(String tradingClass) {

		this.tradingClass = tradingClass;
		return this;
	}


	public ContractRequest2 setMultiplier(String multiplier) {

		this.multiplier = multiplier;
		return this;
	}


	public ContractRequest2 setBondIssuer(String bondIssuer) {

		this.bondIssuer = bondIssuer;
		return this;
	}


	public ContractRequest2 setJson(JSONObject json) {

		this.json = json;
		return this;
	}


	public String getSymbol() {
		return symbol;
	}

	/**
	 * The expiry asked for, held as the contract month.
	 */
	public String getExpiry() {
		return months;
	}

	public String getDividendProtection() {
		return dividendProtected;
	}

	public String getExpiryFilter() {
		return expiryFilter;
	}

	/**
	 * The conid of the contract asked for, or null when the request is by symbol.
	 */
	public Integer getConid() {
		// The number is parsed out of conidex by ComboContract each time this is called.
		return LogUtils.isEmpty(conidex) ? null : Integer.valueOf(ComboContract.parseConId(conidex));
	}

	public String getConidExchange() {
		return LogUtils.isEmpty(conidex) ? null : ComboContract.extractExchange(conidex);
	}

	public String getExchange() {
		return getConidExchange();
	}

	/*
	 * Setters in the two styles the option chain screens use; each returns this request.
	 */
	public ContractRequest2 symbol(String symbol) {
		this.symbol = symbol;
		return this;
	}

	public ContractRequest2 expiry(String expiry) {
		return setMonths(expiry);
	}

	public ContractRequest2 secType(SecType secType) {
		return setSecType(secType);
	}

	public ContractRequest2 right(String right) {
		return setRight(right);
	}

	public ContractRequest2 strike(String strike) {
		return setStrike(strike);
	}

	public ContractRequest2 tradingClass(String tradingClass) {
		return setTradingClass(tradingClass);
	}

	public ContractRequest2 multiplier(String multiplier) {
		return setMultiplier(multiplier);
	}

	public ContractRequest2 dividendProtection(String dividendProtection) {
		return setDividendProtected(dividendProtection);
	}

	/**
	 * Limits the answer to the one expiry selected in the chain.
	 */
	public ContractRequest2 expiryFilter(String expiry) {
		this.expiryFilter = expiry;
		return this;
	}

	public ContractRequest2 jsonData(JSONObject json) {
		return setJson(json);
	}

	public ContractRequest2 withSymbol(String symbol) {
		return symbol(symbol);
	}

	public ContractRequest2 withExpiry(String expiry) {
		return expiry(expiry);
	}

	public ContractRequest2 withRight(String right) {
		return right(right);
	}

	public ContractRequest2 withStrike(String strike) {
		return strike(strike);
	}

	public ContractRequest2 withTradingClass(String tradingClass) {
		return tradingClass(tradingClass);
	}

	public ContractRequest2 withMultiplier(String multiplier) {
		return multiplier(multiplier);
	}

	public ContractRequest2 withDividendProtection(String dividendProtection) {
		return dividendProtection(dividendProtection);
	}

	public ContractRequest2 withSelectedContract(String expiry) {
		return expiryFilter(expiry);
	}

	public ContractRequest2 withJson(JSONObject json) {
		return setJson(json);
	}

	/**
	 * Takes over every field of another request.
	 */
	public ContractRequest2 fromRequest(ContractRequest2 other) {
		if (other != null) {
			requestId = other.requestId;
			conidex = other.conidex;
			secType = other.secType;
			months = other.months;
			right = other.right;
			strike = other.strike;
			dividendProtected = other.dividendProtected;
			tradingClass = other.tradingClass;
			multiplier = other.multiplier;
			bondIssuer = other.bondIssuer;
			json = other.json;
			symbol = other.symbol;
			expiryFilter = other.expiryFilter;
		}
		return this;
	}

	/**
	 * secType must be set, because its toString is called. conidex is passed to append even when
	 * empty, while the remaining fields are written only when non-empty, in the order shown.
	 */
	public void writeTo(StringBuffer msg) {

		FixTags.secType.append(msg, secType.toString());
		FixTags.conidex.append(msg, conidex);
		if (LogUtils.isNotEmpty(symbol)) {
			FixTags.symbol.append(msg, symbol);
		}
		if (LogUtils.isNotEmpty(months)) {
			FixTags.months.append(msg, months);
		}
		if (LogUtils.isNotEmpty(strike)) {
			FixTags.strike.append(msg, strike);
		}
		if (LogUtils.isNotEmpty(right)) {
			FixTags.right.append(msg, right);
		}
		if (LogUtils.isNotEmpty(dividendProtected)) {
			FixTags.dividendProtected.append(msg, dividendProtected);
		}
		if (LogUtils.isNotEmpty(tradingClass)) {
			FixTags.tradingClass.append(msg, tradingClass);
		}
		if (LogUtils.isNotEmpty(multiplier)) {
			FixTags.multiplier.append(msg, multiplier);
		}
		if (LogUtils.isNotEmpty(bondIssuer)) {
			FixTags.bondIssuer.append(msg, bondIssuer);
		}
		if (LogUtils.isNotEmpty(expiryFilter)) {
			FixTags.expirationDate.append(msg, expiryFilter);
		}
		if (json != null) {
			FixTags.jsonPayload.append(msg, json.toString());
		}
	}
}
