/*
 * Parses a "PR" risk reply into a strategy name, expiry date, status and message text, each read
 * from its tag at construction.
 */
package app.pdf;

import messages.FixFieldMap;
import messages.core.FixTags;

public class PdfRiskMessage extends PdfMessage{

	/**
	 * The controller routes this type to onRiskReply and does not require its expiry to match.
	 */
	public static String typeCode = "PR";

	private final String strategyName;
	private final String expiryDate;
	private final String status;
	private final String message;


	public String getStrategyName() {
		return strategyName;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	PdfRiskMessage(FixFieldMap fields) {
		super(fields);

		strategyName = FixTags.lastPrice.get(fields);
		expiryDate = FixTags.changePrice.get(fields);
		status = FixTags.changePercent.get(fields);
		message = FixTags.marketDataAvailability.get(fields);
	}


}
