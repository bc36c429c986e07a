/*
 * Builds a "PC" request that carries one PDF modification string.
 */
package app.pdf;

import messages.Message2;
import messages.core.FixTags;

public class PdfCommandRequest extends  PdfRequest{

	/**
	 * The controller compares reply types with this value to route command replies.
	 */
	public static String requestType = "PC";
	
	private PdfCommandRequest() {
		super(requestType);
	}
	
	public static Message2 create(String modification){
		PdfCommandRequest message = new PdfCommandRequest();
		message.add(FixTags.pdfModification.fromString(modification));
		return message;
	}

}
