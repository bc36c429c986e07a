/*
 * Builds a "PM" market request for an underlying symbol and an expiry.
 */
package app.pdf;

import messages.core.FixTags;

public class PdfMarketRequest extends PdfRequest{


	private PdfMarketRequest() {
		super("PM");
	}
	
	public static PdfMarketRequest create(String underlying, String exp, boolean reconnect){
		PdfMarketRequest request = new PdfMarketRequest();
		
		request.add(FixTags.symbol.fromString(underlying));
		request.add(FixTags.regularExpiry.fromString(exp));
		// The reconnect field is added only when it is true.
		if(reconnect){
			request.add(FixTags.reconnect.create(reconnect));
		}
		return request;
	}
	

}
