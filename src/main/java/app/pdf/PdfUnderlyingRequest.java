/*
 * Builds a "PU" request naming the underlying symbol. The controller handles its reply as a
 * contract change.
 */
package app.pdf;

import messages.core.FixTags;

public class PdfUnderlyingRequest extends PdfRequest{

	private PdfUnderlyingRequest() {
		super("PU");
	}
	
	public static PdfUnderlyingRequest create(String userSymbol){
		PdfUnderlyingRequest request = new PdfUnderlyingRequest();
		
		request.add(FixTags.symbol.fromString(userSymbol));
		return request;
	}
}
