/*
 * Parses ticker strings of the form conId/underlying@exchange/companyName, several joined by "|",
 * into immutable values whose toString is a display name.
 */
package news;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;

public class NewsTickerData {
	
	
	private final String conId; 
	private final String underlying;
	private final String exchange;
	private final String companyName;
	private final String displayName;
	
	public String getConId() {
		return this.conId;
	}
	
	public String getUnderlying() {
		return this.underlying;
	}
	
	public String getExchange() {
		return this.exchange;
	}

	public String getCompanyName() {
		return this.companyName;
	}

	public boolean isNews() {
		// Case-insensitive and null-safe, so a missing exchange is never news.
		return "NEWS".equalsIgnoreCase(LogUtils.nullToEmpty(this.exchange));
	}

	/**
	 * Missing parts become null. "123/ABC@NEWS/Sample Co" gives conId "123", underlying "ABC",
	 * exchange "NEWS", company "Sample Co" and display name "Sample Co(ABC)". "123" alone leaves
	 * the rest null, including the display name.
	 */
	private NewsTickerData(String target) {
		StringVector arrA = StringUtils.splitToStrings(target, "/");
		final int t = arrA.size();
		this.conId = t > 0 ? (String) arrA.get(0) : null;
		final String underlyingAndExchange = t > 1 ? (String) arrA.get(1) : null;
		final StringVector arrB;
		if (LogUtils.isNotEmpty(underlyingAndExchange)) {
			arrB = StringUtils.splitToStrings(underlyingAndExchange, "@");
		} else {
			arrB = new StringVector();
		}
		this.underlying = arrB.size() > 0 ? (String) arrB.get(0) : null;
		this.exchange = arrB.size() > 1 ? (String) arrB.get(1) : null;
		this.companyName = t > 2 ? (String) arrA.get(2) : null;
		this.displayName = LogUtils.isNotEmpty(this.companyName) ? (this.companyName + "(" + this.underlying + ")") : this.underlying;
	}
	
	/**
	 * Empty pieces are skipped, and a piece whose parse throws is logged and left out, so the
	 * result can be shorter than the number of pieces.
	 */
	public static ObjectVector parseAll(String str) {
		ObjectVector out = new ObjectVector();
		StringVector arr = StringUtils.splitToStrings(str, "|");
		for (int i=0; i< arr.size(); i++) {
			String val = arr.getString(i);
			if (!LogUtils.isEmpty(val)) {
				try {
					NewsTickerData tickerData = new NewsTickerData(val);
					out.add(tickerData);
				} catch (Exception ex) {
					LogUtils.logError("Failed to parse News Ticker=" + val, ex);
				}
			}
		}
		return out;
	}

	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("NewsTickerData [ m_conId=").append(conId)
				.append(LogUtils.isNotEmpty(underlying)? ", m_underlying=" + underlying : "")
				.append(LogUtils.isNotEmpty(exchange)? ", m_exchange=" + exchange : "")
				.append(LogUtils.isNotEmpty(companyName)? ", m_companyName=" + companyName : "")
				.append("]");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Null when both the company name and the underlying are missing.
		return this.displayName;
	}
}
