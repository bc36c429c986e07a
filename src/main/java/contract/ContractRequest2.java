package contract;

import app.LogUtils;
import messages.core.FixTags;
import org.json.JSONObject;

public class ContractRequest2 {

	private String requestId;

	private String conidex;

	private SecType secType;

	private String months;

	private String right;

	private String strike;

	private String dividendProtected;

	private String tradingClass;

	private String multiplier;

	private String bondIssuer;

	private JSONObject json;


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


	/**
	 * secType must be set first, since it is written without a null check; conidex is always
	 * written, and the other fields only when not empty.
	 */
	public void writeTo(StringBuffer msg) {

		FixTags.secType.append(msg, secType.toString());
		FixTags.conidex.append(msg, conidex);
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
		if (json != null) {
			// The JSON object is written as a single string field.
			FixTags.jsonPayload.append(msg, json.toString());
		}
	}
}
